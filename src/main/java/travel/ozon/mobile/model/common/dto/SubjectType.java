/*
 * Plain mutable holder that pairs a subject key with its label and help text, plus a
 * withOrderNumber flag; the constructor sets all four.
 */
package travel.ozon.mobile.model.common.dto;

public class SubjectType {
    public String subjectKey;
    public String label;
    public String help;
    public boolean withOrderNumber;

    public SubjectType(String subjectKey, String label, String help, boolean withOrderNumber) {
        this.subjectKey = subjectKey;
        this.label = label;
        this.help = help;
        this.withOrderNumber = withOrderNumber;
    }
}
