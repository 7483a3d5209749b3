/*
 * Row of the AEROEXPRESS table, mapped field by field through sORM annotations, linking a ticket
 * string and a title to a client order.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "AEROEXPRESS")
public class AeroexpressEntity
{
    public @Id @Column(name="ID") long id;
    public @Column(name="CLIENT_ORDER_ID") long clientOrderId;
    public @Column(name = "TICKET") String ticket;
    public @Column(name="AEROEXPRESS_TITLE") String title;

    public AeroexpressEntity(long clientOrderId, String title, String ticket)
    {
        this.clientOrderId = clientOrderId;
        this.ticket = ticket;
        this.title = title;
    }

    public AeroexpressEntity()
    {
    }
}
