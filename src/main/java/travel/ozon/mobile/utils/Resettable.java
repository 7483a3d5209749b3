/*
 * Contract for objects that Pool clears before keeping them for reuse.
 */
package travel.ozon.mobile.utils;

public interface Resettable {
    void reset();
}
