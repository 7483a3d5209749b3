/*
 * Stores one fare condition as a row of the FARE_CONDITION table, linked to an order and an order
 * position by numeric ids, with a title and the condition text.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "FARE_CONDITION")
public class FareConditionEntity {
    /**
     * The primary key of the row. Neither constructor sets it, so it starts at 0.
     */
    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "CLIENT_ORDER_ID")
    public long clientOrderId;

    @Column(name = "CLIENT_ORDER_POSITION_ID")
    public long clientOrderPositionId;

    @Column(name = "CONDITION_TITLE")
    public String fareConditionTitle;

    @Column(name = "CONDITION_DATA")
    public String condition;

    /**
     * Leaves every field at its default: 0 for the ids and null for the strings.
     */
    public FareConditionEntity() {
    }

    /**
     * Sets everything except id. Callers must supply the order and position ids as numbers.
     */
    public FareConditionEntity(long clientOrderId, long clientOrderPositionId, String fareConditionTitle, String condition) {
        this.clientOrderId = clientOrderId;
        this.clientOrderPositionId = clientOrderPositionId;
        this.fareConditionTitle = fareConditionTitle;
        this.condition = condition;
    }
}
