package travel.ozon.mobile.model.common;

/**
 * Дто для хранения информации о багаже.
 */
public class LuggageInfo {
    /**
     * Public fields with no checks; either may be null.
     */
    public String title;
    public String info;
}
