/*
 * Stores one transfer segment as a row of TRANSFER_SEGMENT through sorm annotations. The client
 * order id and the order position id each have their own index, so rows can be found by either.
 * The orderPos field, unlike the other fields, carries no Column annotation.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

@Entity(table = "TRANSFER_SEGMENT")
public class TransferSegmentEntity {

    @Column(name = "ID")
    @Id
    public long id;

    @Column(name = "TRANSFER_SEGMENT_ID")
    public long transferSegmentId;

    @Column(name = "CLIENT_ORDER_ID")
    @Index(name = "TRANSFER_SEGMENT_CLIENT_ORDER_ID_IDX")
    public long orderId;

    @Column(name = "CLIENT_ID")
    public long clientId;

    @Column(name = "TRANSFER_ORDER_POS_ID")
    @Index(name = "TRANSFER_SEGMENT_CLIENT_ORDER_POS_ID_IDX")
    public long orderPosId;

    @Column(name = "POINT_START_NAME")
    public String pointStartName;

    @Column(name = "POINT_END_NAME")
    public String pointEndName;

    /**
     * Объект {@link ClientOrderType}
     */
    public ClientOrderType orderPos;
}
