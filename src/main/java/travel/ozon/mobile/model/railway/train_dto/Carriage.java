/*
 * Gson model of one train carriage: seat counts by berth position and by gender kind, a category
 * string, a number, a SchemaJson layout and several boxed flags. The has… methods and
 * isGenderCarriage derive answers from maleCount, femaleCount, mixedCount and totalCount. Every
 * one of them unboxes Integer values, so the fields each method reads must be non-null when it is
 * called.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Carriage {

    /**
     * Int codes 0, 1 and 2 for male, female and mixed. The gender methods below read the count
     * fields directly and do not use these codes.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int MIXED = 2;

    /**
     * The seats come as a single string from the "Seats" key and are never split or parsed in this
     * class.
     */
    @SerializedName("Seats")
    @Expose
    private String seats;
    /**
     * Counts are boxed Integers, so a key missing from the JSON leaves null rather than zero.
     */
    @SerializedName("SittingCount")
    @Expose
    private Integer sittingCount;
    @SerializedName("LowerCount")
    @Expose
    private Integer lowerCount;
    @SerializedName("UpperCount")
    @Expose
    private Integer upperCount;
    @SerializedName("TotalCount")
    @Expose
    private Integer totalCount;
    @SerializedName("Category")
    @Expose
    private String category;
    @SerializedName("SchemaJson")
    @Expose
    private SchemaJson schemaJson;
    /**
     * Number comes as a boxed Integer from "Number". The index field below is separate and read
     * from a different key.
     */
    @SerializedName("Number")
    @Expose
    private Integer number;
    @SerializedName("RemoteCheckIn")
    @Expose
    private Boolean remoteCheckIn;
    /**
     * Boolean flags are boxed, so each getter may return null, and callers need a null check
     * before using one in an if or with !.
     */
    @SerializedName("TwoStorey")
    @Expose
    private Boolean twoStorey;
    @SerializedName("SideLowerCount")
    @Expose
    private Integer sideLowerCount;
    @SerializedName("SideUpperCount")
    @Expose
    private Integer sideUpperCount;
    /**
     * TwoSeatsPrice and FourSeatsPrice are separate nullable flags, and this class does not check
     * whether both are set.
     */
    @SerializedName("TwoSeatsPrice")
    @Expose
    private Boolean twoSeatsPrice;
    @SerializedName("FourSeatsPrice")
    @Expose
    private Boolean fourSeatsPrice;
    /**
     * Gson fills this from "IsDirectCarriage". Its accessors are named getDirectCarriage and
     * setDirectCarriage, without the "is".
     */
    @SerializedName("IsDirectCarriage")
    @Expose
    private Boolean isDirectCarriage;

    /**
     * These gender counts are read by the has… methods and isGenderCarriage. entireCount is kept
     * alongside them, but none of those methods reads it.
     */
    @SerializedName("MaleCount")
    @Expose
    private Integer maleCount;
    @SerializedName("FemaleCount")
    @Expose
    private Integer femaleCount;
    @SerializedName("EntireCount")
    @Expose
    private Integer entireCount;
    @SerializedName("MixedCount")
    @Expose
    private Integer mixedCount;

    /**
     * Read from the lower-case "index" key, unlike the capitalised keys around it. A missing key
     * leaves null.
     */
    @SerializedName("index")
    @Expose
    private Integer index;

    @SerializedName("MiddleCount")
    @Expose
    private Integer middleCount;

    @SerializedName("SideMiddleCount")
    @Expose
    private Integer sideMiddleCount;

    /**
     * Unboxes maleCount, so a null count throws NullPointerException. A count of 0 or below gives
     * false.
     */
    public boolean hasMaleSeats() {
        return (maleCount > 0);
    }

    /**
     * Same rule for femaleCount: a positive count gives true, and null throws on unboxing.
     */
    public boolean hasFemaleSeats() {
        return (femaleCount > 0);
    }

    /**
     * Same positive-count test on mixedCount, and null throws NullPointerException.
     */
    public boolean hasMixedSeats() {
        return (mixedCount > 0);
    }

    /**
     * Compares the unboxed totalCount with the sum of the three gender counts, a numeric check and
     * not a reference one. With total 36 and male 10, female 12, mixed 8, the sum is 30, so it
     * returns true. The 6 remaining seats fall under none of the three counts, and entireCount is
     * not added in.
     */
    public boolean hasNonSetupGenderSeats() {
        return (totalCount != maleCount + femaleCount + mixedCount);
    }

    /**
     * True only when all three kinds are above zero. The && chain stops at the first kind with no
     * seats, and the later counts are then not read.
     */
    public boolean hasAllSeatsType() {
        return (hasMaleSeats() && hasFemaleSeats() && hasMixedSeats());
    }

    /**
     * True when at least one of the three counts is non-zero. Male 0, female 0, mixed 3 gives
     * true, and all zero gives false. Unlike the has… methods it tests against zero, so a negative
     * count also counts as set.
     */
    public boolean isGenderCarriage() {
        return !(maleCount == 0 && femaleCount == 0 && mixedCount == 0);
    }

    /**
     * Returns the boxed flag as stored, so it may be null when the JSON lacked the key.
     */
    public Boolean getDirectCarriage() {
        return isDirectCarriage;
    }

    public void setDirectCarriage(Boolean directCarriage) {
        isDirectCarriage = directCarriage;
    }


    public Integer getSideMiddleCount() {
        return sideMiddleCount;
    }

    public void setSideMiddleCount(Integer sideMiddleCount) {
        this.sideMiddleCount = sideMiddleCount;
    }

    public Integer getMiddleCount() {
        return middleCount;
    }

    public void setMiddleCount(Integer middleCount) {
        this.middleCount = middleCount;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Layout data for the carriage, stored as Gson built it from "SchemaJson", and null when
     * absent.
     */
    public SchemaJson getSchemaJson() {
        return schemaJson;
    }

    public void setSchemaJson(SchemaJson schemaJson) {
        this.schemaJson = schemaJson;
    }

    /**
     * 
     * @return
     *     The category
     */
    public String getCategory() {
        return category;
    }

    /**
     * 
     * @param category
     *     The Category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     *
     * @return
     *     The totalCount
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     *
     * @param totalCount
     *     The TotalCount
     */
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * 
     * @return
     *     The sittingCount
     */
    public Integer getSittingCount() {
        return sittingCount;
    }

    /**
     * 
     * @param sittingCount
     *     The SittingCount
     */
    public void setSittingCount(Integer sittingCount) {
        this.sittingCount = sittingCount;
    }

    /**
     * 
     * @return
     *     The upperCount
     */
    public Integer getUpperCount() {
        return upperCount;
    }

    /**
     * 
     * @param upperCount
     *     The UpperCount
     */
    public void setUpperCount(Integer upperCount) {
        this.upperCount = upperCount;
    }

    /**
     *
     * @return
     *     The lowerCount
     */
    public Integer getLowerCount() {
        return lowerCount;
    }

    /**
     *
     * @param lowerCount
     *     The LowerCount
     */
    public void setLowerCount(Integer lowerCount) {
        this.lowerCount = lowerCount;
    }

    /**
     * 
     * @return
     *     The sideUpperCount
     */
    public Integer getSideUpperCount() {
        return sideUpperCount;
    }

    /**
     * 
     * @param sideUpperCount
     *     The SideUpperCount
     */
    public void setSideUpperCount(Integer sideUpperCount) {
        this.sideUpperCount = sideUpperCount;
    }

    /**
     *
     * @return
     *     The sideLowerCount
     */
    public Integer getSideLowerCount() {
        return sideLowerCount;
    }

    /**
     *
     * @param sideLowerCount
     *     The SideLowerCount
     */
    public void setSideLowerCount(Integer sideLowerCount) {
        this.sideLowerCount = sideLowerCount;
    }

    /**
     * 
     * @return
     *     The maleCount
     */
    public Integer getMaleCount() {
        return maleCount;
    }

    /**
     * 
     * @param maleCount
     *     The MaleCount
     */
    public void setMaleCount(Integer maleCount) {
        this.maleCount = maleCount;
    }

    /**
     * 
     * @return
     *     The femaleCount
     */
    public Integer getFemaleCount() {
        return femaleCount;
    }

    /**
     * 
     * @param femaleCount
     *     The FemaleCount
     */
    public void setFemaleCount(Integer femaleCount) {
        this.femaleCount = femaleCount;
    }

    /**
     *
     * @return
     *     The entireCount
     */
    public Integer getEntireCount() {
        return entireCount;
    }

    /**
     *
     * @param entireCount
     *     The EntireCount
     */
    public void setEntireCount(Integer entireCount) {
        this.entireCount = entireCount;
    }

    /**
     *
     * @return
     *     The mixedCount
     */
    public Integer getMixedCount() {
        return mixedCount;
    }

    /**
     *
     * @param mixedCount
     *     The MixedCount
     */
    public void setMixedCount(Integer mixedCount) {
        this.mixedCount = mixedCount;
    }

    /**
     *
     * @return
     *     The seats
     */
    public String getSeats() {
        return seats;
    }

    /**
     *
     * @param seats
     *     The Seats
     */
    public void setSeats(String seats) {
        this.seats = seats;
    }

    /**
     *
     * @return
     *     The number
     */
    public Integer getNumber() {
        return number;
    }

    /**
     *
     * @param number
     *     The Number
     */
    public void setNumber(Integer number) {
        this.number = number;
    }

    /**
     *
     * @return
     *     The remoteCheckIn
     */
    public Boolean getRemoteCheckIn() {
        return remoteCheckIn;
    }

    /**
     *
     * @param remoteCheckIn
     *     The RemoteCheckIn
     */
    public void setRemoteCheckIn(Boolean remoteCheckIn) {
        this.remoteCheckIn = remoteCheckIn;
    }

    /**
     *
     * @return
     *     The twoStorey
     */
    public Boolean getTwoStorey() {
        return twoStorey;
    }

    /**
     *
     * @param twoStorey
     *     The TwoStorey
     */
    public void setTwoStorey(Boolean twoStorey) {
        this.twoStorey = twoStorey;
    }

    /**
     *
     * @return
     *     The twoSeatsPrice
     */
    public Boolean getTwoSeatsPrice() {
        return twoSeatsPrice;
    }

    /**
     *
     * @param twoSeatsPrice
     *     The TwoSeatsPrice
     */
    public void setTwoSeatsPrice(Boolean twoSeatsPrice) {
        this.twoSeatsPrice = twoSeatsPrice;
    }

    /**
     *
     * @return
     *     The fourSeatsPrice
     */
    public Boolean getFourSeatsPrice() {
        return fourSeatsPrice;
    }

    /**
     *
     * @param fourSeatsPrice
     *     The FourSeatsPrice
     */
    public void setFourSeatsPrice(Boolean fourSeatsPrice) {
        this.fourSeatsPrice = fourSeatsPrice;
    }
}
