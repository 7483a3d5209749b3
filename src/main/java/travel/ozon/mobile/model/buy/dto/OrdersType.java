/*
 * Splits orders into an active list and an "other" list, both created empty.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.ArrayList;
import java.util.List;

public class OrdersType {

    public List<Order> activeOrders = new ArrayList<>();
    public List<Order> otherOrders = new ArrayList<>();

    /**
     * True only when both lists are empty, and it assumes neither list has been set to null.
     */
    public boolean isEmpty() {
        return activeOrders.isEmpty() && otherOrders.isEmpty();
    }

}
