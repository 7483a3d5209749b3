/*
 * Result of an email check: success, login, client id and two flags.
 */
package travel.ozon.mobile.model.common.dto;

public class CheckEmailType {
    public boolean Success;
    public String Login;
    public boolean LoginEqualsEmail;
    public String clientId;
    public boolean isOnTravel;
}
