/*
 * Immutable pair of a message text and its TypeMessage kind, so a receiver can route the text;
 * OTHER covers every kind not listed.
 */
package travel.ozon.mobile.model.common;

public class StringMessage {

    private TypeMessage mTypeMessage;
    private String mMessage;

    public StringMessage(TypeMessage typeMessage, String message) {
        mTypeMessage = typeMessage;
        mMessage = message;
    }

    public TypeMessage getTypeMessage() {
        return mTypeMessage;
    }

    public String getMessage() {
        return mMessage;
    }

    public enum TypeMessage {
        EMAIL_FOR_LOGIN,
        UPDATE_LOCATION_IN_BUBBLE,
        OTHER
    }
}
