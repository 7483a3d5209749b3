/*
 * List of passengers whose copy constructor builds a new list holding a clone of each entry, so
 * fields of the copy can be reassigned without touching the source.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.utils.CommonUtils;

public class PassengersData {

    private static final String TAG = "PassengersData";
    public List<Passenger> passengers;

    public PassengersData() {}

    /**
     * pd.passengers and each element must be non-null. If clone throws, the error is logged, and
     * that entry and every later one stay as references to the source objects.
     */
    public PassengersData(PassengersData pd) {
        passengers = new ArrayList<Passenger>(pd.passengers);
        try {
            for(int i = 0; i < passengers.size(); i++)
                passengers.set(i, (Passenger)passengers.get(i).clone());
        } catch (CloneNotSupportedException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
    }
}
