/*
 * Base for models whose requests need a valid token; it runs a request directly or waits for
 * RefreshToken to finish refreshing first. While waiting it listens to RefreshToken and keeps the
 * pending request in one field. Refresh failures are translated into this model's own errors,
 * using the not-authorized value the subclass passes in.
 */
package travel.ozon.mobile.model.common;

public class RefreshTokenPerformerModel<ErrorType, StateType> extends ModelBase<ErrorType, StateType> implements ModelBase.Listener {

    private final RefreshToken mRefreshToken;
    private final ErrorType mNotAuthorizedError;

    private Runnable mAfterRefreshTokenRunnable;

    public RefreshTokenPerformerModel(RefreshToken refreshToken, ErrorType notAuthorizedError) {
        mRefreshToken = refreshToken;

        mNotAuthorizedError = notAuthorizedError;
    }

    /**
     * Also unsubscribes and drops the pending runnable, so a refresh that finishes after the abort
     * does not start the request.
     */
    @Override
    public void abortRequest() {
        super.abortRequest();

        mRefreshToken.removeListener(this, false);

        mAfterRefreshTokenRunnable = null;
    }

    public void requestWithRefreshToken(boolean newRequest, Runnable afterRefreshTokenRunnable) {
        requestWithRefreshToken(null, newRequest, afterRefreshTokenRunnable);
    }

    /**
     * With an existing token, the runnable is parked and this model is marked busy until the
     * refresh ends; with no token, the subclass's not-authorized error fires. Only one runnable is
     * kept, so a second call before the refresh ends replaces the first.
     */
    public void requestWithRefreshToken(StateType state, boolean newRequest, Runnable afterRefreshTokenRunnable) {
        if (newRequest) {

            // Просто выполняем код
            afterRefreshTokenRunnable.run();
        } else if (mRefreshToken.isTokenExists()) {

            // Токен существует. Опрашиваем состояние RefreshToken и вызываем afterRefreshTokenRunnable, если токен успешно обновился
            mAfterRefreshTokenRunnable = afterRefreshTokenRunnable;

            mRefreshToken.addListener(this);

            // Делаем наш запрос активным
            startRequest(state, null);

            // Убеждаемся, что RefreshToken выполняет requestRefreshToken()
            if (!mRefreshToken.isUpdating()) {
                mRefreshToken.requestRefreshToken();
            }
        } else {
            fireNotAuthorizedError();
        }
    }

    @Override
    public void onStateChanged() {
        // Выполняем запрос обычным путем, как только токен обновился
        if (!mRefreshToken.isUpdating()) {
            if (mRefreshToken.getError() == null) {
                mAfterRefreshTokenRunnable.run();
            } else {
                if (mRefreshToken.getError().isNetworkError()) {
                    fireNetworkError();
                } else if (mRefreshToken.getError().isServerError()) {
                    fireServerError();
                } else if (mRefreshToken.getError().getErrorType() == RefreshToken.Error.NotAuthorized) {
                    fireNotAuthorizedError();
                } else {
                    fireUnknownError();
                }
            }

            // Unsubscribing here means later refreshes triggered by other models do not rerun this
            // request.
            mRefreshToken.removeListener(this, false);

            mAfterRefreshTokenRunnable = null;
        }
    }

    public void fireNotAuthorizedError() {
        fireError(mNotAuthorizedError);
    }
}
