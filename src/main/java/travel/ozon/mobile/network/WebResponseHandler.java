/*
 * Carries one web response from the request thread to the UI thread. A subclass's parse reads the
 * stream and status code, then calls send or one of the sendXError shortcuts. These post a
 * Runnable to a Handler on the main looper. There the outcome is logged, an aborted request is
 * dropped, and one callback chosen by the error flags runs. Because the Handler is bound to the
 * main looper in the constructor, the handler object can be created on any thread.
 */
package travel.ozon.mobile.network;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import travel.ozon.mobile.utils.CommonUtils;

/**
 * Receives one response. parse runs on the WebRequestsPerformer thread; send hands the result or
 * the error over to the main thread, where exactly one of onReceiveResult and the on*Error
 * callbacks runs, unless the request was aborted by then: an aborted request delivers nothing.
 */
public abstract class WebResponseHandler<T> {

    /**
     * Bound to the main looper rather than the creating thread's looper, so posted callbacks reach
     * the UI thread even when the handler is constructed on a worker thread.
     */
    protected Handler mHandler;

    public WebResponseHandler() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void parse(WebRequest request, InputStream response, int statusCode);

    /**
     * The first set error flag wins: network, then server, then unknown. With none set the data
     * goes to onReceiveResult with the response code (a null code is passed as 0).
     */
    public void send(final WebRequest request, final T data, final boolean networkError, final boolean serverError,
                     final boolean unknownError, final Integer responseCode, final Exception e) {
        // The abort check runs inside the posted Runnable, not before posting. A request aborted
        // after send but before the main thread gets to it is therefore still suppressed.
        mHandler.post(new java.lang.Runnable() {
            @Override
            public void run() {
                // A null request is logged as "null" and skips the abort check, so it still gets a
                // callback.
                final String requestUrl = request == null ? "null" : request.getURI().toString();
                CommonUtils.logD(WebRequestsPerformer.TAG, "Request complete (responseCode: " + responseCode + "):    " + requestUrl
                        + (e == null ? "" : "\n" + e));
                if (request != null && request.isAborted()) return;
                if (networkError) {
                    onNetworkError();
                } else if (serverError) {
                    onServerError();
                } else if (unknownError) {
                    onUnknownError();
                } else {
                    onReceiveResult(data, responseCode == null ? 0 : responseCode);
                }
            }
        });
    }

    /**
     * The shortcuts pass null data; that is harmless because a set error flag keeps
     * onReceiveResult from running.
     */
    public void sendNetworkError(WebRequest request, Integer responseCode, Exception e) {
        send(request, null, true, false, false, responseCode, e);
    }

    public void sendServerError(WebRequest request, Integer responseCode, Exception e) {
        send(request, null, false, true, false, responseCode, e);
    }

    public void sendUnknownError(WebRequest request, Integer responseCode, Exception e) {
        send(request, null, false, false, true, responseCode, e);
    }

    public abstract void onReceiveResult(T result, int statusCode);

    public abstract void onNetworkError();

    public abstract void onServerError();

    public abstract void onUnknownError();
}
