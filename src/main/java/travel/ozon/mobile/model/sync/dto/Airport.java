/*
 * Gson-mapped airport record from sync data with names in two languages, city and country ids,
 * codes, coordinates and source module. TimeOffset, Latitude and Longitude are boxed, so values
 * absent from the JSON stay null rather than becoming zero.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class Airport
{
	@SerializedName("AirportID") public String airportId;

	@SerializedName("AirportName") public String airportName;

	@SerializedName("AirportNameEng") public String airportNameEng;

	@SerializedName("CityID") public String cityId;

	@SerializedName("CountryID") public String countryId;

	@SerializedName("IATACode") public String iataCode;

	@SerializedName("CRTCode") public String crtCode;

	@SerializedName("TimeOffset") public Integer timeOffset;

	@SerializedName("Latitude") public Double latitude;

	@SerializedName("Longitude") public Double longitude;

	@SerializedName("SourceID") public String sourceId; // ID модуля-источника

	@SerializedName("Operation") public boolean operation; // модификатор
}
