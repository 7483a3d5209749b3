/*
 * Gson-mapped railway station from sync data with ids, code, coordinates and Russian and English
 * names. Its primitive id and coordinate fields read as 0 when absent from the JSON, and isUpdate
 * returns the Operation flag.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

import travel.ozon.mobile.utils.LocaleManager;

public class RailwayStation
{

	@SerializedName("RailwayStationID") 
	public long stationId;

	@SerializedName("RailwayStationName") 
	public String name;
	
	@SerializedName("RailwayStationNameEng") 
	public String engName;
		
	@SerializedName("SourceID") 
	public String sourceId; // ID модуля-источника
	
	@SerializedName("CityID") 
	public long cityId;
	
	@SerializedName("CountryID") 
	public long countryId;
	
	@SerializedName("Code") 
	public String code;
	
	@SerializedName("Latitude") 
	public double latitude;
	
	@SerializedName("Longitude") 
	public double longitude;

	@SerializedName("Operation") 
	public boolean operation; // модификатор
	
	
	
	public boolean isUpdate()
	{
		return operation;
	}
	
	public String getCode()
	{
		return code;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Falls back to name when the current locale is "ru" or engName is null; the result may still
	 * be null if the JSON carried no name.
	 */
	public String getStationName()		
	{
		if (!LocaleManager.getInstance().isCurrentLocale("ru") && engName != null)
		{
			return engName;
		}
		else
		{
			return name;
		}
	}
}
