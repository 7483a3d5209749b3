/*
 * Gson-mapped railway code with its count; absent Cnt reads as 0.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class RailwaySearchRating
{
	@SerializedName("Code")
	public String code;
	
	@SerializedName("Cnt") 
	public long count;
}
