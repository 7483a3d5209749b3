/*
 * Represents a separator leaf element that, beyond the common view attributes, keeps its style
 * attribute as a raw string.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Separator extends ViewElement {
    public String style;

    Separator(String namespaceUri, Attributes attr) {
        super(namespaceUri, attr);
        style = attr.getValue(namespaceUri, "style");
    }

    static boolean checkElementName(String name) {
        return name.equals("separator");
    }
}
