/*
 * Gson target whose Receipt key is kept untyped as an Object.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class RouteRecipetType {
    @SerializedName("Receipt")
    public Object receipt;
}
