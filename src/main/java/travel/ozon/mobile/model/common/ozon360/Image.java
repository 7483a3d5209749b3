/*
 * Represents an img leaf element that keeps its href and an optional action GUID; setupActions
 * swaps the GUID for the matching Action from the map, or leaves action null when there is none.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.Map;

import org.xml.sax.Attributes;

public class Image extends ViewElement {
    public String actionGuid;
    public String href;
    public transient Action action;

    Image(String namespaceUri, Attributes attr) {
        super(namespaceUri, attr);
        actionGuid = attr.getValue(namespaceUri, "action");
        href = attr.getValue(namespaceUri, "href");
    }

    static boolean checkElementName(String name) {
        return name.equals("img");
    }

    @Override
    void setupActions(Map<String, Action> actionsByGuids) {
        if (actionGuid != null) {
            action = actionsByGuids.get(actionGuid);
        }
    }

}
