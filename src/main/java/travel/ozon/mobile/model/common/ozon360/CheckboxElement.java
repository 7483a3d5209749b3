/*
 * Parse node for a "checkbox" element that accepts text content and keeps it in text; all other
 * handling comes from ViewElement.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class CheckboxElement extends ViewElement {
    public String text;

    public CheckboxElement(String namespaceUri, Attributes attributes) {
        super(namespaceUri, attributes);
    }

    static boolean checkElementName(String qName) {
        return qName.equals("checkbox");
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
