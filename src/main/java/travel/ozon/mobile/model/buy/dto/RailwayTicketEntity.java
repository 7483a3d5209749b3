/*
 * Maps one railway ticket in both directions. Gson fills the fields from the JSON keys named in
 * SerializedName, and the sorm annotations store the same fields as columns of the RAILWAY_TICKET
 * table. One object therefore serves as both the parsed server record and the stored row.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "RAILWAY_TICKET")
public class RailwayTicketEntity {

    /**
     * Row key for the table. It has no SerializedName, so Gson can match it only by the field name
     * id and not by a server key like the other fields.
     */
    @Column(name = "ID")
    @Id
    public long id;

    @SerializedName("ClientOrderPosID")
    @Column(name = "ORDER_POS_ID")
    public long orderPosId;

    @SerializedName("TicketID")
    @Column(name = "TICKET_ID")
    public long ticketId;

    @SerializedName("Seat")
    @Column(name = "SEAT")
    public String seat;

    @SerializedName("PassengerID")
    @Column(name = "PASSENGER_ID")
    public long passengerID;

    @SerializedName("ClientID")
    @Column(name = "CLIENT_ID")
    public long clientId;

    @SerializedName("Bedding")
    @Column(name = "BEDDING")
    public boolean bedding;

    @SerializedName("TypeCode")
    @Column(name = "TYPE_CODE")
    public String typeCode;

    @SerializedName("SeatLevel")
    @Column(name = "SEAT_LEVEL")
    public String seatLevel;

    @SerializedName("SeatSide")
    @Column(name = "SEAT_SIDE")
    public boolean seatSide;

    @SerializedName("TwoSeats")
    @Column(name = "TWO_SEATS")
    public boolean twoSeats;

    @SerializedName("RemoteCheckInAvailable")
    @Column(name = "REMOTE_CHECKIN_AVAILABLE")
    public boolean remoteCheckInAvailable;

    @SerializedName("RemoteCheckInConductive")
    @Column(name = "REMOTE_CHECKIN_CONDUCTIVE")
    public boolean remoteCheckInConductive;

    @SerializedName("RemoteCheckInReg")
    @Column(name = "remote_checkin_reg")
    public boolean remoteCheckInReg;
}
