/*
 * Maps a row of the DOCUMENTS table: a per-order document with its order id, an integer type code,
 * a title and the document body stored as text.
 */
package travel.ozon.mobile.model.common;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "DOCUMENTS")
public class DocumentsEntity {

    /**
     * These match the ordinals of DocumentType: RouteRecipe 0, CheckCoupon 1, HotelCoupon 2.
     * Reordering the enum would change the codes stored for new rows and break comparisons with
     * these constants.
     */
    public static final int HOTEL_COUPON_ORDINAL = 2;
    public static final int CHECK_COUPON_ORDINAL = 1;
    public static final int ROUTE_RECIPE_ORDINAL = 0;

    @Column(name = "ID")
    @Id
    public long id;
    @Column(name = "CLIENT_ORDER_ID")
    public long orderId;
    @Column(name = "DOCUMENT_TYPE")
    public int documentType;
    @Column(name = "DOCUMENT_TITLE")
    public String documenTitle;
    @Column(name = "DOCUMENT_DATA")
    public String documentData;

    /**
     * No-argument constructor used when creating instances for rows read from the table.
     */
    public DocumentsEntity(){}

    public DocumentsEntity(long orderId, DocumentType documentType, String documTitle, String documData) {
        this.orderId = orderId;
        // Stores the enum's ordinal, so documentType holds 0, 1 or 2.
        this.documentType = documentType.ordinal();
        this.documenTitle = documTitle;
        this.documentData = documData;
    }

    public enum DocumentType {
        RouteRecipe,
        CheckCoupon,
        HotelCoupon
    }
}
