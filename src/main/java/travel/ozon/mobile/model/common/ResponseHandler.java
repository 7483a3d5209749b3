/*
 * Callback base that receives a typed result and routes unknown errors to the owning model's
 * fireUnknownError.
 */
package travel.ozon.mobile.model.common;

public abstract class ResponseHandler<T> {

    private final ModelBase mModel;

    public ResponseHandler(ModelBase model) {
        mModel = model;
    }

    public abstract void onHandle(T t);

    public void onUnknownError() {
        mModel.fireUnknownError();
    }
}
