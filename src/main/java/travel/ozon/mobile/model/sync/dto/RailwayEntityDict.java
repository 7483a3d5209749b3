/*
 * Gson-mapped dictionary entry pairing an entity type code and value with a result string;
 * isUpdate simply returns the Operation flag.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class RailwayEntityDict {

	@SerializedName("EntityTypeCode")
	public String typeCode;

	@SerializedName("EntityValue")
	public String value;

	@SerializedName("EntityResult")
	public String result;

	@SerializedName("Operation")
	public boolean operation; // модификатор

	public boolean isUpdate() {
		return operation;
	}
}
