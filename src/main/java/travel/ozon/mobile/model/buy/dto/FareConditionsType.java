/*
 * Pairs one title with a list of fare conditions, one entry per order position.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.List;

public class FareConditionsType {

    public String title;

    public List<FareCondition> conditions;
}
