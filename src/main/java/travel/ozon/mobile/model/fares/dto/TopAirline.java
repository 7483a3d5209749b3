/*
 * Gson-mapped airline entry whose natural ordering sorts by the Order field ascending, so sorting
 * a list puts lower order values first.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

public class TopAirline implements Comparable<TopAirline> {

    @SerializedName("Index")
    public int index;

    @SerializedName("Order")
    public int order;

    @Override
    public int compareTo(final TopAirline another) {
        return (this.order > another.order) ? 1 : (this.order < another.order) ? -1 : 0;
    }
}
