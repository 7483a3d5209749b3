/*
 * Three constants, E, B and F; their ordinals follow this order.
 */
package travel.ozon.mobile.model.common.dto;

public enum SimpleTravelClass {
    E,
    B,
    F
}
