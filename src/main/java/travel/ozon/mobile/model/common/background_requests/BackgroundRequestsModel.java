/*
 * Keeps server requests in a database-backed queue and replays them one at a time in passes while
 * a screen is active and the network is up. Push methods raise a pending counter on the calling
 * thread and then write the row on a single background executor. Each write posts back to the main
 * thread to lower the counter and suggest a pass. A pass looks up the row at the current position
 * for the user captured when it began, builds a request through the factory and performs it on the
 * main thread. The request reports back through onRequestPerformed, which keeps or advances the
 * position and schedules the next step, and a change of user rewinds the pass to position zero.
 */
package travel.ozon.mobile.model.common.background_requests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsDatabaseModel.RequestState;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;

public class BackgroundRequestsModel {

	static final String TAG = "BackgroundRequests";

	/**
	 * Milliseconds given to postOnMainThread as the wait before the next position of the same pass
	 * is performed.
	 */
	private static final int NEXT_POS_DELAY = 1000;
	/**
	 * Milliseconds before a new pass starts, used only when a pass ran off the end of a non-empty
	 * list.
	 */
	private static final int NEXT_PASS_DELAY = 10000;

	private final RequestsFactory mRequestsFactory;
	private final BackgroundRequestsDatabaseModel mBackgroundRequestsDatabaseModel;
	private final Context mContext;
	private final ExecutorService mExecutor;

	/**
	 * Index into the current user's approved rows. It is written from main-thread runnables and
	 * read inside the executor task that looks up the row.
	 */
	private volatile int mCurrentRequestPos;
	private boolean mPassIsStarted;
	private boolean mIsStopped;
	/**
	 * User id captured when a lookup is queued. isAccountChanged compares it with the current id
	 * to detect an account switch in the middle of a pass.
	 */
	private String mUserIdBeforeRequest;
	/**
	 * update refuses to start a pass unless this is true. It is set by suggestNextPass, by a stop
	 * or rewind, or when a request was removed or updated, and cleared when a pass starts. Because
	 * of that, a pass in which nothing changed does not reschedule itself.
	 */
	private boolean mIsNextPassAllowed = true;

	/**
	 * Counts queued pushes and approvals whose database write has not yet posted its completion.
	 * Not-approved pushes and removals never touch it.
	 */
	private int mRequestOnQueueCount;
	/**
	 * Only one callback is held, so a later call replaces an earlier waiting one.
	 */
	private Runnable mQueueEmptyCallback;
	private WeakReference<Activity> mCurrentActivityReference;

	public BackgroundRequestsModel(BackgroundRequestsDatabaseModel backgroundRequestsDatabaseModel,
	                               RefreshToken refreshToken, Context context) {
		mBackgroundRequestsDatabaseModel = backgroundRequestsDatabaseModel;
		mRequestsFactory = new RequestsFactory(this, refreshToken);
		mContext = context;
		// Each connectivity broadcast calls update, which starts a pass only if the other flags
		// allow it.
		mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// A single thread runs database writes and lookups in submission order. A row pushed or
		// removed before a lookup is queued is therefore already visible to that lookup.
		mExecutor = Executors.newSingleThreadExecutor();
	}

	private String getUserId() {
		return Preferences.INSTANCE.userId.get();
	}

