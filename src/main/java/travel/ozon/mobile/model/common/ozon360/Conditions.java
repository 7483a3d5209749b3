/*
 * Parse node for a card's "conditions" element, holding at most one active_from, one active_till
 * and one severity_level node. It creates the matching node as a child tag opens and stores it in
 * its slot when the tag closes. Attributes are ignored and text is refused.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Conditions extends BaseElement {
    public ConditionActiveFrom conditionActiveFrom;
    public ConditionActiveTill conditionActiveTill;
    public ConditionSeverityLevel conditionSeverityLevel;

    Conditions(String namespaceUri, Attributes attributes) {

    }

    static boolean checkElementName(String qName) {
        return qName.equals("conditions");
    }

    @Override
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        // Any other tag returns null, so no node is built for it.
        BaseElement res = null;
        if (ConditionActiveFrom.checkElementName(qName))
            res = new ConditionActiveFrom(namespaceUri, attributes);
        else if (ConditionActiveTill.checkElementName(qName))
            res = new ConditionActiveTill(namespaceUri, attributes);
        else if (ConditionSeverityLevel.checkElementName(qName))
            res = new ConditionSeverityLevel(namespaceUri, attributes);
        return res;
    }

    @Override
    void onEndElement(String qName, BaseElement item) {
        // A repeated tag replaces the earlier node, so the last occurrence wins.
        if (ConditionActiveFrom.checkElementName(qName))
            conditionActiveFrom = (ConditionActiveFrom) item;
        else if (ConditionActiveTill.checkElementName(qName))
            conditionActiveTill = (ConditionActiveTill) item;
        else if (ConditionSeverityLevel.checkElementName(qName))
            conditionSeverityLevel = (ConditionSeverityLevel) item;
    }

    @Override
    boolean isTextAllowed() {
        return false;
    }
}
