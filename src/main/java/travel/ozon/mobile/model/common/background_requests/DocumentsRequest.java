/*
 * Queues and runs a background fetch of an order's documents. createRequestState builds a
 * persisted RequestState whose data is a JSON DocumentsResponseType holding only the order id, and
 * the superclass is given the same class so that state can be read back as mData. Once the token
 * refresh step is done, onAfterRefreshToken asks the web client for the order's documents. A
 * non-null reply is handed to the insurance downloader and the document parser, then the request
 * is stopped. onStateChanged reports the outcome as success or error.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.DocumetsUpdateManager;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;

public class DocumentsRequest
        extends BaseRequestWithRefreshToken<DocumentsResponseType, RefreshToken.Error>
        implements ModelBase.Listener {
    /**
     * Type tag written into the request state; RequestsFactory switches on this exact string to
     * rebuild a DocumentsRequest, so changing it breaks restoring states that were already saved.
     */
    public static final String DOCUMENTS_REQUEST_TYPE = "Documents";

    public DocumentsRequest(BackgroundRequestsModel backgroundRequestsModel, BackgroundRequestsDatabaseModel.RequestState requestState, RefreshToken refreshToken) {
        super(backgroundRequestsModel, DocumentsResponseType.class, requestState, refreshToken, RefreshToken.Error.NotAuthorized);
    }

    /**
     * The order id is stored twice: as internalId, which the success handler later passes to the
     * parser, and inside the JSON payload, which supplies the id for the web call.
     */
    public static BackgroundRequestsDatabaseModel.RequestState createRequestState(String userId, String orderId) {
        BackgroundRequestsDatabaseModel.RequestState requestState = new BackgroundRequestsDatabaseModel.RequestState();
        requestState.type = DOCUMENTS_REQUEST_TYPE;
        requestState.internalId = orderId;
        requestState.userId = userId;

        DocumentsResponseType response = new DocumentsResponseType();
        response.setOrderId(orderId);

        // Only the order id is set in this response object; it is serialized so that
        // mData.getOrderId() has a value when the request runs.
        requestState.data = App.getGson().toJson(response);
        return requestState;
    }

    @Override
    protected void onAfterRefreshToken() {
        mWebClient.requestDocuments(mData.getOrderId(), new ModelHandler<DocumentsResponseType>(DocumentsResponseType.class, this) {
            @Override
            public void onReceiveValidResult(DocumentsResponseType data) {
                if (data != null) {
                    // pass insurance urls of an active order to the documents update manager
                    if (App.getInstance().model.orders.getActiveOrderById(mData.getOrderId()) != null && data.insurances != null) {
                        for (InsurancesType insurance : data.insurances) {
                            App.getInstance().model.orders.documetsUpdateManager.requestInsuranceFromBackground(insurance.url, mData.getOrderId());
                        }
                    }

                    // Document data is parsed even when the order is not active or has no
                    // insurances; only the insurance downloads depend on those checks.
                    DocumetsUpdateManager.parseDocumentSaveData(data, getRequestState().internalId);
                    stopRequest();
                } else {
                    // A null body counts as a failure, so onStateChanged will go down the
                    // performError path.
                    fireUnknownError();
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        // No error means the server call completed, so the request is reported as performed with
        // the flags true and false; any error is handed to performError.
        if (getError() == null) {
            CommonUtils.logD("BackgroundRequests", DOCUMENTS_REQUEST_TYPE + " request request PERFORM finished SUCCESSFUL" +
                    " - id - " + getRequestState().getId());
            onRequestPerformed(true, false);

        } else {
            performError();
        }
    }

}
