/*
 * Gson model for a group of seats sharing a category and service grade. It holds up to three
 * prices, its carriages and a set of boxed flags and counters. getActualPrice and getTopPrice pick
 * which of the three optional prices to show. The boxed Boolean and Integer fields are null when
 * their key is absent, so callers must null-check them before unboxing.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SeatSet {

    /**
     * This price, minPrice and maxPrice may each be absent. The two derived getters below resolve
     * which one to use.
     */
    @Expose
    @SerializedName("Price")
    private Price price;
    @Expose
    @SerializedName("MinPrice")
    private Price minPrice;
    @Expose
    @SerializedName("MaxPrice")
    private Price maxPrice;
    /**
     * Starts as an empty list, so with Gson's default constructor an absent key leaves it empty
     * rather than null.
     */
    @Expose
    @SerializedName("Carriages")
    private List<Carriage> carriages = new ArrayList<>();
    @Expose
    @SerializedName("Category")
    private String category;
    @Expose
    @SerializedName("OriginalServiceGrade")
    private String originalServiceGrade;
    @Expose
    @SerializedName("ServiceGrade")
    private String serviceGrade;
    @Expose
    @SerializedName("ServiceGradeDescription")
    private String serviceGradeDescription;
    @Expose
    @SerializedName("Carrier")
    private String carrier;
    @Expose
    @SerializedName("Owner")
    private String owner;
    @Expose
    @SerializedName("TwoSeatsPrice")
    private Boolean twoSeatsPrice;
    /**
     * Read as an Integer, not a Boolean, so a caller tests its numeric value.
     */
    @Expose
    @SerializedName("BonusValueEnabled")
    private Integer bonusValueEnabled;
    @Expose
    @SerializedName("BonusValue")
    private Integer bonusValue;
    @Expose
    @SerializedName("FourSeatsPrice")
    private Boolean fourSeatsPrice;
    @Expose
    @SerializedName("NonSpeciality")
    private Boolean nonSpeciality;
    @Expose
    @SerializedName("WOSeats")
    private Boolean wOSeats;
    @Expose
    @SerializedName("Handicapped")
    private Boolean handicapped;
    @Expose
    @SerializedName("GenderDiff")
    private Boolean genderDiff;
    @Expose
    @SerializedName("Bedding")
    private Boolean bedding;
    @Expose
    @SerializedName("Meals")
    private Integer meals;
    /**
     * This key is lowercase, unlike the capitalised keys above, and must stay so to match the
     * payload.
     */
    @Expose
    @SerializedName("index")
    private Integer index;


    /**
     * Order is minPrice, then price, then maxPrice. With minPrice null and price set, price is
     * returned. The result is null only when all three are absent.
     */
    public Price getActualPrice(){
        return minPrice != null ? minPrice : (price != null ? price : maxPrice);
    }

    /**
     * Order is maxPrice, then price, and it never falls back to minPrice. With only minPrice set,
     * this returns null.
     */
    public Price getTopPrice(){
        return maxPrice != null ? maxPrice : (price != null ? price : null);
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOriginalServiceGrade() {
        return originalServiceGrade;
    }

    public void setOriginalServiceGrade(String originalServiceGrade) {
        this.originalServiceGrade = originalServiceGrade;
    }

    public String getServiceGradeDescription() {
        return serviceGradeDescription;
    }

    public void setServiceGradeDescription(String serviceGradeDescription) {
        this.serviceGradeDescription = serviceGradeDescription;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getTwoSeatsPrice() {
        return twoSeatsPrice;
    }

    public void setTwoSeatsPrice(Boolean twoSeatsPrice) {
        this.twoSeatsPrice = twoSeatsPrice;
    }

    public Integer getBonusValueEnabled() {
        return bonusValueEnabled;
    }

    public void setBonusValueEnabled(Integer bonusValueEnabled) {
        this.bonusValueEnabled = bonusValueEnabled;
    }

    public Integer getBonusValue() {
        return bonusValue;
    }

    public void setBonusValue(Integer bonusValue) {
        this.bonusValue = bonusValue;
    }

    public Boolean getFourSeatsPrice() {
        return fourSeatsPrice;
    }

    public void setFourSeatsPrice(Boolean fourSeatsPrice) {
        this.fourSeatsPrice = fourSeatsPrice;
    }

    public Boolean getNonSpeciality() {
        return nonSpeciality;
    }

    public void setNonSpeciality(Boolean nonSpeciality) {
        this.nonSpeciality = nonSpeciality;
    }

    public Boolean getWOSeats() {
        return wOSeats;
    }

    public void setWOSeats(Boolean wOSeats) {
        this.wOSeats = wOSeats;
    }

    public Boolean getHandicapped() {
        return handicapped;
    }

    public void setHandicapped(Boolean handicapped) {
        this.handicapped = handicapped;
    }

    public Boolean getGenderDiff() {
        return genderDiff;
    }

    public void setGenderDiff(Boolean genderDiff) {
        this.genderDiff = genderDiff;
    }

    public Boolean getBedding() {
        return bedding;
    }

    public void setBedding(Boolean bedding) {
        this.bedding = bedding;
    }

    public Integer getMeals() {
        return meals;
    }

    public void setMeals(Integer meals) {
        this.meals = meals;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public Price getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Price minPrice) {
        this.minPrice = minPrice;
    }

    public Price getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(Price maxPrice) {
        this.maxPrice = maxPrice;
    }

    public List<Carriage> getCarriages() {
        return carriages;
    }

    public void setCarriages(List<Carriage> carriages) {
        this.carriages = carriages;
    }

    public String getServiceGrade() {
        return serviceGrade;
    }

    public void setServiceGrade(String serviceGrade) {
        this.serviceGrade = serviceGrade;
    }
}
