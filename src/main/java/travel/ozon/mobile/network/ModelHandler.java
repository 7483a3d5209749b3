/*
 * Bridges parsed web responses to a ModelBase: results go to the subclass hooks, and network,
 * server and unknown failures become the matching fire calls on the model, which is fixed at
 * construction.
 */
package travel.ozon.mobile.network;

import java.lang.reflect.Type;

import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class ModelHandler<T> extends ObjectHandler<T>
{

	protected static final String	TAG	= "ModelBasedHandler";
	protected final ModelBase	mModel;

	public ModelHandler(Type type, ModelBase model)
	{
		super(type);
		mModel = model;
	}

	public ModelBase getModel()
	{
		return mModel;
	}

	/**
	 * A null result with a status other than 200 fails at once, while a null result with 200 still
	 * reaches onReceiveValidResult. A non-successful status with a body goes to the error-stream
	 * hook, and an exception from either hook is logged and reported as an unknown error.
	 */
	@Override
	public void onReceiveResult(T result, int statusCode)
	{
		if (result == null && statusCode != 200)
		{
			mModel.fireUnknownError();
		}
		else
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

	public abstract void onReceiveValidResult(T result);

	/**
	 * By default a result that came with an unsuccessful status fires an unknown error; subclasses
	 * may override this.
	 */
	public void onReceiveValidResultFromErrorStream(T result)
	{
		mModel.fireUnknownError();
	}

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
