/*
 * Describes one end of a Leg. Equality and hashing depend on code alone, so two points with the
 * same code match whatever their terminal or city.
 */
package travel.ozon.mobile.model.fares.dto;

public class Point {

    public String terminal;

    public String city;

    public String airport;

    public String code;

    public String country;

    @Override
    public int hashCode() {
        return code == null ? super.hashCode() : code.hashCode();
    }

    @Override
    public boolean equals (Object other) {
        if (this == other) return true;
        if (!(other instanceof Point)) return false;
        Point that = (Point) other;
        return code == null ? that.code == null : code.equals(that.code);
    }
}
