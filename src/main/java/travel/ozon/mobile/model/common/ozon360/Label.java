/*
 * Represents a label leaf element whose text content is captured: isTextAllowed makes the parser
 * buffer characters, and setText stores them when the tag closes.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Label extends ViewElement {
    public String text;

    Label(String namespaceUri, Attributes attr) {
        super(namespaceUri, attr);
    }

    static boolean checkElementName(String name) {
        return name.equals("label");
    }

    @Override
    boolean isTextAllowed() {
        return true;
    }

    @Override
    void setText(String text) {
        this.text = text;
    }
}
