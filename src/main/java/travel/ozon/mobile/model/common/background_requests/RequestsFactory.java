/*
 * Rebuilds typed background request objects from stored RequestState records. The constructor
 * keeps the shared model and token refresher, and createRequest chooses a subclass by the state's
 * type string, giving every request the same model and refresher.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.model.common.RefreshToken;

public class RequestsFactory {
    private final BackgroundRequestsModel mBackgroundRequestsModel;
    private final RefreshToken mRefreshToken;

    RequestsFactory(BackgroundRequestsModel backgroundRequestsModel, RefreshToken refreshToken) {
        mBackgroundRequestsModel = backgroundRequestsModel;
        mRefreshToken = refreshToken;
    }

    /**
     * Each case compares the stored type with a subclass constant; a type that matches no case
     * returns null, and a null type throws NullPointerException because the switch is on a String.
     */
    BaseRequest createRequest(BackgroundRequestsDatabaseModel.RequestState state) {
        // Declared as the token-refresh base type because every shown subclass extends it; it is
        // returned as the wider BaseRequest.
        BaseRequestWithRefreshToken request = null;

        switch (state.type) {
            case SaveCardRequest.SAVE_CARD_REQUEST_TYPE: {
                request = new SaveCardRequest(mBackgroundRequestsModel, state, mRefreshToken);
                break;
            }

            case FeedbackRequest.FEEDBACK_REQUEST_TYPE: {
                request = new FeedbackRequest(mBackgroundRequestsModel, state, mRefreshToken);
                break;
            }

            case PassengerSaveRequest.PASSENGER_SAVE_REQUEST_TYPE: {
                request = new PassengerSaveRequest(mBackgroundRequestsModel, state, mRefreshToken);
                break;
            }

            case PassengerRemoveRequest.PASSENGER_REMOVE_REQUEST_TYPE: {
                request = new PassengerRemoveRequest(mBackgroundRequestsModel, state, mRefreshToken);
                break;
            }

            case DocumentsRequest.DOCUMENTS_REQUEST_TYPE: {
                request = new DocumentsRequest(mBackgroundRequestsModel, state, mRefreshToken);
                break;
            }
        }
        return request;
    }
}
