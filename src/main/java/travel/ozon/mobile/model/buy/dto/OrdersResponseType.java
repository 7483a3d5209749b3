/*
 * Holds the raw orders reply: order positions, segments of each kind, booking costs and railway
 * tickets, each as a list under its own JSON key. The string constants hold the state names
 * compared against this data.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrdersResponseType {

    /**
     * These literals are compared against state values; STATE_SYS_NAME_PERFORMED matches the
     * system name form, while the other two are plain English words.
     */
    public static final String IN_PROGRESS = "In progress";
    public static final String PERFORMED = "Performed";
    public static final String STATE_SYS_NAME_PERFORMED = "ClientOrderPerformed";

    /**
     * Each list starts empty, so a key missing from the JSON leaves an empty list rather than null
     * when Gson builds the object through the default constructor. An explicit JSON null still
     * sets the field to null.
     */
    @SerializedName("ClientOrder")
    public List<ClientOrderType> clientOrders = new ArrayList<>();

    @SerializedName("ClientOrderSegments")
    public List<ClientOrderSegmentType> clientOrderSegments = new ArrayList<>();

    @SerializedName("ClientOrderBookingCost")
    public List<ClientOrderBookingCostType> clientOrderBookingCosts = new ArrayList<>();

    @SerializedName("ClientOrderRailwaySegments")
    public List<ClientOrderRailwaySegmentType> clientOrderRailwaySegments = new ArrayList<>();

    @SerializedName("ClientOrderHotelSegments")
    public List<ClientOrderHotelSegmentType> clientOrderHotelSegments = new ArrayList<>();

    @SerializedName("ClientOrderTransferSegments")
    public List<ClientOrderTransferSegmentType> clientOrderTransferSegments = new ArrayList<>();

    @SerializedName("ClientOrderRailwayTickets")
    public List<RailwayTicketEntity> clientOrderRailwayTickets = new ArrayList<>();

    /**
     * Gson skips transient fields, so this flag is never read from or written to JSON and starts
     * false.
     */
    public transient boolean fakeResponce = false;
}
