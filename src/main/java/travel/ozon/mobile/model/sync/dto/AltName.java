/*
 * Gson-mapped alternative name, together with the id of its source module and an Operation flag.
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class AltName
{
	@SerializedName("Name") public String name;

	@SerializedName("SourceID") public String sourceId; // ID модуля-источника

	@SerializedName("Operation") public boolean operation; // модификатор
}
