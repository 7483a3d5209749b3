/*
 * The card's "body" element: it handles content exactly as Div does and differs only in its tag
 * name.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Body extends Div {
    Body(String namespaceUri, Attributes attributes) {
        super(namespaceUri, attributes);
    }

    static boolean checkElementName(String qName) {
        return qName.equals("body");
    }
}
