/*
 * Parse node for an "action" element. The constructor keeps its guid attribute, and as child tags
 * open and close the node creates and then stores one navigate node and one parameters node. Card
 * later indexes actions by this guid so that buttons can point at them. Text content is refused.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class Action extends BaseElement {
    public String guid;
    public ActionNavigate navigate;
    public Parameters parameters;
    Action(String namespaceUri, Attributes attributes) {
        guid = attributes.getValue(namespaceUri, "guid");
    }

    static boolean checkElementName(String qName) {
        return qName.equals("action");
    }

    @Override
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        // Tags other than navigate and parameters return null and so get no node.
        BaseElement res = null;
        if (ActionNavigate.checkElementName(qName))
            res = new ActionNavigate(namespaceUri, attributes);
        else if (Parameters.checkElementName(qName))
            res = new Parameters();
        return res;
    }

    @Override
    void onEndElement(String qName, BaseElement item) {
        // A repeated child tag replaces the earlier node, so the last occurrence wins.
        if (ActionNavigate.checkElementName(qName))
            navigate = (ActionNavigate) item;
        else if (Parameters.checkElementName(qName))
            parameters = (Parameters) item;
    }

    @Override
    boolean isTextAllowed() {
        return false;
    }
}
