/*
 * ModelHandler variant that lets a null result reach the subclass hooks for any status code.
 */
package travel.ozon.mobile.network;

import java.lang.reflect.Type;

import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class ModelHandlerNullDataPossibility<T> extends ModelHandler<T>
{
    public ModelHandlerNullDataPossibility(Type type, ModelBase model)
    {
        super(type, model);
    }

    /**
     * Skips the parent's null-and-not-200 check, so a null body with an unsuccessful status goes
     * to onReceiveValidResultFromErrorStream, whose default fires an unknown error; thrown
     * exceptions also become fireUnknownError.
     */
    @Override
    public void onReceiveResult(T result, int statusCode)
    {
        try
        {
            if (WebRequestsPerformer.isSuccessfulResponse(statusCode))
            {
                onReceiveValidResult(result);
            }
            else
            {
                onReceiveValidResultFromErrorStream(result);
            }
        }
        catch (Exception e)
        {
            CommonUtils.logE(TAG, e.getMessage());
            mModel.fireUnknownError();
        }
    }
}