	public void pushNotApprovedSaveCardRequest(final String orderId) {
		// The user id is read before queuing, so the row belongs to whoever was logged in at push
		// time even if the account changes before the task runs.
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RequestState requestState = SaveCardRequest.createRequestState(userId, orderId);
				// Not-approved rows do not raise the counter or suggest a pass. They wait for
				// pushApproveSaveCardRequest or pushRemoveNotApprovedSaveCardRequest.
				addNotApprovedRequestToDatabase(requestState);
				CommonUtils.logD(TAG, "SaveCard not approved request PUSHED - internalId - " + requestState.internalId);
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void pushApproveSaveCardRequest(String orderId) {
		approveRequest("SaveCard", orderId, true);
	}

	public void pushRemoveNotApprovedSaveCardRequest(String orderId) {
		removeNotApprovedRequest("SaveCard", orderId, true);
	}

	public void pushDocumentsRequest(final String orderId) {
		// The counter is raised before queuing, so performOnQueueEmptyCallback treats the request
		// as pending before its row exists.
		mRequestOnQueueCount++;
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RequestState requestState = DocumentsRequest.createRequestState(userId, orderId);
				addApprovedRequestToDatabase(requestState);
				CommonUtils.logD(TAG, "Documents request PUSHED");
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void pushSendFeedback(final String email, final int rating, final String suggestion) {
		mRequestOnQueueCount++;
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RequestState requestState = FeedbackRequest.createRequestState(userId, email, rating, suggestion);
				addApprovedRequestToDatabase(requestState);
				CommonUtils.logD(TAG, "SendFeedback request PUSHED");
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void pushPassengerSave(final PassengerSaveRequestType passenger) {
		mRequestOnQueueCount++;
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RequestState requestState = PassengerSaveRequest.createRequestState(userId, passenger);
				addApprovedRequestToDatabase(requestState);
				CommonUtils.logD(TAG, "PassengerSave request PUSHED");
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void pushPassengerRemove(final String passengerId, final String documentId) {
		mRequestOnQueueCount++;
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RequestState requestState = PassengerRemoveRequest.createRequestState(userId, passengerId, documentId);
				addApprovedRequestToDatabase(requestState);
				CommonUtils.logD(TAG, "PassengerSave request PUSHED");
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void performOnQueueEmptyCallback(Runnable callback) {
		// When nothing is pending and the current user has no approved rows, the callback runs at
		// once on the calling thread. Otherwise onQueueIsEmpty runs it later.
		if (mRequestOnQueueCount == 0 && mBackgroundRequestsDatabaseModel.getApprovedCount(getUserId()) == 0) {
			callback.run();
		} else {
			mQueueEmptyCallback = callback;
		}
	}

	private void addNotApprovedRequestToDatabase(final RequestState requestState) {
		mBackgroundRequestsDatabaseModel.addNotApprovedRequest(requestState);
	}

	private void addApprovedRequestToDatabase(final RequestState requestState) {
		mBackgroundRequestsDatabaseModel.addApprovedRequest(requestState);
		// The counter change and the pass suggestion go through the main thread, as the other
		// pass-state changes do.
		CommonUtils.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				mRequestOnQueueCount--;
				suggestNextPass();
			}
		});
	}

	private void update() {
		// Cancels any delayed update queued by postUpdate, whether or not this call goes on to
		// start a pass.
		CommonUtils.removeCallbacksOnMainThread(mUpdateRunnable);
		// Returning leaves all state unchanged, so a later suggestion, connectivity change or
		// onStart can try again.
		if (mIsStopped || mPassIsStarted || !mIsNextPassAllowed || !isNetworkAvailable()) {
			return;
		}
		CommonUtils.logD(TAG, "update is started");
		mBackgroundRequestsDatabaseModel.logRequestsD();
		mPassIsStarted = true;
		mIsNextPassAllowed = false;
		performCurrentRequest();
	}

	private void approveRequest(final String type, final String internalId, final boolean userIdRequired) {
		mRequestOnQueueCount++;
		// Both callers pass true. With false, the database call would receive a null user id.
		final String userId = userIdRequired ? getUserId() : null;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mBackgroundRequestsDatabaseModel.approveRequest(type, internalId, userIdRequired, userId);
				CommonUtils.logD(TAG, "request APPROVED - internalId - " + internalId);
				mBackgroundRequestsDatabaseModel.logRequestsD();
				CommonUtils.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						mRequestOnQueueCount--;
						suggestNextPass();
					}
				});
			}
		});
	}

	private void removeNotApprovedRequest(final String type, final String internalId, final boolean userIdRequired) {
		final String userId = userIdRequired ? getUserId() : null;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mBackgroundRequestsDatabaseModel.removeNotApprovedRequest(type, internalId, userIdRequired, userId);
				CommonUtils.logD(TAG, "not approved request REMOVED - internalId - " + internalId);
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	private void performCurrentRequest() {
		// Captured before queuing, so the lookup and every later isAccountChanged check compare
		// against the same user.
		mUserIdBeforeRequest = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final RequestState requestState = mBackgroundRequestsDatabaseModel.get(mCurrentRequestPos,
						mUserIdBeforeRequest);
				if (requestState == null) {
					// A null row with zero approved rows means the queue is empty. A null row with
					// some approved rows means the position passed the end of the list, so the
					// pass ends and the position resets.
					if (mBackgroundRequestsDatabaseModel.getApprovedCount(mUserIdBeforeRequest) == 0) {
						CommonUtils.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								onQueueIsEmpty();
							}
						});
					} else {
						CommonUtils.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								onPassIsDone(true);
							}
						});
					}
				} else {
					final BaseRequest request = mRequestsFactory.createRequest(requestState);
					// When the factory yields no request, the row is skipped by advancing the
					// position, and it is not removed.
					if (request == null) {
						CommonUtils.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								mCurrentRequestPos++;
								if (mIsStopped) {
									onPassIsDone(false);
								} else {
									performCurrentRequest();
								}
							}
						});
					} else {
						CommonUtils.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								// These are checked again on the main thread because a stop or
								// disconnect may have happened during the lookup. The pass then
								// ends keeping its position, so it resumes at the same row.
								if (mIsStopped || !isNetworkAvailable()) {
									onPassIsDone(false);
								} else {
									CommonUtils.logD(TAG, "request PERFORM started - requestPos - " + mCurrentRequestPos
											+ "; id - " + requestState.getId());
									request.perform();
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * The position goes back to zero and no pass is allowed until something new suggests one.
	 */
	private void onQueueIsEmpty() {
		if (isAccountChanged()) {
			performRewindOnAccountChanged();
		} else {
			// The counters are rechecked because a push may have arrived after the executor found
			// no row.
			if (mQueueEmptyCallback != null && mRequestOnQueueCount == 0
					&& mBackgroundRequestsDatabaseModel.getApprovedCount(getUserId()) == 0) {
				mQueueEmptyCallback.run();
				mQueueEmptyCallback = null;
			}
			mPassIsStarted = false;
			mCurrentRequestPos = 0;
			mIsNextPassAllowed = false;
		}
		CommonUtils.logD(TAG, "queue is empty");
		mBackgroundRequestsDatabaseModel.logRequestsD();
	}

	/**
	 * needResetRequestPos is true only after running off the end of a non-empty list. Example:
	 * with 3 approved rows, the lookup at position 3 returns null while the count is 3. The
	 * position resets to 0, and if any request in that pass was removed or updated, a new pass
	 * starts after NEXT_PASS_DELAY.
	 */
	private void onPassIsDone(boolean needResetRequestPos) {
		if (isAccountChanged()) {
			performRewindOnAccountChanged();
		} else {
			mPassIsStarted = false;
			if (mIsStopped) {
				// Allowing the next pass here lets the update in postResetStopped resume once a
				// screen starts again.
				mIsNextPassAllowed = true;
			}
			if (needResetRequestPos) {
				mCurrentRequestPos = 0;
				if (!mIsStopped && mIsNextPassAllowed) {
					postUpdate(NEXT_PASS_DELAY);
				}
			}
		}
		CommonUtils.logD(TAG, "pass is done" + (needResetRequestPos && !mIsStopped && mIsNextPassAllowed
				? " - starting new pass" : " - requestPos - " + mCurrentRequestPos));
	}

	private boolean isAccountChanged() {
		return !CommonUtils.isObjectsBothNullOrEquals(mUserIdBeforeRequest, getUserId());
	}

	/**
	 * A removed row frees its index for the following row, so the position stays put; an update or
	 * a plain skip advances it by one. Example: at position 2, removal retries position 2, while
	 * an update moves on to 3. The database change is queued before the next lookup, so the lookup
	 * sees it.
	 */
	void onRequestPerformed(BaseRequest request, boolean needRemove, boolean needUpdate) {
		CommonUtils.logD(TAG, "request PERFORM finished - requestPos - " + mCurrentRequestPos + "; id - " +
				request.getRequestState().getId() + "; needRemove - " + needRemove + "; needUpdate - " + needUpdate +
				"(tryCount - " + request.getRequestState().tryCount + ")");
		if (needRemove) {
			removeRequest(request.getRequestState().getId());
		} else if (needUpdate) {
			updateRequest(request.getRequestState());
		}
		if (isAccountChanged()) {
			performRewindOnAccountChanged();
		} else {
			if (needRemove || needUpdate) {
				// Only a pass that removed or updated something permits another pass. A pass where
				// every request reported neither stops at the end of the list without
				// rescheduling.
				mIsNextPassAllowed = true;
			}
			mCurrentRequestPos += needRemove ? 0 : 1;
			if (mIsStopped) {
				onPassIsDone(false);
			} else {
				// A pause between consecutive requests of one pass.
				CommonUtils.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						performCurrentRequest();
					}
				}, NEXT_POS_DELAY);
			}
		}
	}

	/**
	 * Restarts from position zero for the new user. When stopped, the pass ends and the next pass
	 * is allowed, so resuming can start one.
	 */
	private void performRewindOnAccountChanged() {
		mCurrentRequestPos = 0;
		mIsNextPassAllowed = mIsStopped;
		if (!mIsStopped) {
			performCurrentRequest();
		} else {
			mPassIsStarted = false;
		}
	}

	private void removeRequest(final String id) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mBackgroundRequestsDatabaseModel.remove(id);
				CommonUtils.logD(TAG, "approved request REMOVED - id - " + id);
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	private void updateRequest(final RequestState requestState) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mBackgroundRequestsDatabaseModel.update(requestState);
				CommonUtils.logD(TAG, "request UPDATED - id - " + requestState.getId());
				mBackgroundRequestsDatabaseModel.logRequestsD();
			}
		});
	}

	public void onAuthorized() {
		CommonUtils.logD(TAG, "onAuthorized - " + getUserId());
		suggestNextPass();
	}

	public void onUnauthorizedManual() {
		CommonUtils.logD(TAG, "onUnauthorizedManual");
		suggestNextPass();
	}

	public void onAppStarted() {
		CommonUtils.logD(TAG, "onAppStarted");
		final String userId = getUserId();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Once the database call finishes, a pass is suggested for the user captured at
				// start.
				mBackgroundRequestsDatabaseModel.approveRequestsOnAppStarted(userId);
				CommonUtils.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						suggestNextPass();
					}
				});
			}
		});
	}

	private void suggestNextPass() {
		// Suggestions are ignored while a pass is running.
		if (!mPassIsStarted) {
			mIsNextPassAllowed = true;
			update();
		}
	}

	private Activity getCurrentActivity() {
		return mCurrentActivityReference == null ? null : mCurrentActivityReference.get();
	}

	public void onStart(Activity activity) {
		if (getCurrentActivity() != activity) {
			// при открытии экрана aaa сначала идёт onStart(aaa) а потом onStop(bbb)
			CommonUtils.logD(TAG, "onStart - screen changing");
			// The new screen's onStart arrives before the old screen's onStop. Storing the new
			// screen here makes that later onStop find a different activity, so it does not set
			// the stopped flag.
			mCurrentActivityReference = new WeakReference<>(activity);
			if (mIsStopped) {
				postResetStopped();
			}
		} else {
			CommonUtils.logD(TAG, "onStart - screen is unlocked");
			// Returning to the same activity, for example after unlocking, always clears the
			// stopped flag.
			postResetStopped();
		}
	}

	private void postResetStopped() {
		CommonUtils.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				mIsStopped = false;
				update();
			}
		});
	}

	public void onStop(Activity activity) {
		// Only a stop of the stored current activity counts as the app leaving the screen. A stop
		// of a previous screen is only logged.
		if (getCurrentActivity() != activity) {
			CommonUtils.logD(TAG, "onStop - screen is changed");
		} else {
			CommonUtils.logD(TAG, "onStop - screen is locked");
			mIsStopped = true;
		}
	}

	private void postUpdate(long delay) {
		CommonUtils.postOnMainThread(mUpdateRunnable, delay);
	}

	private boolean isNetworkAvailable() {
		return CommonUtils.isNetworkAvailable(mContext);
	}

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.logD(TAG, "connectivity changed - " + (isNetworkAvailable() ? "connected" : "disconnected"));
			// Losing the network only blocks new passes. A running pass notices it in the
			// main-thread check before performing.
			update();
		}
	};

	/**
	 * A single shared instance, so the removeCallbacks call in update can cancel a delayed run.
	 */
	private final Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

}
