/*
 * Loads an order's travel documents from the server, caches them per order in the local database,
 * and falls back to that cache when a request fails. A valid document response starts one
 * insurance PDF download per insurance entry, replaces every cached row of the order through
 * parseDocumentSaveData, and then hands the response to the IDocuments callback. Insurance
 * downloads share two counters on the instance, and once every requested PDF has been parsed an
 * AllInsurancePdfReceivedEvent is posted on the default EventBus, unless the download was flagged
 * as background. Failures fire the inherited error events, notify the callback and then read the
 * cached copy instead. Batch requests are only queued on BackgroundRequestsModel, not sent from
 * here.
 */
package travel.ozon.mobile.model.buy;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.AeroexpressEntity;
import travel.ozon.mobile.model.buy.dto.AeroexpressType;
import travel.ozon.mobile.model.buy.dto.BinaryFilesEntity;
import travel.ozon.mobile.model.buy.dto.CheckCouponType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.FareCondition;
import travel.ozon.mobile.model.buy.dto.FareConditionEntity;
import travel.ozon.mobile.model.buy.dto.FareConditionsType;
import travel.ozon.mobile.model.buy.dto.HotelCouponType;
import travel.ozon.mobile.model.buy.dto.InsuranceEntity;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.buy.dto.RouteReceiptType;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.DocumentsEntity;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.RefreshTokenPerformerModel;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsModel;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.ObjectHandler;
import travel.ozon.mobile.network.WebClient;
import travel.ozon.mobile.network.WebRequest;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AllInsurancePdfReceivedEvent;

public class DocumetsUpdateManager extends RefreshTokenPerformerModel<RefreshToken.Error, Orders.State> {


    private final String TAG = "DocumetsUpdateManager";
    /**
     * Target and progress counts for insurance PDF downloads. A valid document response resets
     * both to zero before starting the downloads, and each parsed download response increments the
     * received count.
     */
    private int insuranceNumberToRequest = 0;
    private int insuranceRecieved = 0;
    /**
     * Chunk size of 4096 bytes used by toByteArray when reading a PDF body.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    /**
     * InputStream.read returns -1 once the stream is exhausted, which ends the copy loop.
     */
    private static final int EOF = -1;

    public interface IDocuments {
        void onDocumentsLoaded(DocumentsResponseType ordersType);

        void onEmptyDataRecived();

        void onDocumentsErrorRecived();

        void onInsuranceLoaded(byte[] insurancePdfBytes);

        void onEmptyInsuranceReceived(String url);

        void onInsuranceErrorReceived(String url);
    }

    /**
     * May be null; every call site in this class checks it before calling.
     */
    public IDocuments documentsCallback;

    public void setDocumentsCallback(IDocuments documentsCallback) {
        this.documentsCallback = documentsCallback;
    }

    private WebClient mWebClient;
    private RefreshToken mRefreshToken;
    private BackgroundRequestsModel mBackgroundRequestsModel;

    public DocumetsUpdateManager(BackgroundRequestsModel backgroundRequestsModel, RefreshToken refreshToken, WebClient webClient) {
        // Hands RefreshToken.Error.NotAuthorized to the superclass together with the token holder.
        super(refreshToken, RefreshToken.Error.NotAuthorized);
        mWebClient = webClient;
        mRefreshToken = refreshToken;
        this.mBackgroundRequestsModel=backgroundRequestsModel;
    }

    public void requestOrderDocuments(String orderId) {
        // A null order id is ignored without any callback; without a stored token NotAuthorized is
        // fired and no request is made.
        if (orderId != null) {
            if (mRefreshToken.isTokenExists())
                requestDocumentsFromServer(orderId);
            else
                fireError(RefreshToken.Error.NotAuthorized);
        }
    }


    /**
     * Same checks as requestOrderDocuments. Passing fromBackground as false lets download errors
     * reach the callback and lets the all-received event be posted.
     */
    public void requestInsurance(String url, String orderId) {
        if (url != null) {
            if (mRefreshToken.isTokenExists())
                requestInsurancePdfFromServer(url, orderId, false);
            else
                fireError(RefreshToken.Error.NotAuthorized);

        }
    }

    /**
     * Differs from requestInsurance only by the background flag, which suppresses insurance error
     * callbacks and the all-received event for this download.
     */
    public void requestInsuranceFromBackground(String url, String orderId) {
        if (url != null) {
            if (mRefreshToken.isTokenExists())
                requestInsurancePdfFromServer(url, orderId,true);
            else
                fireError(RefreshToken.Error.NotAuthorized);

        }
    }


