/*
 * Parse node for a "navigate" element that keeps its url attribute and maps its type attribute
 * onto the Type enum.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class ActionNavigate extends BaseElement {
    public static final String SEND_SMS_URL = "SendSMS";

    public String url;
    public Type type;

    ActionNavigate(String namespaceUri, Attributes attributes) {
        url = attributes.getValue(namespaceUri, "url");
        String typeStr = attributes.getValue(namespaceUri, "type");
        // A missing type defaults to Get; "GET" and "PARSE" also give Get and "POST" gives Post,
        // all matched case-sensitively.
        if (typeStr == null)
            type = Type.Get;
        else {
            switch (typeStr) {
                case "GET":
                case "PARSE":
                    type = Type.Get;
                    break;

                case "POST":
                    type = Type.Post;
                    break;
            }
            // Checked after the switch and case-insensitively, so "internal" and "INTERNAL" both
            // give Internal; any other unmatched value leaves type null.
            if ("INTERNAL".equalsIgnoreCase(typeStr))
                type = Type.Internal;
        }
    }

    static boolean checkElementName(String qName) {
        return qName.equals("navigate");
    }

    public enum Type {Get, Post, Internal}
}
