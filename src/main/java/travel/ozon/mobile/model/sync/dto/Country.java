/*
 * Gson-mapped country record: id, ISO code, Russian and English names, source module id and
 * Operation flag, each read from the JSON key shown.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class Country
{
	@SerializedName("CountryID") public String countryId;

	@SerializedName("ISOCode") public String isoCode;

	@SerializedName("CountryName") public String countryName;

	@SerializedName("CountryNameEng") public String countryNameEng;

	@SerializedName("SourceID") public String sourceId; // ID модуля-источника

	@SerializedName("Operation") public boolean operation; // модификатор
}
