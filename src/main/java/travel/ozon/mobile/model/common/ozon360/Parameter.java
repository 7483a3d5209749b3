/*
 * Holds one parameter entry as its raw attribute strings; only index is converted to a number.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Parameter extends BaseElement {
    public String type;
    public Integer index;
    public String name;
    public String value;
    public String title;

    Parameter(String namespace, Attributes attributes) {
        // A missing index stays null; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        index = attributes.getValue(namespace, "index") == null ? null : Integer.parseInt(attributes.getValue(namespace, "index"));
        name = attributes.getValue(namespace, "name");
        type = attributes.getValue(namespace, "type");
        value = attributes.getValue(namespace, "value");
        title = attributes.getValue(namespace, "title");
    }

    static boolean checkElementName(String name) {
        return name.equals("parameter");
    }
}