    public void startRequestAllOrdersFromServer(LinkedList<String> orderIds) {
        // An empty list does nothing; otherwise each id is pushed to the background queue in list
        // order, and nothing is sent from this method.
        if (!orderIds.isEmpty()) {
            if (mRefreshToken.isTokenExists()) {
                for (int i = 0; i < orderIds.size(); i++) {
                    mBackgroundRequestsModel.pushDocumentsRequest(orderIds.get(i));
                }
            } else {
                fireError(RefreshToken.Error.NotAuthorized);
            }
        }
    }


    /**
     * Rebuilds a response from four cached tables. docs stays null unless at least one table has
     * rows for the order, and the callback then gets either onDocumentsLoaded or
     * onEmptyDataRecived. The same object is also returned. The order id must parse as a long,
     * otherwise Long.parseLong throws.
     */
    public DocumentsResponseType requestDocumentsFromDB(String orderId) {
        DocumentsResponseType docs = null;
        List<DocumentsEntity> documents = DbUtils.getDocumentsByOrderId(App.getInstance(), Long.parseLong(orderId));
        if (documents != null && documents.size() > 0) {
            docs = new DocumentsResponseType();
            docs.setOrderId(orderId);
            for (int i = 0; i < documents.size(); i++) {
                DocumentsEntity doc = documents.get(i);
                // Other codes are skipped, and a later row of the same type replaces an earlier one.
                switch (documents.get(i).documentType) {
                    case DocumentsEntity.ROUTE_RECIPE_ORDINAL:
                        docs.routeReceipt = new RouteReceiptType(doc.documenTitle, doc.documentData);
                        break;
                    case DocumentsEntity.CHECK_COUPON_ORDINAL:
                        docs.checkCoupon = new CheckCouponType(doc.documenTitle, doc.documentData);
                        break;
                    case DocumentsEntity.HOTEL_COUPON_ORDINAL:
                        docs.hotelCoupon = new HotelCouponType(doc.documenTitle, doc.documentData);
                        break;
                }
            }
        }

        List<FareConditionEntity> fairconditions = DbUtils.getConditionsByOrderId(App.getInstance(), Long.parseLong(orderId));
        if (fairconditions != null && fairconditions.size() > 0) {
            if (docs == null) {
                docs = new DocumentsResponseType();
                docs.setOrderId(orderId);
            }
            docs.fareConditions = new FareConditionsType();
            docs.fareConditions.conditions = new LinkedList<FareCondition>();
            for (int i = 0; i < fairconditions.size(); i++) {
                // The title is overwritten on each row, so the last row's title is the one kept.
                docs.fareConditions.title = fairconditions.get(i).fareConditionTitle;
                FareCondition c = new FareCondition();
                c.condition = fairconditions.get(i).condition;
                // The numeric position id is stored back as a string, e.g. a row with position 7
                // gives PositionID "7".
                c.PositionID = "" + fairconditions.get(i).clientOrderPositionId;
                docs.fareConditions.conditions.add(c);
            }
        }


        List<InsuranceEntity> insurances = DbUtils.getInsurancesByOrderId(App.getInstance(), Long.parseLong(orderId));
        if (insurances != null && insurances.size() > 0) {
            if (docs == null) {
                docs = new DocumentsResponseType();
                docs.setOrderId(orderId);
            }
            docs.insurances = new LinkedList<>();
            for (int i = 0; i < insurances.size(); i++) {
                InsuranceEntity insuranceEntity = insurances.get(i);
                InsurancesType insurancesType = new InsurancesType(insuranceEntity.type, insuranceEntity.title, insuranceEntity.url, insuranceEntity.passengerId, insuranceEntity.passengerName);
                docs.insurances.add(insurancesType);
            }
        }

        List<AeroexpressEntity> aeroexpresses = DbUtils.getAroexpressesByOrderId(App.getInstance(), Long.parseLong(orderId));
        if (aeroexpresses != null && aeroexpresses.size() > 0) {
            if (docs == null) {
                docs = new DocumentsResponseType();
                docs.setOrderId(orderId);
            }
            LinkedList<AeroexpressType.ExpressTicket> tickets=new LinkedList<>();
            String title="";
            for (int i = 0; i < aeroexpresses.size(); i++) {
                AeroexpressEntity aeroexpressEntity=aeroexpresses.get(i);
                // Only the first title found is kept. Each row adds one ticket built from its
                // stored ticket column, which parseDocumentSaveData fills with the ticket url.
                if(title.isEmpty())
                    title=aeroexpressEntity.title;
                tickets.add(new AeroexpressType.ExpressTicket(aeroexpressEntity.ticket));
            }
            docs.aeroexpress=new AeroexpressType(tickets,title);
        }
        if (documentsCallback != null) {
            if (docs != null) {
                documentsCallback.onDocumentsLoaded(docs);

            } else {
                documentsCallback.onEmptyDataRecived();

            }
        }

        return docs;

    }

