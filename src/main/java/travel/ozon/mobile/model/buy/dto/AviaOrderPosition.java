/*
 * Air order position whose segments are a list of flights, each flight a list of legs, used to
 * build route and class strings for analytics.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.List;

public class AviaOrderPosition extends OrderPosition
{
    public List<List<ClientOrderSegmentType>> segments;

    /**
     * Takes each flight's first departure code and last arrival code; a space and the new origin
     * are inserted only when a flight does not start where the previous one ended. SVO-LED then
     * LED-SVO gives "SVO-LED-SVO", SVO-LED then AER-SVO gives "SVO-LED AER-SVO", and no flights
     * give "".
     */
    public String getTravelRouteForAnalytics()
    {
        String result = "";
        String searchFromCode;
        String searchToCode = null;
        for (int i = 0; i < segments.size(); i++)
        {
            List<ClientOrderSegmentType> flight = segments.get(i);
            searchFromCode = flight.get(0).fromCode;
            String flightToCode = flight.get(flight.size() - 1).toCode;
            boolean isNeedInsertCharSeparator = i > 0 && !searchToCode.equals(searchFromCode);
            result = result + (isNeedInsertCharSeparator ? " " + searchFromCode : (i == 0 ? searchFromCode : "")) + "-" + flightToCode;
            searchToCode = flightToCode;
        }
        return result;
    }

    public String getFlightClassForAnalytics()
    {
        // Reads only the first leg of the first flight, so segments and that flight must be
        // non-empty and its class non-null.
        return segments.get(0).get(0).flightClass.toLowerCase();
    }
}
