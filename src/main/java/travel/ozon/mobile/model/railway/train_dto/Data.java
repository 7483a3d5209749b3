/*
 * Top-level Gson model of a train search response: the trains found, the Request, direction and
 * status strings, restriction rules for each passenger age group and a list of response errors.
 * The lookup methods chain: getPriceSteps calls getSeatSetByIndexAndTrainIndex, which calls
 * getTrainByIndex. Each returns null instead of throwing when nothing matches, so callers must
 * null-check the result.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Data{

    /**
     * Starts as an empty list, so the lookups below can loop over it before any data arrives.
     * After setTrains(null), their for-each loops would throw NullPointerException.
     */
    @SerializedName("Trains")
    @Expose
    private List<Train> trains = new ArrayList<Train>();


    @SerializedName("Request")
    @Expose
    private Request request;
    @SerializedName("Direction")
    @Expose
    private String direction;
    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("AdultRestriction")
    @Expose
    private AdultRestriction adultRestriction;
    @SerializedName("ChildRestriction")
    @Expose
    private ChildRestriction childRestriction;
    @SerializedName("InfantRestriction")
    @Expose
    private InfantRestriction infantRestriction;
    /**
     * Errors are kept as untyped Objects, so Gson turns each JSON element into its generic form,
     * such as a map, list, string or number.
     */
    @SerializedName("ResponseErrors")
    @Expose
    private List<Object> responseErrors = new ArrayList<Object>();

    /**
     * Returns the price steps of the seat set's actual price. It returns null when the train, the
     * seat set or its actual price is missing, and passes an empty steps list through as is.
     */
    public List<PriceStep> getPriceSteps(int trainIndex, int seatSetIndex) {
        SeatSet seatSet = getSeatSetByIndexAndTrainIndex(trainIndex, seatSetIndex);
        if (seatSet != null && seatSet.getActualPrice() != null) {
            return seatSet.getActualPrice().getPriceSteps();
        } else {
            return null;
        }
    }

    /**
     * Linear scan that returns the first train whose index equals trainIndex, so later trains with
     * a duplicate index are never reached. Returns null if none match.
     */
    public Train getTrainByIndex(int trainIndex) {
        for (Train t : trains) {
            if (t.getIndex() == trainIndex) {
                return t;
            }
        }

        return null;
    }

    /**
     * Looks up the train first, then scans its seat sets for the first one with the given index. A
     * miss at either level gives null.
     */
    public SeatSet getSeatSetByIndexAndTrainIndex(int trainIndex, int seatSetIndex) {
        Train t = getTrainByIndex(trainIndex);
        if (t != null) {
            for (SeatSet seatSet : t.getSeatSets()) {
                if (seatSet.getIndex() == seatSetIndex) {
                    return seatSet;
                }
            }
        }
        return null;
    }

    public Request getRequest(){
        return request;
    }

    public void setRequest(Request request){
        this.request = request;
    }

    /**
     * 
     * @return
     *     The trains
     */
    public List<Train> getTrains() {
        return trains;
    }

    /**
     * 
     * @param trains
     *     The Trains
     */
    public void setTrains(List<Train> trains) {
        this.trains = trains;
    }

    /**
     * 
     * @return
     *     The adultRestriction
     */
    public AdultRestriction getAdultRestriction() {
        return adultRestriction;
    }

    /**
     * 
     * @param adultRestriction
     *     The AdultRestriction
     */
    public void setAdultRestriction(AdultRestriction adultRestriction) {
        this.adultRestriction = adultRestriction;
    }

    /**
     * 
     * @return
     *     The childRestriction
     */
    public ChildRestriction getChildRestriction() {
        return childRestriction;
    }

    /**
     * 
     * @param childRestriction
     *     The ChildRestriction
     */
    public void setChildRestriction(ChildRestriction childRestriction) {
        this.childRestriction = childRestriction;
    }

    /**
     * 
     * @return
     *     The infantRestriction
     */
    public InfantRestriction getInfantRestriction() {
        return infantRestriction;
    }

    /**
     * 
     * @param infantRestriction
     *     The InfantRestriction
     */
    public void setInfantRestriction(InfantRestriction infantRestriction) {
        this.infantRestriction = infantRestriction;
    }

    /**
     * 
     * @return
     *     The direction
     */
    public String getDirection() {
        return direction;
    }

    /**
     * 
     * @param direction
     *     The Direction
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * 
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 
     * @param status
     *     The Status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return
     *     The responseErrors
     */
    public List<Object> getResponseErrors() {
        return responseErrors;
    }

    /**
     *
     * @param responseErrors
     *     The ResponseErrors
     */
    public void setResponseErrors(List<Object> responseErrors) {
        this.responseErrors = responseErrors;
    }

}
