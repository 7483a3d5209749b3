/*
 * Stores one insurance document as a row of the INSURANCE table. It is linked to an order by a
 * numeric id and carries the type, title, URL and the passenger's id and name.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "INSURANCE")
public class InsuranceEntity {

    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "CLIENT_ORDER_ID")
    public long clientOrderId;

    @Column(name = "TYPE")
    public String type;

    @Column(name = "INSURANCE_TITLE")
    public String title;

    @Column(name = "URL")
    public String url;

    /**
     * The passenger id is kept as a string, while clientOrderId is a long.
     */
    @Column(name = "PASSENGER_ID")
    public String passengerId;

    @Column(name = "PASSENGER_NAME")
    public String passengerName;

    /**
     * Sets every field except id, which stays 0.
     */
    public InsuranceEntity(long clientOrderId, String type, String title, String url, String passengerId, String passengerName) {
        this.clientOrderId = clientOrderId;
        this.type = type;
        this.title = title;
        this.url = url;
        this.passengerId = passengerId;
        this.passengerName = passengerName;
    }

    /**
     * Creates an empty row object; every field keeps its default value.
     */
    public InsuranceEntity() {
    }
}
