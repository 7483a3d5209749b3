/*
 * Gson-mapped count keyed by CRT, IATA and ISO codes; Cnt is boxed, so absent stays null.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class SearchRating
{
	@SerializedName("CRTCode") 
	public String crtCode;
		
	@SerializedName("IATACode") 
	public String iataCode;
		
	@SerializedName("ISOCode") 
	public String isoCode;
		
	@SerializedName("Cnt") 
	public Long cnt;
}
