/*
 * Parse node for a "button" element. It keeps the action attribute as a guid and its text content.
 * After parsing, the guid is resolved to the card's Action object.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.Map;

import org.xml.sax.Attributes;

public class ButtonElement extends ViewElement {
    public String actionGuid;
    public Action action;
    public String text;
    ButtonElement(String namespaceUri, Attributes attributes) {
        super(namespaceUri, attributes);
        actionGuid = attributes.getValue(namespaceUri, "action");
    }

    static boolean checkElementName(String qName) {
        return qName.equals("button");
    }

    @Override
    boolean isTextAllowed() {
        return true;
    }

    @Override
    void setText(String text) {
        this.text = text;
    }

    @Override
    void setupActions(Map<String, Action> actionsByGuids) {
        // The lookup is an exact, case-sensitive string match against the card's map, so a button
        // with no guid or an unknown guid keeps a null action.
        if (actionGuid != null)
            action = actionsByGuids.get(actionGuid);
    }
}
