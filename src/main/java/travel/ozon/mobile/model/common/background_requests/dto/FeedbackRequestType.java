/*
 * Public fields for one feedback submission: message text, reply email and a whole-number rating.
 */
package travel.ozon.mobile.model.common.background_requests.dto;

public class FeedbackRequestType {
    public String message;
    public String email;
    public int rating;
}
