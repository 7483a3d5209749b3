/*
 * Sends a created or edited passenger to the server as a queued background request, then records
 * the server's document id locally. createRequestState serializes the given
 * PassengerSaveRequestType unchanged, including its local id. After the token refresh step,
 * onAfterRefreshToken removes that id from the outgoing data, sends it, and on a valid reply
 * updates the stored passenger's document id before stopping. onStateChanged then logs success and
 * reports it, or runs performError.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.PassengerFromServer;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;

public class PassengerSaveRequest
        extends BaseRequestWithRefreshToken<PassengerSaveRequestType, RefreshToken.Error>
        implements ModelBase.Listener {
    public static final String PASSENGER_SAVE_REQUEST_TYPE = "PassengerSave";

    public PassengerSaveRequest(BackgroundRequestsModel backgroundRequestsModel, BackgroundRequestsDatabaseModel.RequestState requestState, RefreshToken refreshToken) {
        super(backgroundRequestsModel, PassengerSaveRequestType.class, requestState, refreshToken, RefreshToken.Error.NotAuthorized);
    }

    /**
     * The caller builds the payload; it is stored as given, so its id field must hold the local
     * passenger id that the success handler later needs.
     */
    public static BackgroundRequestsDatabaseModel.RequestState createRequestState(String userId, PassengerSaveRequestType request) {
        BackgroundRequestsDatabaseModel.RequestState requestState = new BackgroundRequestsDatabaseModel.RequestState();
        requestState.type = PASSENGER_SAVE_REQUEST_TYPE;
        requestState.userId = userId;
        requestState.data = App.getGson().toJson(request);
        return requestState;
    }

    @Override
    protected void onAfterRefreshToken() {
        // the local id is not sent to the server; it is kept to update the stored passenger
        final String id = mData.id;
        mData.id = null;

        mWebClient.requestPassengerChange(mData, new ModelHandler<PassengerSaveRequestType>(PassengerSaveRequestType.class, this) {
            @Override
            public void onReceiveValidResult(PassengerSaveRequestType result) {
                // The new document id is built from the two ids in the server reply and saved on
                // the local passenger found by the saved id; unlike DocumentsRequest, the result
                // is not checked for null.
                App.getInstance().model.passengers.getPassengersDatabaseModel().updatePassengerDocumentId(id, PassengerFromServer.getDocumentId(result.personHumanClientId, result.certificateId));
                stopRequest();
            }
        });
    }

    @Override
    public void onStateChanged() {
        // The log text names the class directly instead of using the type constant the other
        // requests use.
        if (getError() == null) {
            CommonUtils.logD("BackgroundRequests", "PassengerSaveRequest request PERFORM finished SUCCESSFUL" +
                    " - id - " + getRequestState().getId());
            onRequestPerformed(true, false);
        } else {
            performError();
        }
    }
}
