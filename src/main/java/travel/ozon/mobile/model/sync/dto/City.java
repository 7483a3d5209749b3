package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

/**
 * City dictionary entry. TimeOffset, Latitude and Longitude are boxed, so a missing key leaves
 * them null and unboxing them then throws NullPointerException.
 */
public class City
{
	@SerializedName("CityID") public String cityId; // идентификатор

	@SerializedName("CityName") public String cityName; // название на русском языке

	@SerializedName("CityNameEng") public String cityNameEng; // название на английском языке

	@SerializedName("CountryID") public String countryId; // ID страны

	@SerializedName("IATACode") public String iataCode; // код IATA для транспорта

	@SerializedName("CRTCode") public String crtCode; // внутренний код транспорта

	@SerializedName("TimeOffset") public Integer timeOffset; // смещение временной зоны

	@SerializedName("Latitude") public Double latitude;

	@SerializedName("Longitude") public Double longitude;

	@SerializedName("SourceID") public String sourceId; // ИД модуля-источника

	@SerializedName("Operation") public boolean operation;
}
