/*
 * Stores one card as a row of the CARD table through sorm annotations, indexed by guid. Each row
 * keeps the card id, type sysname, raw xml, title and body, and the linked order position and
 * segment ids.
 */
package travel.ozon.mobile.model.common;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

@Entity(table = "CARD")
public class CardEntity {

    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "GUID")
    @Index(name = "CARD_GUID_IDX")
    public String guid;

    @Column(name = "CARD_ID")
    public long cardId;

    @Column(name = "ACTIVE_FROM")
    public long activeFrom;

    @Column(name = "ACTIVE_TO")
    public long activeTo;

    @Column(name = "SYSNAME")
    public String typeSysname;

    @Column(name = "XML")
    public String xml;

    @Column(name = "CLIENT_ORDER_POSITION_ID")
    public long clientOrderPositionId;

    @Column(name = "SEGMENT_START_ID")
    public long segmentStartId;

    @Column(name = "TITLE")
    public String title;

    @Column(name = "BODY")
    public String body;

    @Column(name = "ALARMED")
    public boolean alarmed;

    /**
     * The no-argument form leaves every field at its Java default.
     */
    public CardEntity() {
    }

    /**
     * Sets every column except id and alarmed, which keep their defaults of 0 and false.
     */
    public CardEntity(String guid, long cardId, long activeFrom, long activeTo, String typeSysname, String xml, long clientOrderPositionId, long segmentStartId, String title, String body) {
        this.guid = guid;
        this.cardId = cardId;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.typeSysname = typeSysname;
        this.xml = xml;
        this.clientOrderPositionId = clientOrderPositionId;
        this.segmentStartId = segmentStartId;
        this.title = title;
        this.body = body;
    }
}
