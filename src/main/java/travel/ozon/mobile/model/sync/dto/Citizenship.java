/*
 * Gson-mapped citizenship entry with ISO and ISO3 codes and names in Russian and English; it has
 * no Operation flag, unlike sibling records.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class Citizenship
{
	@SerializedName("CitizenshipID") public String citizenshipId;

	@SerializedName("ISOCode") public String isoCode;

	@SerializedName("ISO3Code") public String iso3Code;

	@SerializedName("CitizenshipName") public String citizenshipName;

	@SerializedName("CitizenshipNameEng") public String citizenshipNameEng;
}
