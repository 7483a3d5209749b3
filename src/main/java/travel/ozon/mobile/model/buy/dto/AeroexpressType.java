/*
 * In-memory holder pairing a title with a list of tickets, each wrapped in ExpressTicket with one
 * url; it carries no serialization annotations.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.List;

public class AeroexpressType
{
    public List<ExpressTicket> tickets;
    public String title;

    public AeroexpressType(List<ExpressTicket> tickets, String title)
    {
        this.tickets = tickets;
        this.title = title;
    }

    public static class ExpressTicket
    {
        public String url;

        public ExpressTicket(String url)
        {
            this.url = url;
        }
    }
}
