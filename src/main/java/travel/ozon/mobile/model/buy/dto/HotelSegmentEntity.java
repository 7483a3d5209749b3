/*
 * Stores one hotel booking segment as a row of the HOTEL_SEGMENT table. The row carries the order,
 * position and client ids, the hotel and city, the stay dates, the room and meal details, and the
 * cancel conditions. Meal and breakfast types are stored twice, in English and in Russian. The
 * orderPos field holds the matching order position object alongside the columns.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

@Entity(table = "HOTEL_SEGMENT")
public class HotelSegmentEntity {

    /**
     * Row key, separate from hotelSegmentId, which carries the segment's own id.
     */
    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "HOTEL_SEGMENT_ID")
    public long hotelSegmentId;

    /**
     * Indexed so that segments can be looked up by order; the position id below has its own index.
     */
    @Column(name = "CLIENT_ORDER_ID")
    @Index(name = "HOTEL_SEGMENT_CLIENT_ORDER_ID_IDX")
    public long orderId;

    @Column(name = "CLIENT_ORDER_POS_ID")
    @Index(name = "HOTEL_SEGMENT_CLIENT_ORDER_POS_ID_IDX")
    public long orderPosId;

    @Column(name = "CLIENT_ID")
    public long clientId;

    @Column(name = "HotelID")
    public long hotelID;

    /**
     * Stored as free text, not as a number.
     */
    @Column(name = "BookingDepth")
    public String bookingDepth;

    @Column(name = "CityID")
    public long cityID;

    @Column(name = "HotelName")
    public String hotelName;

    @Column(name = "CityName")
    public String cityName;

    /**
     * The stay dates are kept as strings and are not parsed here.
     */
    @Column(name = "DateIn")
    public String dateIn;

    @Column(name = "DateOut")
    public String dateOut;

    @Column(name = "StarRating")
    public int starRating;

    public ClientOrderType orderPos;

    @Column(name = "RoomType")
    public String roomType;

    @Column(name = "CancelConditions")
    public String cancelConditions;

    @Column(name = "Descript")
    public String descript;

    /**
     * The En and Ru fields form pairs: breakfast type and meal type are each stored once per
     * language.
     */
    @Column(name = "BreakFastTypeEn")
    public String breakFastTypeEn;

    @Column(name = "MealTypeEn")
    public String mealTypeEn;

    @Column(name = "BreakFastTypeRu")
    public String breakFastTypeRu;

    @Column(name = "MealTypeRu")
    public String mealTypeRu;

}
