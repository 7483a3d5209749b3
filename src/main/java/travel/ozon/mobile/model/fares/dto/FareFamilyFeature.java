/*
 * Plain data: a named, titled group of Feature entries attached to a Leg.
 */
package travel.ozon.mobile.model.fares.dto;

import java.util.List;

public class FareFamilyFeature {

    public String name;

    public String title;

    public List<Feature> features;
}
