/*
 * Base handler that decodes a JSON response body into the Type given at construction, which may be
 * a generic type.
 */
package travel.ozon.mobile.network;

import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class ObjectHandler<T> extends WebResponseHandler<T>
{
	protected final Type mType;

	public ObjectHandler(Type type)
	{
		mType = type;
	}

	/**
	 * Reads the stream as UTF-8 JSON with the App Gson. Any exception is kept, not thrown, and
	 * passed to send with a null result; finally hands jReader to closeQuietly whether or not it
	 * was created. The (T) cast is unchecked under erasure.
	 */
	@Override
	public void parse(WebRequest request, InputStream response, int statusCode)
	{
		JsonReader jReader = null;
		Object result = null;
		Exception ex = null;

		try
		{
			jReader = new JsonReader(new InputStreamReader(response, "UTF-8"));
			result = App.getGson().fromJson(jReader, mType);
		}
		catch (Exception e)
		{
			ex = e;
		}
		finally
		{
			CommonUtils.closeQuietly(jReader);
		}
		send(request, (T)result, false, false, false, statusCode, ex);
	}
}
