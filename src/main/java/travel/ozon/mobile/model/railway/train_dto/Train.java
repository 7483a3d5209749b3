/*
 * Gson model for one train in a search result. It holds its numbers, name, origin and destination
 * under three naming schemes, departure and arrival as raw strings, a nested duration and its seat
 * sets. getTrainFrom and getTrainTo choose one display name per endpoint by fixed fallback order.
 * Boxed fields are null when their key is absent. specialDiscount is a primitive and defaults to
 * 0.0 instead.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Train {

    @Expose
    @SerializedName("Number")
    private String number;
    @Expose
    @SerializedName("DisplayNumber")
    private String displayNumber;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("From")
    private String from;
    @Expose
    @SerializedName("FromStationCode")
    private String fromStationCode;
    @Expose
    @SerializedName("FromStationTitle")
    private String fromStationTitle;
    @Expose
    @SerializedName("PassengerFrom")
    private String passengerFrom;
    @Expose
    @SerializedName("PassengerFromCode")
    private String passengerFromCode;
    @Expose
    @SerializedName("To")
    private String to;
    @Expose
    @SerializedName("ToStationCode")
    private String toStationCode;
    @Expose
    @SerializedName("ToStationTitle")
    private String toStationTitle;
    @Expose
    @SerializedName("PassengerTo")
    private String passengerTo;
    @Expose
    @SerializedName("PassengerToCode")
    private String passengerToCode;
    /**
     * Dates and times are kept as the payload's strings, and nothing in this class parses them.
     */
    @Expose
    @SerializedName("DepartureDateTime")
    private String departureDateTime;
    @Expose
    @SerializedName("TrainDepartureDate")
    private String trainDepartureDate;
    @Expose
    @SerializedName("Category")
    private String category;
    @Expose
    @SerializedName("Brand")
    private String brand;
    @Expose
    @SerializedName("TrainTime")
    private TrainTime trainTime;
    /**
     * Starts as an empty list, so with Gson's default constructor an absent key yields no seat
     * sets rather than null.
     */
    @Expose
    @SerializedName("SeatSets")
    private List<SeatSet> seatSets = new ArrayList<>();
    /**
     * Lowercase key, unlike the capitalised keys around it.
     */
    @Expose
    @SerializedName("index")
    private Integer index;
    @Expose
    @SerializedName("ArrivalDateTime")
    private String arrivalDateTime;
    /**
     * Boxed, so an absent key gives null, and unboxing it then throws NullPointerException.
     */
    @Expose
    @SerializedName("RemoteCheckIn")
    private Boolean remoteCheckIn;
    /**
     * Primitive double, so an absent key leaves 0.0, which cannot be told apart from an explicit
     * zero.
     */
    @Expose
    @SerializedName("SpecialDiscount")
    private double specialDiscount;

    /**
     * Prefers fromStationTitle, then from, then passengerFrom. With only from and passengerFrom
     * set, from is returned. The result is null only when all three are absent. The code fields
     * never take part in this choice.
     */
    public String getTrainFrom() {
        return fromStationTitle != null ? fromStationTitle : (from != null ? from : passengerFrom);
    }

    /**
     * Same fallback as getTrainFrom: toStationTitle, then to, then passengerTo. The result is null
     * when all three are absent.
     */
    public String getTrainTo() {
        return toStationTitle != null ? toStationTitle : (to != null ? to : passengerTo);
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public List<SeatSet> getSeatSets() {
        return seatSets;
    }

    public void setSeatSets(List<SeatSet> seatSets) {
        this.seatSets = seatSets;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromStationCode() {
        return fromStationCode;
    }

    public void setFromStationCode(String fromStationCode) {
        this.fromStationCode = fromStationCode;
    }

    public String getFromStationTitle() {
        return fromStationTitle;
    }

    public void setFromStationTitle(String fromStationTitle) {
        this.fromStationTitle = fromStationTitle;
    }

    public String getPassengerFrom() {
        return passengerFrom;
    }

    public void setPassengerFrom(String passengerFrom) {
        this.passengerFrom = passengerFrom;
    }

    public String getPassengerFromCode() {
        return passengerFromCode;
    }

    public void setPassengerFromCode(String passengerFromCode) {
        this.passengerFromCode = passengerFromCode;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToStationCode() {
        return toStationCode;
    }

    public void setToStationCode(String toStationCode) {
        this.toStationCode = toStationCode;
    }

    public String getToStationTitle() {
        return toStationTitle;
    }

    public void setToStationTitle(String toStationTitle) {
        this.toStationTitle = toStationTitle;
    }

    public String getPassengerTo() {
        return passengerTo;
    }

    public void setPassengerTo(String passengerTo) {
        this.passengerTo = passengerTo;
    }

    public String getPassengerToCode() {
        return passengerToCode;
    }

    public void setPassengerToCode(String passengerToCode) {
        this.passengerToCode = passengerToCode;
    }

    public String getDepartureDateTime() {
        return departureDateTime;
    }

    public void setDepartureDateTime(String departureDateTime) {
        this.departureDateTime = departureDateTime;
    }

    public String getTrainDepartureDate() {
        return trainDepartureDate;
    }

    public void setTrainDepartureDate(String trainDepartureDate) {
        this.trainDepartureDate = trainDepartureDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public TrainTime getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(TrainTime trainTime) {
        this.trainTime = trainTime;
    }

    public String getArrivalDateTime() {
        return arrivalDateTime;
    }

    public void setArrivalDateTime(String arrivalDateTime) {
        this.arrivalDateTime = arrivalDateTime;
    }

    public Boolean getRemoteCheckIn() {
        return remoteCheckIn;
    }

    public void setRemoteCheckIn(Boolean remoteCheckIn) {
        this.remoteCheckIn = remoteCheckIn;
    }

    public double getSpecialDiscount() {
        return specialDiscount;
    }

    public void setSpecialDiscount(double specialDiscount) {
        this.specialDiscount = specialDiscount;
    }
}
