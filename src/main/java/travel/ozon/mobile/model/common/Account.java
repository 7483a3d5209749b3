/*
 * Fetches the user's account from the web client and keeps it in an AccountDatabaseModel.
 * requestAccount runs the request through the refresh-token wrapper, and a valid result is posted
 * on the default EventBus. onEventBackgroundThread then stores it off the main thread and ends the
 * request on the main thread. getData reads whatever was last stored.
 */
package travel.ozon.mobile.model.common;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.model.common.dto.AccountType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;

/**
 * Модель данных аккаунта
 */
public class Account extends RefreshTokenPerformerModel<RefreshToken.Error, Void> {

    private final AccountDatabaseModel mAccountDatabaseModel;

    public Account(RefreshToken refreshToken, AccountDatabaseModel accountDatabaseModel) {
        super(refreshToken, RefreshToken.Error.NotAuthorized);
        mAccountDatabaseModel = accountDatabaseModel;
        // Without this registration, the AccountType posted after a valid response would never
        // reach onEventBackgroundThread, and the request would never be stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void clear() {
        super.clear();
        mAccountDatabaseModel.clear();
    }

    /**
     * Запросить данные аккаунта и сохранить их
     */
    public void requestAccount(boolean afterAuthorization) {
        requestWithRefreshToken(afterAuthorization, new Runnable() {
            @Override
            public void run() {
                startRequest(null, mWebClient.requestAccount(new ModelHandler<AccountType>(AccountType.class, Account.this) {
                    @Override
                    public void onReceiveValidResult(final AccountType result) {
                        EventBus.getDefault().post(result);
                    }
                }));
            }
        });
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(AccountType result) {
        mAccountDatabaseModel.set(result);
        CommonUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                stopRequest();
            }
        });
    }

    /**
     * @return Данные о аккаунте
     */
    public AccountType getData() {
        return mAccountDatabaseModel.get();
    }

}
