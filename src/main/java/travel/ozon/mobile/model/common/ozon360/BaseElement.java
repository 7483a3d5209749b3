/*
 * Root of the card markup node tree. The defaults create no children, store nothing, refuse text
 * and discard it, so each subclass overrides only what its tag needs.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class BaseElement {
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        return null;
    }

    void onEndElement(String qName, BaseElement item) {
    }

    boolean isTextAllowed() {
        return false;
    }

    void setText(String text) {
    }

}
