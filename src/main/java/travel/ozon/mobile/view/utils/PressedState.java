package travel.ozon.mobile.view.utils;

/**
 * Pressed state value of an item.
 */
public enum PressedState {
    /**
     * Default is the unpressed value. Pressed is the only other.
     */
    Default,
    Pressed,
}
