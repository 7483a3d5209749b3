/*
 * Declares an empty class with no fields or methods.
 */
package travel.ozon.mobile.model.common.background_requests;

public class CheckInternetConnection {

}
