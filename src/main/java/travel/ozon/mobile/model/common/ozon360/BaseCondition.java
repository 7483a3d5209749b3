/*
 * Common parse node for the condition elements. It collects each "parameter" child into a list in
 * document order, ignores other children and refuses text. The active_from, active_till and
 * severity_level subclasses differ only in their tag name.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class BaseCondition extends BaseElement {
    public final List<Parameter> parameters = new ArrayList<>();

    @Override
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        BaseElement res = null;
        if (Parameter.checkElementName(qName))
            res = new Parameter(namespaceUri, attributes);
        return res;
    }

    @Override
    void onEndElement(String qName, BaseElement item) {
        if (Parameter.checkElementName(qName))
            parameters.add((Parameter) item);
    }

    @Override
    boolean isTextAllowed() {
        return false;
    }
}
