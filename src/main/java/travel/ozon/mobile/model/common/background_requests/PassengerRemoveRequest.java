/*
 * Asks the server to delete a passenger's document as a queued background request.
 * createRequestState stores the passenger id and document id as a JSON PassengerRemoveRequestType,
 * tagged with the request type and user id. After the token refresh step, onAfterRefreshToken
 * sends both ids, stopping the request on an OK response code and firing an unknown error
 * otherwise. onStateChanged logs success and reports it, or hands the error to performError.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerRemoveRequestType;
import travel.ozon.mobile.network.OnlyResponseCodeHandler;
import travel.ozon.mobile.utils.CommonUtils;

public class PassengerRemoveRequest
        extends BaseRequestWithRefreshToken<PassengerRemoveRequestType, RefreshToken.Error>
        implements ModelBase.Listener {
    /**
     * Type tag that RequestsFactory maps back to this class; it must stay the same as the one in
     * saved states.
     */
    public static final String PASSENGER_REMOVE_REQUEST_TYPE = "PassengerRemove";

    public PassengerRemoveRequest(BackgroundRequestsModel backgroundRequestsModel, BackgroundRequestsDatabaseModel.RequestState requestState, RefreshToken refreshToken) {
        super(backgroundRequestsModel, PassengerRemoveRequestType.class, requestState, refreshToken, RefreshToken.Error.NotAuthorized);
    }

    /**
     * Both ids are kept only in the JSON payload; internalId is left unset.
     */
    public static BackgroundRequestsDatabaseModel.RequestState createRequestState(String userId, String passengerId, String documentId) {
        BackgroundRequestsDatabaseModel.RequestState requestState = new BackgroundRequestsDatabaseModel.RequestState();
        requestState.type = PASSENGER_REMOVE_REQUEST_TYPE;
        requestState.userId = userId;

        PassengerRemoveRequestType request = new PassengerRemoveRequestType();
        request.passengerId = passengerId;
        request.documentId = documentId;

        requestState.data = App.getGson().toJson(request);
        return requestState;
    }

    @Override
    protected void onAfterRefreshToken() {
        // Sends both stored ids; the handler reads only whether the response code was OK.
        mWebClient.requestPassengerRemove(mData.passengerId, mData.documentId, new OnlyResponseCodeHandler(this) {
            @Override
            public void onReceiveResult(boolean isOk) {
                // OK stops the request as finished; any other code becomes an unknown error.
                if (isOk) {
                    stopRequest();
                } else {
                    fireUnknownError();
                }
            }
        });
    }


    @Override
    public void onStateChanged() {
        // Reports a finished removal with the same flags as the other requests, or lets
        // performError deal with a failure.
        if (getError() == null) {
            CommonUtils.logD("BackgroundRequests", PASSENGER_REMOVE_REQUEST_TYPE + " request request PERFORM finished SUCCESSFUL" +
                    " - id - " + getRequestState().getId());
            onRequestPerformed(true, false);

        } else {
            performError();
        }
    }
}
