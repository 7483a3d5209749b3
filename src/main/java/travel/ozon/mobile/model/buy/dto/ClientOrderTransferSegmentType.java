/*
 * Gson model of a transfer segment in a client order: order, position, client and segment ids plus
 * start and end point names; ids missing from the JSON stay 0.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class ClientOrderTransferSegmentType
{
    @SerializedName("ClientOrderID") public long clientOrderID;
    @SerializedName("ClientOrderPosID") public long orderPosId;
    @SerializedName("ClientID") public long clientID;
    @SerializedName("SegmentTransferID") public long segmentTransferID;
    @SerializedName("PointStartName") public String pointStartName;
    @SerializedName("PointEndName") public String pointEndName;
}
