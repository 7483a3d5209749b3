/*
 * Wraps the list of server passenger records in a single object.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.List;

public class PassengersFromServerData {

    public List<PassengerFromServer> passengers;
}
