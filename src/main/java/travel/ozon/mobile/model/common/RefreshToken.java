/*
 * Holds the auth token, cached in memory and backed by TokenDatabaseModel, and refreshes it from
 * the server. A good refresh reply is posted on EventBus and stored on a background thread; the
 * request is then stopped on the main thread. Models waiting on this one, such as
 * RefreshTokenPerformerModel, react to that state change. Any failed reply unauthorizes the
 * environment and fires NotAuthorized.
 */
package travel.ozon.mobile.model.common;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.common.dto.RefreshTokenType;
import travel.ozon.mobile.model.common.dto.TokenType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.DevActivity;

public class RefreshToken extends ModelBase<RefreshToken.Error, Void> {

    public enum Error {

        NotAuthorized

    }

    private final TokenDatabaseModel mTokenDatabaseModel;

    private TokenType mToken;

    public RefreshToken(TokenDatabaseModel tokenDatabaseModel) {
        mTokenDatabaseModel = tokenDatabaseModel;

        EventBus.getDefault().register(this);
    }

    @Override
    public void clear() {
        super.clear();

        mTokenDatabaseModel.clear();

        mToken = null;
    }

    public boolean isTokenExists() {
        return getToken() != null;
    }

    /**
     * Loads lazily from the database on first use or after clear. A null stored token leaves
     * mToken null, so the next call reads the database again.
     */
    public TokenType getToken() {
        if (mToken == null) {
            mToken = mTokenDatabaseModel.get();
        }

        return mToken;
    }

    /**
     * Writes the database first and then memory, so both hold the same token after the call.
     */
    public void setToken(TokenType token) {
        mTokenDatabaseModel.set(token);

        mToken = token;
    }

    public void requestRefreshToken() {
        startRequest(mWebClient.requestRefreshToken(new ModelHandler<RefreshTokenType>(RefreshTokenType.class, this) {
            @Override
            public void onReceiveValidResult(RefreshTokenType refreshTokenType) {
                // A reply carrying an error, or the developer switch that forces not-authorized,
                // is handled like an error-stream reply.
                if (refreshTokenType.error != null || DevActivity.EMULATE_NOT_AUTHORIZED_RESPONSE.isOn()) {
                    unauthorize();

                    fireError(RefreshToken.Error.NotAuthorized);
                } else {
                    EventBus.getDefault().post(refreshTokenType);
                }
            }

            @Override
            public void onReceiveValidResultFromErrorStream(RefreshTokenType refreshTokenType) {
                unauthorize();

                fireError(RefreshToken.Error.NotAuthorized);
            }
        }));
    }

    /**
     * Stops the request only after the new token is saved, so listeners that see the refresh
     * finish read the new token.
     */
    public void onEventBackgroundThread(RefreshTokenType refreshTokenType) {
        setToken(new TokenType(refreshTokenType));

        CommonUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                stopRequest();
            }
        });
    }

    private void unauthorize() {
        Environment.unauthorize(false);
    }
}
