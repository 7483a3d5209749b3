/*
 * Parse node for an "actions" element that collects each "action" child into a list in document
 * order. Other children get no node, and text is refused. Card walks this list after parsing to
 * build its guid-to-action map.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Actions extends BaseElement {
    public final List<Action> actions = new ArrayList<>();

    Actions(String namespaceUri, Attributes attributes) {

    }

    static boolean checkElementName(String qName) {
        return qName.equals("actions");
    }

    @Override
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        BaseElement res = null;
        if (Action.checkElementName(qName))
            res = new Action(namespaceUri, attributes);
        return res;
    }

    @Override
    void onEndElement(String qName, BaseElement item) {
        // Every closed action is appended, so two actions with the same guid both stay in the
        // list.
        if (Action.checkElementName(qName))
            actions.add((Action) item);
    }

    @Override
    boolean isTextAllowed() {
        return false;
    }
}
