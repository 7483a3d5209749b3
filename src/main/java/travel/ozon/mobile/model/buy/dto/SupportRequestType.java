/*
 * Carries the fields of one support message, all set by one constructor with no checks, so null
 * arguments stay null.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.HashMap;

/**
 * Request сообщения в Support
 */
public class SupportRequestType {
    public String categoryId;
    public String subjectId;
    public String message;
    public String orderNumber;
    public String name;
    public String email;
    /**
     * The constructor stores the caller's map itself, not a copy, so later changes the caller
     * makes to it show here.
     */
    public HashMap<String, String> nameAndPath;


    public SupportRequestType(String categoryId, String subjectId, String message, String orderNumber, String name, String Email, HashMap<String, String> nameAndPath) {
        this.categoryId = categoryId;
        this.subjectId = subjectId;
        this.message = message;
        this.orderNumber = orderNumber;
        this.name = name;
        this.email = Email;
        this.nameAndPath = nameAndPath;
    }
}
