/*
 * Base state holder for models. It tracks a running Abortable, an updating flag, the last error
 * and an optional state value, and notifies two listener sets. startRequest sets updating, clears
 * the error and notifies listeners. stopRequest and the fire methods end the request, and the fire
 * methods record an error first. abortRequest cancels the request and notifies only aborted
 * listeners. Per listener class, the cache records whether a notification has happened since that
 * class was cached. addListener consumes that record and replays one callback if it is set. The
 * constructor takes the web client from the App instance's model.
 */
package travel.ozon.mobile.model.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.network.Abortable;
import travel.ozon.mobile.network.WebClient;

public abstract class ModelBase<ErrorType, StateType> {

    /**
     * LinkedHashSet keeps registration order and ignores duplicate registrations.
     */
    private final Set<Listener> mOnStateChangedListeners;
    private final Set<OnAbortedListener> mOnAbortedListeners;

    /**
     * Keyed by Class, so any instance of a cached class consumes the flag stored for it.
     */
    private final Map<Class, Boolean> mOnStateChangedListenersCache;
    private final Map<Class, Boolean> mOnAbortedListenersCache;

    protected final WebClient mWebClient;
    private Abortable mRequest;
    private boolean mIsUpdating;
    private ModelError<ErrorType> mError;
    private StateType mState;

    public ModelBase() {
        mOnStateChangedListeners = new LinkedHashSet<>();
        mOnAbortedListeners = new LinkedHashSet<>();

        mOnStateChangedListenersCache = new HashMap<>();
        mOnAbortedListenersCache = new HashMap<>();
        mWebClient = App.getInstance().model.getWebClient();
    }

    private List<Listener> getListeners() {
        // A copy, so a listener can add or remove listeners during notification without breaking
        // the iteration.
        return new ArrayList<>(mOnStateChangedListeners);
    }

    private List<OnAbortedListener> getOnAbortedListeners() {
        return new ArrayList<>(mOnAbortedListeners);
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * Resets only the error and the updating flag; the state and the request reference stay as
     * they are.
     */
    public void clear() {
        mError = null;
        mIsUpdating = false;
    }

    public void clearOnUnauthorization(boolean isLogin) {
        clear();
    }

    public ModelError<ErrorType> getError() {
        return mError;
    }

    public StateType getState() {
        return mState;
    }

    public void addListenerToCache(Listener listener) {
        addListenerToCache(listener, null);
    }

    public void addListenerToCache(Listener listener, OnAbortedListener onAbortedListener) {
        // false means nothing has been missed yet. Calling this again overwrites a pending true
        // and drops the replay.
        mOnStateChangedListenersCache.put(listener.getClass(), false);
        if (onAbortedListener != null){
            mOnAbortedListenersCache.put(onAbortedListener.getClass(), false);
        }
    }

    public boolean isListenerCached(Listener listener) {
        return Boolean.TRUE.equals(mOnStateChangedListenersCache.get(listener.getClass()));
    }

    public void addListener(Listener listener) {
        addListener(listener, null);
    }

    public void addListener(Listener listener, OnAbortedListener onAbortedListener) {
        mOnStateChangedListeners.add(listener);
        // remove consumes the entry whether it is true or false. Example: cache class A, notify
        // once (flag true), then add an A instance, which gets one onStateChanged and is no longer
        // cached.
        if (Boolean.TRUE.equals(mOnStateChangedListenersCache.remove(listener.getClass()))) {
            listener.onStateChanged();
        }
        if (onAbortedListener != null) {
            mOnAbortedListeners.add(onAbortedListener);
            if (Boolean.TRUE.equals(mOnAbortedListenersCache.remove(onAbortedListener.getClass()))) {
                onAbortedListener.onAborted();
            }
        }
    }

    public void removeListener(Listener listener, boolean keepCached) {
        removeListener(listener, null, keepCached);
    }

    public void removeListener(Listener listener, OnAbortedListener onAbortedListener, boolean keepCached) {
        // The class is re-cached only if this instance was really registered. keepCached set to
        // false discards any pending flag instead.
        boolean removed = mOnStateChangedListeners.contains(listener);
        mOnStateChangedListeners.remove(listener);
        if (keepCached) {
            if (removed) {
                mOnStateChangedListenersCache.put(listener.getClass(), false);
            }
        } else {
            mOnStateChangedListenersCache.remove(listener.getClass());
        }
        if (onAbortedListener != null) {
            removed = mOnAbortedListeners.contains(onAbortedListener);
            mOnAbortedListeners.remove(onAbortedListener);
            if (keepCached) {
                if (removed) {
                    mOnAbortedListenersCache.put(onAbortedListener.getClass(), false);
                }
            } else {
                mOnAbortedListenersCache.remove(onAbortedListener.getClass());
            }
        }
    }

    protected void notifyListeners() {
        for (Listener listener : getListeners()) {
            listener.onStateChanged();
        }
        // Marks every cached class, including classes whose instances are still registered and
        // were just called directly.
        for (Class listenerClass : mOnStateChangedListenersCache.keySet()) {
            mOnStateChangedListenersCache.put(listenerClass, true);
        }
    }

    private void notifyAbortedListeners() {
        for (OnAbortedListener listener : getOnAbortedListeners()) {
            listener.onAborted();
        }
        for (Class listenerClass : mOnAbortedListenersCache.keySet()) {
            mOnAbortedListenersCache.put(listenerClass, true);
        }
    }

    public void startRequest(Abortable request) {
        startRequest(null, request);
    }

    public void startRequest(StateType state, Abortable request) {
        mError = null;
        mIsUpdating = true;
        // The state is always replaced, so the one-argument overload resets it to null.
        mState = state;
        mRequest = request;
        notifyListeners();
    }

    public void stopRequest() {
        stopRequestWithoutResetError();
    }

    /**
     * Keeps mError, so an error recorded by a fire method stays visible after the request ends.
     * stopRequest goes through here too and leaves an earlier error in place.
     */
    private void stopRequestWithoutResetError() {
        mIsUpdating = false;
        mRequest = null;
        notifyListeners();
    }

    /**
     * Cancels any running request but notifies only aborted listeners, not state listeners. The
     * error and state are kept.
     */
    public void abortRequest() {
        if (mRequest != null) {
            mRequest.abort();
        }
        mRequest = null;
        mIsUpdating = false;
        notifyAbortedListeners();
    }

    public void fireNetworkError() {
        // The error is set before stopping, so state listeners see isUpdating false together with
        // the new error.
        mError = ModelError.networkError();
        stopRequestWithoutResetError();
    }

    public void fireServerError() {
        mError = ModelError.serverError();
        stopRequestWithoutResetError();
    }

    public void fireUnknownError() {
        mError = ModelError.unknownError();
        stopRequestWithoutResetError();
    }

    public void fireError(ErrorType error) {
        mError = new ModelError<>(error);
        stopRequestWithoutResetError();
    }

    public void fireError(ErrorType error, String errorMessage) {
        mError = new ModelError<>(error, errorMessage);
        stopRequestWithoutResetError();
    }

    public interface Listener {

        void onStateChanged();

    }

    public interface OnAbortedListener{

        void onAborted();

    }

}
