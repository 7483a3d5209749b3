/*
 * Represents a textbox leaf element with captured text: isTextAllowed turns on character
 * buffering, and setText receives the buffered content when the tag closes.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class TextBox extends ViewElement {
    public String text;

    TextBox(String namespaceUri, Attributes attr) {
        super(namespaceUri, attr);
    }

    static boolean checkElementName(String name) {
        return name.equals("textbox");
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
