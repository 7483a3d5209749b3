/*
 * Public fields naming the passenger and the document to remove, both as string ids.
 */
package travel.ozon.mobile.model.common.background_requests.dto;

public class PassengerRemoveRequestType {
    public String passengerId;
    public String documentId;
}
