/*
 * Adapts WebResponseHandler for responses that are consumed while being parsed rather than
 * returned: the typed result is Void and ignored. Completion is posted through the inherited
 * mHandler to onParsingCompleted, and each error kind is forwarded to the matching fire method of
 * the ModelBase given at construction.
 */
package travel.ozon.mobile.network;

import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class WebResponseStreamingHandler extends WebResponseHandler<Void> {

    protected ModelBase mModel;

    public WebResponseStreamingHandler(ModelBase model) {
        mModel = model;
    }

    public void sendParsingCompleted(final WebRequest request, final int responseCode) {
        mHandler.post(new java.lang.Runnable() {
            @Override
            public void run() {
                // A null request is logged as "null" rather than dereferenced.
                final String requestUrl = request == null ? "null" : request.getURI().toString();
                CommonUtils.logD(WebRequestsPerformer.TAG, "Request complete (responseCode: " + responseCode + "):    " + requestUrl);
                onParsingCompleted();
            }
        });
    }

    public void send(WebRequest request, boolean mNetworkError, boolean mServerError, boolean mUnknownError, Integer responseCode) {
        send(request, null, mNetworkError, mServerError, mUnknownError, responseCode, null);
    }

    @Override
    public void onReceiveResult(Void data, int responseCode) {
        // Do nothing
    }

    @Override
    public void onNetworkError() {
        mModel.fireNetworkError();
    }

    @Override
    public void onServerError() {
        mModel.fireServerError();
    }

    @Override
    public void onUnknownError() {
        mModel.fireUnknownError();
    }

    public abstract void onParsingCompleted();
}
