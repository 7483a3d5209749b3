package travel.ozon.mobile.view.utils;

/**
 * Simple interface which defines string id method.
 */
public interface MessageStringId {
    /**
     * Returns string resource identifier for particular message in operation or entity.
     * @return id of string resource.
     */
    int getMessageStringId();
}
