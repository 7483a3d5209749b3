/*
 * Row of the BINARY_FILES table holding a document's raw bytes in the DATA column, tied to a
 * client order and the url the bytes belong to.
 */
package travel.ozon.mobile.model.buy.dto;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;

@Entity(table = "BINARY_FILES")
public class BinaryFilesEntity
{
    public @Id @Column(name="ID") long id;
    public @Column(name = "CLIENT_ORDER_ID") long clientOrderId;
    public @Column(name = "URL") String url;
    public @Column(name = "DOCUMENT_ID") long documentId;
    public @Column(name = "DATA") byte[] document;

    /**
     * Sets neither id nor documentId; both stay 0 unless assigned afterwards.
     */
    public BinaryFilesEntity(long clientOrderId, String url, byte[] document)
    {
        this.clientOrderId = clientOrderId;
        this.url = url;
        this.document=document;
    }

    public BinaryFilesEntity()
    {
    }
}
