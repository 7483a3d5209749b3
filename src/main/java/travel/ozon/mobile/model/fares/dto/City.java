/*
 * A plain data holder for a place; Stop and TechLanding refer to it.
 */
package travel.ozon.mobile.model.fares.dto;

public class City {

    public String city;

    public String airport;

    public String code;

    public String country;

}
