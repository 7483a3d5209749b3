/*
 * Base for one stored background request. At construction it decodes the stored JSON with Gson
 * into the typed payload and registers itself as its own listener. It reports each outcome to
 * BackgroundRequestsModel.onRequestPerformed. tryCount in the request state is the retry budget:
 * each error lowers it, and at zero the row is removed instead of updated.
 */
package travel.ozon.mobile.model.common.background_requests;

import java.lang.reflect.Type;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsDatabaseModel.RequestState;

@SuppressWarnings("unused")
public abstract class BaseRequest<Data, ErrorType> extends ModelBase<ErrorType, Void> implements ModelBase.Listener {

	private final BackgroundRequestsModel mBackgroundRequestsModel;
	private final Type mType;
	protected final RequestState mRequestState;
	protected final Data mData;

	BaseRequest(BackgroundRequestsModel backgroundRequestsModel,
	            Type type, RequestState requestState) {
		mBackgroundRequestsModel = backgroundRequestsModel;
		mType = type;
		mRequestState = requestState;
		//noinspection unchecked
		mData = App.getGson().fromJson(mRequestState.data, mType);
		addListener(this);
	}

	protected RequestState getRequestState() {
		return mRequestState;
	}

	protected abstract void perform();

	protected void onRequestPerformed(boolean needRemove, boolean needUpdate) {
		mBackgroundRequestsModel.onRequestPerformed(this, needRemove, needUpdate);
	}

	/**
	 * @return true if need remove
	 */
	protected boolean checkNeedRemove() {
		// A state whose budget is already zero is reported as removed without being performed.
		if (mRequestState.tryCount == 0) {
			onRequestPerformed(true, false);
			return true;
		} else {
			return false;
		}
	}

	protected void performError() {
		// Example: tryCount 2 becomes 1, so the row is stored again; at 1 it becomes 0, so the row
		// is removed.
		mRequestState.tryCount--; // decrease try count
		if (mRequestState.tryCount == 0) {
			onRequestPerformed(true, false);
		} else {
			onRequestPerformed(false, true);
		}
	}

}
