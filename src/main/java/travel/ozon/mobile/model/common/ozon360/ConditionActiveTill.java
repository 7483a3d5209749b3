/*
 * Condition node for the "active_till" tag; BaseCondition collects its parameter children, and
 * attributes are ignored.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class ConditionActiveTill extends BaseCondition {
    ConditionActiveTill(String namespaceUri, Attributes attributes) {

    }

    static boolean checkElementName(String qName) {
        return qName.equals("active_till");
    }
}
