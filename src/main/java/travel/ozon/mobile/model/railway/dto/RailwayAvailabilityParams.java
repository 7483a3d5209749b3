/*
 * Bundles one railway availability query (departure and arrival strings, date, adult, child and
 * infant counts, and a day-part string), set by the one constructor into public mutable fields.
 */
package travel.ozon.mobile.model.railway.dto;

import java.util.Date;

public class RailwayAvailabilityParams {
    public String from;
    public String to;
    public Date date;
    public int adults;
    public int children;
    public int infants;
    public String dayPart;

    public RailwayAvailabilityParams(String from, String to, Date date, int adults, int children, int infants, String dayPart) {
        this.from = from;
        this.to = to;
        this.date = date;

        this.adults = adults;
        this.children = children;
        this.infants = infants;

        this.dayPart = dayPart;
    }
}
