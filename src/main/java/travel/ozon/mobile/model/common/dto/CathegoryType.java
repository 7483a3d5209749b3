/*
 * Key and label of a category with its subjects; subjects starts as an empty list.
 */
package travel.ozon.mobile.model.common.dto;

import java.util.LinkedList;

public class CathegoryType {
    public String cathegoryKey;
    public String label;
    public LinkedList<SubjectType> subjects = new LinkedList<SubjectType>();
}
