/*
 * Gson model of a railway segment in a client order: departure and arrival stations and countries,
 * dates and times, the train's own start and end, carriage and service details, and a state system
 * name.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class ClientOrderRailwaySegmentType
{
    /**
     * Id fields are primitive longs, so a key absent from the JSON leaves 0 rather than null.
     */
    @SerializedName("ClientOrderID") public long orderId;
    @SerializedName("ClientOrderPosID") public long orderPosId;

    @SerializedName("ClientID") public long clientId;

    @SerializedName("SegmentRailwayID") public long railwaySegmentId;

    @SerializedName("RailwayStationStartCode") public String startStationCode;
    @SerializedName("CountryStartID") public long startCountryId;

    @SerializedName("RailwayStationStartName") public String startStationName;

    /**
     * Every date and its time arrive as separate strings and are stored unparsed.
     */
    @SerializedName("StartDate") public String startDate;

    @SerializedName("StartTime") public String startTime;

    @SerializedName("RailwayStationEndCode") public String endStationCode;

    @SerializedName("CountryEndID") public long endCountryId;

    @SerializedName("RailwayStationEndName") public String endStationName;

    @SerializedName("EndDate") public String endDate;

    @SerializedName("EndTime") public String endTime;

    @SerializedName("TrainNumber") public String trainNumber;

    @SerializedName("TrainStartDate") public String trainStartDate;

    @SerializedName("TrainStartTime") public String trainStartTime;

    @SerializedName("TrainStartRailwayStationName") public String trainStartStationName;

    @SerializedName("TrainEndRailwayStationName") public String trainEndStationName;

    @SerializedName("BookingDepth") public int bookingDepth;

    @SerializedName("SeparateCompartment") public String separateCompartment;

    @SerializedName("FirmTrainCategoryName") public String trainCategory;

    @SerializedName("CarriageTypeName") public String carriageType;

    @SerializedName("ServiceTypeName") public String serviceType;

    @SerializedName("CarriageNumber") public int carriageNumber;

    /**
     * The IsECheckInAviable key is matched exactly as spelled and read into an int rather than a
     * boolean; a missing key yields 0.
     */
    @SerializedName("IsECheckInAviable") public int checkIn;

    @SerializedName("RideDuration") public int duration;

    @SerializedName("StateSysName") public String stateSysName;

    /**
     * Static, so Gson neither reads nor writes it; it is a fixed string available for comparison
     * with stateSysName.
     */
    public static final String PERFORMED = "ClientOrderPositionRailwayPerformed";
}
