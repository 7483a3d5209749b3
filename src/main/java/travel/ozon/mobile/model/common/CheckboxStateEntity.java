/*
 * Stores the state of one checkbox as a row of CARD_CHECKBOX_STATE. Each checkbox is identified by
 * a guid, a div id and a checkbox id, and the guid column is indexed.
 */
package travel.ozon.mobile.model.common;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

@Entity(table = "CARD_CHECKBOX_STATE")
public class CheckboxStateEntity {

    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "GUID")
    @Index(name = "CARD_CHECKBOX_STATE_GUID_IDX")
    public String guid;

    @Column(name = "DIV_ID")
    public int divId;

    @Column(name = "CHECKBOX_ID")
    public int checkboxId;

    @Column(name = "STATE")
    public boolean state;

    public CheckboxStateEntity() {
    }

    /**
     * Sets every field except the row id, which stays 0.
     */
    public CheckboxStateEntity(String guid, int divId, int checkboxId, boolean state) {
        this.guid = guid;
        this.divId = divId;
        this.checkboxId = checkboxId;
        this.state = state;
    }
}
