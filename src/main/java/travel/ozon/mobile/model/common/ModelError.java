/*
 * Wraps either a caller-specific error value with an optional message, or one of three generic
 * request failures. The static factories use the private constructor, so isNetworkError,
 * isServerError and isUnknownError can be true only for instances built by them, and getErrorType
 * returns null for those. An instance built from an ErrorType has no request kind, so all three
 * checks return false.
 */
package travel.ozon.mobile.model.common;

public class ModelError<ErrorType> {

    enum RequestErrorType {
        Network,
        Server,
        Unknown
    }

    private ErrorType mError;
    private RequestErrorType requestErrorType;
    private String mMessage;


    /**
     * Returns a raw ModelError, which can be assigned to any parameterized ModelError through an
     * unchecked conversion.
     */
    public static ModelError networkError() {
        return new ModelError(RequestErrorType.Network);
    }

    public static ModelError serverError() {
        return new ModelError(RequestErrorType.Server);
    }

    public static ModelError unknownError() {
        return new ModelError(RequestErrorType.Unknown);
    }


    public ModelError(ErrorType errorType) {
        mError = errorType;
    }

    /**
     * Конструктор модели ошибки с возможностью задать сообщение об ошибке.
     */
    public ModelError(ErrorType errorType, String localizedMessage) {
        mError = errorType;
        mMessage = localizedMessage;
    }

    private ModelError(RequestErrorType errorType) {
        requestErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mError;
    }

    public void setMessage(String message){
        mMessage = message;
    }

    public String getMessage(){
        return mMessage;
    }

    public boolean isNetworkError() {
        return requestErrorType == RequestErrorType.Network;
    }

    public boolean isServerError() {
        return requestErrorType == RequestErrorType.Server;
    }

    public boolean isUnknownError() {
        return requestErrorType == RequestErrorType.Unknown;
    }
}
