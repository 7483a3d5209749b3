/*
 * Gson model of a hotel segment in a client order: stay dates, room and cancellation details,
 * hotel and city, with breakfast and meal types given in both Russian and English variants.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class ClientOrderHotelSegmentType
{
    @SerializedName("ClientOrderID") public long clientOrderID;
    @SerializedName("ClientOrderPosID") public long orderPosId;
    /**
     * Check-in and check-out dates stay raw strings; nothing in this class parses them.
     */
    @SerializedName("DateIn") public String dateIn;
    @SerializedName("DateOut") public String dateOut;
    @SerializedName("BookingDepth") public String bookingDepth;
    @SerializedName("Descript") public String descript;
    @SerializedName("RoomType") public String roomType;
    @SerializedName("CancelConditions") public String cancelConditions;
    @SerializedName("BreakFastTypeRu") public String breakFastTypeRu;
    @SerializedName("BreakFastTypeEn") public String breakFastTypeEn;
    /**
     * A missing StarRating key leaves the rating at 0.
     */
    @SerializedName("StarRating") public int starRating;
    @SerializedName("HotelID") public long hotelID;
    @SerializedName("HotelName") public String hotelName;
    @SerializedName("CityID") public long cityID;
    @SerializedName("CityName") public String cityName;
    @SerializedName("ClientID") public long clientID;
    @SerializedName("MealTypeRu") public String mealTypeRu;
    @SerializedName("MealTypeEn") public String mealTypeEn;
}
