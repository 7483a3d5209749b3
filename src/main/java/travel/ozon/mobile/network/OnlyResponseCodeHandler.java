/*
 * Handler for calls whose body is ignored: parse logs the request headers and the body, then
 * forwards a null result with the status code, and onReceiveResult reduces the status to a success
 * flag for the subclass. Network, server and unknown errors go straight to the matching fire calls
 * on the model.
 */
package travel.ozon.mobile.network;

import android.util.Log;

import java.io.InputStream;

import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class OnlyResponseCodeHandler extends WebResponseHandler<Void>
{
    private static final String TAG = "OnlyResponseCodeHandler";
    protected ModelBase         mModel;

    public OnlyResponseCodeHandler(ModelBase model)
    {
        mModel = model;
    }


    @Override
    public void parse(WebRequest request, InputStream response, int statusCode)
    {
        // The body is read into the log message on every call, so the stream is consumed here
        // whatever the log level.
        Log.d(TAG, "request: " + request.getHeadersString() + " responce: " + Storage.readStringFromInputStream(response));

        send(request, null, false, false, false, statusCode, null);
    }

    /**
     * isSuccessfulResponse picks true or false; an exception thrown by the subclass's boolean
     * overload is logged and turned into fireUnknownError.
     */
    @Override
    public void onReceiveResult(Void result, int statusCode)
    {
        try
        {
            if (WebRequestsPerformer.isSuccessfulResponse(statusCode))
            {
                onReceiveResult(true);
            }
            else
            {
                onReceiveResult(false);
            }
        }
        catch (Exception e)
        {
            CommonUtils.logE(TAG, e.getMessage());
            mModel.fireUnknownError();
        }
    }

    public abstract void onReceiveResult(boolean result);

    @Override
    public void onNetworkError()
    {
        mModel.fireNetworkError();
    }

    @Override
    public void onServerError()
    {
        mModel.fireServerError();
    }

    @Override
    public void onUnknownError()
    {
        mModel.fireUnknownError();
    }
}
