/*
 * Holds an airline's code and name as parsed from JSON, and orders airlines alphabetically by
 * name, which is how References sorts them.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

public class Airline implements Comparable<Airline> {

    @SerializedName("Code")
    public String code;

    @SerializedName("Name")
    public String name;

    @Override
    public int compareTo(Airline other) {
        return this.name.compareTo(other.name);
    }
}
