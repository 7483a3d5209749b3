/*
 * Plain data: one typed, titled item within a FareFamilyFeature list.
 */
package travel.ozon.mobile.model.fares.dto;

public class Feature {

    public String type;

    public String title;
}
