/*
 * Asks the server to save the payment card used for an order, as a queued background request.
 * createRequestState stores the order id as internalId and inside a JSON SaveCardRequestType, and
 * marks the state as allowing approval when the app starts. After the token refresh step,
 * onAfterRefreshToken sends the order id and checks the reply's success flag, stopping the request
 * or firing an unknown error. onStateChanged then logs success and reports it, or runs
 * performError.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.CardSaveRemoveResponseType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.dto.SaveCardRequestType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;

public class SaveCardRequest
        extends BaseRequestWithRefreshToken<SaveCardRequestType, RefreshToken.Error>
        implements ModelBase.Listener {
    /**
     * Type tag for RequestsFactory; saved states depend on this exact value.
     */
    public static final String SAVE_CARD_REQUEST_TYPE = "SaveCard";

    public SaveCardRequest(BackgroundRequestsModel backgroundRequestsModel, BackgroundRequestsDatabaseModel.RequestState requestState, RefreshToken refreshToken) {
        super(backgroundRequestsModel, SaveCardRequestType.class, requestState, refreshToken, RefreshToken.Error.NotAuthorized);
    }

    public static BackgroundRequestsDatabaseModel.RequestState createRequestState(String userId, String orderId) {
        BackgroundRequestsDatabaseModel.RequestState requestState = new BackgroundRequestsDatabaseModel.RequestState();
        requestState.type = SAVE_CARD_REQUEST_TYPE;
        requestState.internalId = orderId;
        requestState.userId = userId;
        // Of the request states built in these files, only this one sets
        // allowApprovementOnAppStarted.
        requestState.allowApprovementOnAppStarted = true;

        SaveCardRequestType data = new SaveCardRequestType();
        data.orderId = orderId;

        requestState.data = App.getGson().toJson(data);
        return requestState;
    }

    @Override
    protected void onAfterRefreshToken() {
        // Sends only the order id saved in the payload.
        mWebClient.requestCardSave(mData.orderId, new ModelHandler<CardSaveRemoveResponseType>(CardSaveRemoveResponseType.class, this) {

            @Override
            public void onReceiveValidResult(CardSaveRemoveResponseType data) {
                // A valid reply still fails if the server reports successed as false, which
                // becomes an unknown error.
                if (data.successed) {
                    stopRequest();
                } else {
                    fireUnknownError();
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        // Logs the fixed class name and the state id on success, then reports it as performed;
        // otherwise performError handles the error.
        if (getError() == null) {
            CommonUtils.logD("BackgroundRequests", "SaveCardRequest request PERFORM finished SUCCESSFUL" +
                    " - id - " + getRequestState().getId());
            onRequestPerformed(true, false);

        } else {
            performError();
        }
    }
}
