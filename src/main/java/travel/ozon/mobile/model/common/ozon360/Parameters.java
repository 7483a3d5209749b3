/*
 * Collects parameter child elements into a public list, in document order.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Parameters extends BaseElement {
    public final List<Parameter> parameters = new ArrayList<>();

    static boolean checkElementName(String name) {
        return name.equals("parameters");
    }

    @Override
    BaseElement onStartElement(String pName, String namespaceUri, Attributes attr) {
        // Any other child name returns null, so the parser pushes an InvalidElement, which
        // onEndElement then skips because its name fails this same check.
        if (Parameter.checkElementName(pName)) {
            return new Parameter(namespaceUri, attr);
        }
        return null;
    }

    @Override
    void onEndElement(String pName, BaseElement value) {
        if (Parameter.checkElementName(pName)) {
            parameters.add((Parameter)value);
        }
    }
}
