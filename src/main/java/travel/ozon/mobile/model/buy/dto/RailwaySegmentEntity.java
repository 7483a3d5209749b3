/*
 * sorm entity stored in table RAILWAY_SEGMENT, with each annotated field mapped to the column
 * named in its annotation. It describes one train segment of an order: train, carriage, stations,
 * countries, dates and times. The order and order-position ids carry indexes. Dates and times are
 * kept as separate strings, and no format for them is fixed here.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

@Entity(table = "RAILWAY_SEGMENT")
public class RailwaySegmentEntity {

    /**
     * Primary key of the table.
     */
    @Id
    @Column(name = "ID")
    public long id;

    @Column(name = "CLIENT_ID")
    public long clientId;

    @Column(name = "RAILWAY_SEGMENT_ID")
    public long railwaySegmentId;

    @Column(name = "CARRIAGE_TYPE")
    public String carriageType;

    @Column(name = "SEPARATE_COMPARTMENT")
    public String separateCompartment;

    @Column(name = "TRAIN_NUMBER")
    public String trainNumber;

    /**
     * Start and end dates are stored apart from the start and end times, all as plain text.
     */
    @Column(name = "START_DATE")
    public String startDate;

    @Column(name = "END_DATE")
    public String endDate;

    @Column(name = "DURATION")
    public int duration;

    @Column(name = "START_TIME")
    public String startTime;

    @Column(name = "END_TIME")
    public String endTime;

    @Column(name = "START_STATION_NAME")
    public String startStationName;

    @Column(name = "END_STATION_NAME")
    public String endStationName;

    @Column(name = "START_STATION_CODE")
    public String startStationCode;

    @Column(name = "END_STATION_CODE")
    public String endStationCode;

    @Column(name = "START_COUNTRY_ID")
    public long startCountryId;

    @Column(name = "END_COUNTRY_ID")
    public long endCountryId;

    @Column(name = "SERVICE_TYPE")
    public String serviceType;

    @Column(name = "BOOKING_DEPTH")
    public int bookingDepth;

    @Column(name = "CHECK_IN")
    public int checkIn;

    @Column(name = "STATE_SYS_NAME")
    public String stateSysName;

    @Column(name = "CARRIAGE_NUMBER")
    public int carriageNumber;

    @Column(name = "TRAIN_CATEGORY")
    public String trainCategory;

    /**
     * Indexed, together with orderPosId, so segments can be looked up by order or order position.
     */
    @Column(name = "CLIENT_ORDER_ID")
    @Index(name = "RAILWAY_SEGMENT_CLIENT_ORDER_ID_IDX")
    public long orderId;

    @Column(name = "CLIENT_ORDER_POS_ID")
    @Index(name = "RAILWAY_SEGMENT_CLIENT_ORDER_POS_ID_IDX")
    public long orderPosId;

    @Column(name = "TRAIN_START_DATE")
    public String trainStartDate;

    @Column(name = "TRAIN_START_TIME")
    public String trainStartTime;

    @Column(name = "TRAIN_START_STATION_NAME")
    public String trainStartStationName;

    @Column(name = "TRAIN_END_STATION_NAME")
    public String trainEndStationName;

    /**
     * The only field without a Column annotation.
     */
    public ClientOrderType orderPos;


}
