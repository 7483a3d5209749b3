/*
 * Adds a token refresh before the real call. perform skips exhausted requests, then goes straight
 * to onAfterRefreshToken when a dev switch is on. Otherwise, if the stored user matches the
 * current one and a token exists, it subscribes to RefreshToken and starts a refresh unless one is
 * running. The listener waits until the refresh finishes, then either continues or maps the
 * refresh error to one of this model's error firings, and unsubscribes. A user mismatch, a missing
 * token or an aborted refresh reports neither remove nor update, so the pass moves past the row
 * unchanged.
 */
package travel.ozon.mobile.model.common.background_requests;

import java.lang.reflect.Type;

import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsDatabaseModel.RequestState;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.DevActivity;

public abstract class BaseRequestWithRefreshToken<Data, ErrorType> extends BaseRequest<Data, ErrorType> {

	private final RefreshToken mRefreshToken;
	private final ErrorType mNotAuthorizedError;

	public BaseRequestWithRefreshToken(BackgroundRequestsModel backgroundRequestsModel,
	                                   Type type,
	                                   RequestState requestState,
	                                   RefreshToken refreshToken,
	                                   ErrorType notAuthorizedError) {
		super(backgroundRequestsModel, type, requestState);
		mRefreshToken = refreshToken;
		mNotAuthorizedError = notAuthorizedError;
	}

	protected abstract void onAfterRefreshToken();

	@Override
	protected void perform() {
		if (!checkNeedRemove()) {
			if (DevActivity.BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL.isOn()) {
				onAfterRefreshToken();
			} else if (isTokenValid()) {
				mRefreshToken.addListener(mListener, mOnAbortedListener);
				// A refresh already under way is joined rather than started twice, and the
				// listener receives its completion.
				if (!mRefreshToken.isUpdating()) {
					mRefreshToken.requestRefreshToken();
				}
			} else {
				onRequestPerformed(false, false);
			}
		}
	}

	private boolean isTokenValid() {
		// Two null user ids count as a match.
		return CommonUtils.isObjectsBothNullOrEquals(Preferences.INSTANCE.userId.get(), mRequestState.userId) &&
				mRefreshToken.isTokenExists();
	}

	private final ModelBase.Listener mListener = new ModelBase.Listener() {
		@Override
		public void onStateChanged() {
			if (!mRefreshToken.isUpdating()) {
				if (mRefreshToken.getError() == null) {
					onAfterRefreshToken();
				} else if (mRefreshToken.getError().isNetworkError()) {
					fireNetworkError();
				} else if (mRefreshToken.getError().isServerError()) {
					fireServerError();
				} else if (mRefreshToken.getError().getErrorType() == RefreshToken.Error.NotAuthorized) {
					CommonUtils.logD(BackgroundRequestsModel.TAG, "not authorized");
					fireNotAuthorizedError();
				} else {
					fireUnknownError();
				}
				// The listener is removed only after updating stops, so intermediate state changes
				// keep the subscription alive.
				mRefreshToken.removeListener(this, mOnAbortedListener, false);
			}
		}
	};

	private final ModelBase.OnAbortedListener mOnAbortedListener = new ModelBase.OnAbortedListener() {
		@Override
		public void onAborted() {
			onRequestPerformed(false, false);
		}
	};

	private void fireNotAuthorizedError() {
		fireError(mNotAuthorizedError);
	}

}