    private void requestDocumentsFromServer(final String orderId) {
       // This manager is passed to the handler, and the error branches below fire their events
       // through mModel.
       mWebClient.requestDocuments(orderId, new ModelHandler<DocumentsResponseType>(DocumentsResponseType.class,DocumetsUpdateManager.this) {
            @Override
            public void onReceiveValidResult(DocumentsResponseType data) {
                // The counters are reset and one download is started per insurance, before the
                // response is written to the database. The target count grows by one before each
                // request.
                if (data.insurances != null) {
                    insuranceNumberToRequest = 0;
                    insuranceRecieved = 0;
                    for (InsurancesType insurance : data.insurances) {
                        insuranceNumberToRequest++;
                        requestInsurance(insurance.url, orderId);

                    }
                }
                parseDocumentSaveData(data, orderId);
                if (documentsCallback != null) {
                    documentsCallback.onDocumentsLoaded(data);

                }
            }
            @Override
            public void onNetworkError() {
                // The callback first gets the error and then, through requestDocumentsFromDB,
                // either the cached documents or the empty notice, so it can receive two calls for
                // one failed request.
                mModel.fireNetworkError();
                if (documentsCallback != null)
                    documentsCallback.onDocumentsErrorRecived();
                requestDocumentsFromDB(orderId);
            }

            @Override
            public void onServerError() {
                mModel.fireServerError();
                if (documentsCallback != null)
                    documentsCallback.onDocumentsErrorRecived();
                requestDocumentsFromDB(orderId);
            }

            @Override
            public void onUnknownError() {
                mModel.fireUnknownError();
                if (documentsCallback != null)
                    documentsCallback.onDocumentsErrorRecived();
                requestDocumentsFromDB(orderId);
            }
        });

    }

    /**
     * Static, so it writes to the database without touching the instance counters or callback. All
     * four tables are cleared for the order first, so a section missing from the response also
     * removes its cached rows. The response object itself gets the order id.
     */
    public static void parseDocumentSaveData(DocumentsResponseType data, String orderId) {
        data.setOrderId(orderId);
        long longOrderId = Long.parseLong(orderId);

        DbUtils.deleteDocumentByOrderId(App.getInstance(), longOrderId);
        DbUtils.deleteConditionsByOrderId(App.getInstance(), longOrderId);
        DbUtils.deleteAeroexpressByOrderId(App.getInstance(), longOrderId);
        DbUtils.deleteInsuranceByOrderId(App.getInstance(), longOrderId);
        // Each coupon or receipt section is saved as one DocumentsEntity row tagged with its type,
        // which requestDocumentsFromDB switches on when it reads the rows back.
        if (data.routeReceipt != null)
            DbUtils.saveDocument(App.getInstance(), new DocumentsEntity(longOrderId, DocumentsEntity.DocumentType.RouteRecipe, data.routeReceipt.title, data.routeReceipt.receipt.ItineraryReceipt));
        if (data.checkCoupon != null)
            DbUtils.saveDocument(App.getInstance(), new DocumentsEntity(longOrderId, DocumentsEntity.DocumentType.CheckCoupon, data.checkCoupon.title, data.checkCoupon.text));
        if (data.hotelCoupon != null)
            DbUtils.saveDocument(App.getInstance(), new DocumentsEntity(longOrderId, DocumentsEntity.DocumentType.HotelCoupon, data.hotelCoupon.title, data.hotelCoupon.text));

        if (data.fareConditions != null && data.fareConditions.conditions != null) {
            for (int n = 0; n < data.fareConditions.conditions.size(); n++) {
                // Null entries are skipped. PositionID must be numeric, because it is parsed as a
                // long for the stored row.
                if (data.fareConditions.conditions.get(n) != null) {

                    DbUtils.saveCondition(App.getInstance(), new FareConditionEntity(longOrderId, Long.parseLong(data.fareConditions.conditions.get(n).PositionID), data.fareConditions.title, data.fareConditions.conditions.get(n).condition));
                }

            }
        }

        if (data.aeroexpress != null && data.aeroexpress.tickets != null) {
            for (int n = 0; n < data.aeroexpress.tickets.size(); n++) {
                if (data.aeroexpress.tickets.get(n) != null) {

                    DbUtils.saveAeroexpress(App.getInstance(), new AeroexpressEntity(longOrderId, data.aeroexpress.title, data.aeroexpress.tickets.get(n).url));
                }

            }
        }

        if (data.insurances != null) {
            for (int n = 0; n < data.insurances.size(); n++) {
                if (data.insurances.get(n) != null) {

                    DbUtils.saveInsurance(App.getInstance(), new InsuranceEntity(longOrderId, data.insurances.get(n).type, data.insurances.get(n).title, data.insurances.get(n).url, data.insurances.get(n).passengerId, data.insurances.get(n).passengerName));
                }

            }
        }

    }


