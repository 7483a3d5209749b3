/*
 * Gson model of a saved passenger from the server with its identity documents. getDocumentId
 * builds the composite key that Passenger stores in documentId and later splits.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import travel.ozon.mobile.model.common.dto.DateYYYYMMDDTHHMMSS;

public class PassengerFromServer {

    @SerializedName("ID")
    public String id;

    @SerializedName("Name")
    public String name;

    @SerializedName("Gender")
    public int gender; // 0 - female, 1 - male

    @SerializedName("DateBirth")
    public DateYYYYMMDDTHHMMSS birthDate;

    @SerializedName("IdentityCertificates")
    public List<Document> documents;

    public String getDocumentId(Document doc) {
        return getDocumentId(id, doc.id);
    }

    /**
     * Joins the two ids with one space: "12" and "34" give "12 34". A null part becomes the text
     * "null".
     */
    public static String getDocumentId(String personalId, String docId) {
        return personalId + " " + docId;
    }
}
