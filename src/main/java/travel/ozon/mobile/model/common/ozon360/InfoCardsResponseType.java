/*
 * Gson binding for a card-list response: SerializedName maps each capitalized JSON key to a field,
 * and any key absent from the JSON leaves its field at the Java default of 0 or null. Each
 * InfoCard carries identifiers, display text and a CardData string.
 */
package travel.ozon.mobile.model.common.ozon360;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InfoCardsResponseType {
    @SerializedName("Cards")
    public List<InfoCard> cards;

    public static class InfoCard {
        @SerializedName("CardID")
        public long cardId;

        @SerializedName("CardGUID")
        public String guid;

        @SerializedName("SegmentStartID")
        public long segmentStartId;

        @SerializedName("ClientOrderPositionID")
        public long clientOrderPositionId;

        @SerializedName("CardTypeSysName")
        public String typeSysname;

        @SerializedName("Operation")
        public int operation;

        @SerializedName("Title")
        public String title;

        @SerializedName("Body")
        public String body;

        @SerializedName("CardData")
        public String xml;
    }
}
