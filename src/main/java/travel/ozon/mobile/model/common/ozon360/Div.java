/*
 * Models a container node in the card layout tree. While parsing, it creates the matching element
 * object for each nested tag. When each child closes, it adopts the child in document order and
 * sets the child's parent link. After parsing, setupActions walks the tree from the top down: it
 * numbers each child by its position and resolves action GUIDs to Action objects through one
 * shared map.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class Div extends ViewElement {
    public enum AlignType {Vertical, Horizontal};

    /**
     * Children in the order their end tags arrived; getViewElements hands out this same list, not
     * a copy.
     */
    private final List<ViewElement> viewElements = new ArrayList<>();

    public AlignType alignType = AlignType.Vertical;
    public String actionGuid;
    public transient Action action;

    Div(String namespace, Attributes attributes) {
        super(namespace, attributes);
        actionGuid = attributes.getValue(namespace, "action");
        // An align_type value other than vertical or horizontal leaves the Vertical default in
        // place.
        String type = attributes.getValue(namespace, "align_type");
        if (type != null) {
            switch (type) {
                case "vertical":
                    alignType = AlignType.Vertical;
                    break;
                case "horizontal":
                    alignType = AlignType.Horizontal;
                    break;
            }
        }
    }

    static boolean checkElementName(String name) {
        return name.equals("div");
    }

    @Override
    BaseElement onStartElement(String pName, String namespaceUri, Attributes attr) {
        if (Div.checkElementName(pName)) {
            return new Div(namespaceUri, attr);
        } else if (Label.checkElementName(pName)) {
            return new Label(namespaceUri, attr);
        } else if (TextBox.checkElementName(pName)) {
            return new TextBox(namespaceUri, attr);
        } else if (ButtonElement.checkElementName(pName)) {
            return new ButtonElement(namespaceUri, attr);
        } else if (Separator.checkElementName(pName)) {
            return new Separator(namespaceUri, attr);
        } else if (Image.checkElementName(pName)) {
            return new Image(namespaceUri, attr);
        } else if (Widget.checkElementName(pName)) {
            return new Widget(namespaceUri, attr);
        } else if (CheckboxElement.checkElementName(pName)) {
            return new CheckboxElement(namespaceUri, attr);
        }
        return null;
    }

    @Override
    void onEndElement(String pName, BaseElement value) {
        // Only the eight known names are adopted, so an InvalidElement pushed for an unknown tag
        // never reaches the ViewElement cast.
        if (checkElementName(pName) || Label.checkElementName(pName) || TextBox.checkElementName(pName) ||
                ButtonElement.checkElementName(pName) || Separator.checkElementName(pName) || Image.checkElementName(pName) ||
                Widget.checkElementName(pName) || CheckboxElement.checkElementName(pName)) {
            ((ViewElement)value).parent = this;
            viewElements.add((ViewElement)value);
        }
    }

    @Override
    void setupActions(Map<String, Action> actionsByGuids) {
        // Without an action attribute, action stays null; a GUID with no entry in the map also
        // leaves it null.
        if (actionGuid != null) {
            action = actionsByGuids.get(actionGuid);
        }
        // elementId is the child's index within this Div, so the third child gets 2; numbering
        // restarts at 0 inside every nested Div.
        int i = 0;
        for (ViewElement viewElement : viewElements) {
            viewElement.elementId = i;
            viewElement.setupActions(actionsByGuids);
            i++;
        }
    }

    public List<ViewElement> getViewElements() {
        return viewElements;
    }
}
