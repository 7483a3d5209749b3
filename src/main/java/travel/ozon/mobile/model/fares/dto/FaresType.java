/*
 * Holds a fare search response and decides the order of its fares. init must run after parsing. It
 * first calls init on every Fare and on the References. It then moves the fares named in
 * topAirlines to the front, in topAirlines order, and sorts the remaining fares by price.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaresType {

    @SerializedName("ResponseId")
    public String responseId;

    @SerializedName("Data")
    public List<Fare> data;

    @SerializedName("References")
    public References references;

    public void init(){

        for (Fare fare : data) {
            fare.init();
        }

        references.init();

        if (references.topAirlines != null) {
            List<Fare> topFares = new ArrayList<>();
            for (TopAirline topAirline : references.topAirlines) {
                // Looks up each top airline's fare by its index field, not by its list position.
                topFares.add(getFareByIndex(topAirline.index));
            }
            // The top fares are taken out before sorting so they keep their own order, and are
            // then put back at the head.
            data.removeAll(topFares);
            sortByPrice();
            data.addAll(0, topFares);
        } else {
            sortByPrice();
        }


    }

    private void sortByPrice() {
        Collections.sort(data);
    }

    public Fare getFareByIndex(int index){
        for (Fare fare : data) {
            if (fare.index == index) {
                return fare;
            }
        }
        return null;
    }

    public Fare getMinPriceFare(){
        // Index of the first fare after the top block, which is the cheapest fare that was sorted.
        // With 3 top fares out of 10, this returns data.get(3). When there is no top list, or
        // every fare is a top fare, it returns the first fare.
        int i = references.topAirlines != null && references.topAirlines.size() != data.size() ? references.topAirlines.size() : 0 ;
        return data.get(i);
    }
}
