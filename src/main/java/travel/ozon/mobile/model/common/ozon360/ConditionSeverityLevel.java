/*
 * Condition node for the "severity_level" tag; BaseCondition collects its parameter children, and
 * attributes are ignored.
 */
package travel.ozon.mobile.model.common.ozon360;

import org.xml.sax.Attributes;

public class ConditionSeverityLevel extends BaseCondition {
    ConditionSeverityLevel(String namespaceUri, Attributes attributes) {

    }

    static boolean checkElementName(String qName) {
        return qName.equals("severity_level");
    }
}
