/*
 * Push message fields: type, card id, title and body, all strings.
 */
package travel.ozon.mobile.model.common.dto;

public class NotificationPushMessage {
    public String type;
    public String cardId;
    public String title;
    public String body;
}
