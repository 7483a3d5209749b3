/*
 * Root parse node for one card. The constructor reads the guid, sort index and type attributes,
 * and child tags build its conditions, body and actions. onAfterParsingCompleted then indexes the
 * actions by guid and hands that map to the body, so buttons link to their Action objects. A
 * viewed flag is kept separately from the parsed content.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * OZON/360 object - cards, to be shown on user's devices
 */
public class Card extends BaseElement {
    public Conditions conditions;
    public Body body;
    public Actions actions;
    public String guid;
    public Integer sortIndex;
    public String type;
    /**
     * Filled only by onAfterParsingCompleted; marked transient so serialization skips it.
     */
    private transient Map<String, Action> actionsByGuids = new HashMap<>();
    private boolean mViewed = false;

    Card(String namespaceUri, Attributes attributes) {
        // The guid attribute must be present; it is stored upper-cased.
        guid = attributes.getValue(namespaceUri, "guid").toUpperCase();
        // An absent sort_index gives null, and a non-numeric one throws NumberFormatException.
        sortIndex = attributes.getValue(namespaceUri, "sort_index") == null ? null : Integer.parseInt(attributes.getValue(namespaceUri, "sort_index"));
        type = attributes.getValue(namespaceUri, "type_sysname");
    }

    public boolean isViewed() {
        return mViewed;
    }

    public void setViewed(boolean mViewed) {
        this.mViewed = mViewed;
    }

    static boolean checkElementName(String qName) {
        return qName.equals("card");
    }

    @Override
    BaseElement onStartElement(String qName, String namespaceUri, Attributes attributes) {
        final BaseElement res;
        // Unknown child tags give null, so no node is built for them.
        if (Conditions.checkElementName(qName))
            res = new Conditions(namespaceUri, attributes);
        else if (Body.checkElementName(qName))
            res = new Body(namespaceUri, attributes);
        else if (Actions.checkElementName(qName)) {
            res = new Actions(namespaceUri, attributes);
        } else {
            res = null;
        }
        return res;
    }

    @Override
    void onEndElement(String qName, BaseElement item) {
        if (Conditions.checkElementName(qName))
            conditions = (Conditions) item;
        else if (Body.checkElementName(qName))
            body = (Body) item;
        else if (Actions.checkElementName(qName))
            actions = (Actions) item;
    }

    /**
     * Call this method after XML parsing completed completely
     * to ensure all links in the document were initialized
     */
    void onAfterParsingCompleted() {
        // Links are resolved only here because a button may reference an action that appears after
        // the body in the markup. If two actions share a guid, the later one wins in the map.
        if (actions != null) {
            for (Action action : actions.actions) {
                actionsByGuids.put(action.guid, action);
            }
        }

        // Body has its own reference
        // to Action from set of actions associated with the card
        if (body != null) {
            body.setupActions(actionsByGuids);
        }
    }
}
