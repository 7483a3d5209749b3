/*
 * Represents a widget leaf element that combines an href, captured text content and an optional
 * action GUID. As in Image, setupActions swaps the GUID for the matching Action from the map,
 * leaving action null when the attribute is absent or has no entry.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.Map;

import org.xml.sax.Attributes;

public class Widget extends ViewElement {
    public String text;
    public String actionGuid;
    public String href;
    public transient Action action;

    Widget(String namespaceUri, Attributes attr) {
        super(namespaceUri, attr);
        actionGuid = attr.getValue(namespaceUri, "action");
        href = attr.getValue(namespaceUri, "href");
    }

    static boolean checkElementName(String name) {
        return name.equals("widget");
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
        if (actionGuid != null) {
            action = actionsByGuids.get(actionGuid);
        }
    }
}
