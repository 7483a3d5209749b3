/*
 * Plain data: a stop's duration string, which Fare.init reads, and its city.
 */
package travel.ozon.mobile.model.fares.dto;

public class Stop {

    public String time;

    public City city;

}