    /**
     * Keeps, in their input order, only the insurances that have at least one stored PDF for their
     * url. The result is a new list, and the input list is not changed.
     */
    public static ArrayList<InsurancesType> getFullinsurances(List<InsurancesType> insurances) {
        ArrayList<InsurancesType> insurancesList = new ArrayList<>();
        for (InsurancesType insurance : insurances) {
            List<BinaryFilesEntity> insurancePdf = DbUtils.getInsurancesByUrl(App.getInstance().getApplicationContext(), insurance.url);
            if (insurancePdf != null && insurancePdf.size() > 0) {
                insurancesList.add(insurance);


            }
        }
        return insurancesList;
    }

    public void requestInsurancePdfFromDb(String url) {
        List<BinaryFilesEntity> insurancePdf = DbUtils.getInsurancesByUrl(App.getInstance(), url);
        if (documentsCallback != null) {
            // Only the first stored PDF for the url is used. No rows, or a first row without
            // bytes, is reported as empty together with the url.
            if (insurancePdf != null && insurancePdf.size() > 0 && insurancePdf.get(0).document != null) {
                documentsCallback.onInsuranceLoaded(insurancePdf.get(0).document);

            } else {
                documentsCallback.onEmptyInsuranceReceived(url);

            }
        }
    }

    public void requestInsurancePdfFromServer(final String url, final String currentDocId, final boolean fromBackground) {
        // Status 200 stores the body as the order's PDF for this url. Any other status falls back
        // to the cached PDF. In both cases the received count goes up, and the event fires once it
        // equals a non-zero target. For example, a response with 3 insurances sets the target to
        // 3, and the third parsed download posts the event.
        mWebClient.requestInsurance(url, new ObjectHandler(null) {
            @Override
            public void parse(final WebRequest request, InputStream inputStream, int responseCode) {
                CommonUtils.logD("WebService", "Request " + request.getURI().toString() + " response:\nbinaryFile ");
                if (responseCode == 200) {
                    try {
                        byte[] pdfByteArray=toByteArray(inputStream);
                        // Earlier PDFs for the url are deleted only when the new body has bytes,
                        // while the save below runs even for an empty body.
                        if(pdfByteArray.length>0)
                            DbUtils.deleteInsurancePdfsByUrl(App.getInstance(), url);
                        // currentDocId carries the order id and must parse as a long.
                        DbUtils.saveInsurancePDF(App.getInstance(), new BinaryFilesEntity(Long.parseLong(currentDocId), url, pdfByteArray));
                    }

                    catch (IOException e) {
                        // On a read failure only the message is logged and nothing is saved, but
                        // the download is still counted below.
                        CommonUtils.logE(TAG, e.getMessage());
                    }

                } else {
                    requestInsurancePdfFromDb(url);
                }
                insuranceRecieved++;
                if (insuranceRecieved == insuranceNumberToRequest && insuranceRecieved != 0&&!fromBackground)
                    EventBus.getDefault().post(new AllInsurancePdfReceivedEvent());
            }

            @Override
            public void onReceiveResult(Object data, int statusCode) {
                // An error is reported here only when no data came back and the status is not 200.
                if (data == null&&statusCode!=200) {
                    fireUnknownError();
                    if (documentsCallback != null&&!fromBackground)
                        documentsCallback.onInsuranceErrorReceived(url);

                }
            }

            @Override
            public void onNetworkError() {
                // The cached PDF is read after the error is reported. requestInsurancePdfFromDb
                // ignores the background flag, so even background downloads make the callback
                // receive the loaded or empty result.
                fireNetworkError();
                if (documentsCallback != null&&!fromBackground)
                    documentsCallback.onInsuranceErrorReceived(url);
                requestInsurancePdfFromDb(url);
            }

            @Override
            public void onServerError() {
                fireServerError();
                if (documentsCallback != null&&!fromBackground)
                    documentsCallback.onInsuranceErrorReceived(url);
                requestInsurancePdfFromDb(url);
            }

            @Override
            public void onUnknownError() {
                fireUnknownError();
                if (documentsCallback != null&&!fromBackground)
                    documentsCallback.onInsuranceErrorReceived(url);
                requestInsurancePdfFromDb(url);
            }
        });
    }


    /**
     * Reads the whole stream into memory and returns its bytes. An empty stream gives a
     * zero-length array.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        copyLarge(input, output, buffer);
        return output.toByteArray();
    }

    /**
     * Copies until end of stream and returns the number of bytes copied as a long. toByteArray
     * does not use that count.
     */
    private static long copyLarge(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


}
