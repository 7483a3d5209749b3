/*
 * Runs one fare-conditions request for TranslateModel. start registers the performer with the
 * model, then an AsyncTask moves to a background thread only to post back to mHandler, where the
 * web request is issued. The abort flag is checked before posting and again inside the posted
 * runnable, so an abort in between prevents the request. A null response aborts and reports an
 * unknown error. Otherwise the result goes to the response handler and the model's request is
 * stopped.
 */
package travel.ozon.mobile.model.common;

import android.os.AsyncTask;
import android.os.Handler;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.dto.FareConditions;
import travel.ozon.mobile.network.Abortable;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.WebClient;

public class TranslatePerformer implements Abortable{

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * performer.
     */
    private final Handler mHandler = new Handler();
    private final WebClient mWebClient = App.getInstance().model.getWebClient();
    private final TranslateModel mTranslateModel;
    private final String mCheckAvailabilityResponseId;
    /**
     * Volatile because abort writes it and GetPiecesTask reads it on a background thread.
     */
    private volatile boolean mIsAborted;
    private Abortable mRequest;

    private final ResponseHandler mResponseHandler;



    TranslatePerformer(TranslateModel translateModel,String checkAvailabilityResponseId,ResponseHandler responseHandler) {
        mTranslateModel = translateModel;
        mCheckAvailabilityResponseId = checkAvailabilityResponseId;
        mResponseHandler = responseHandler;
    }



    void start() {
        mTranslateModel.startRequest(this);
        new GetPiecesTask().execute();
    }

    @Override
    public void abort() {
        mIsAborted = true;
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    private void requestTranslate(String checkAvailabilityResponseId) {
        mRequest = mWebClient.requestTranslate(checkAvailabilityResponseId, new ModelHandler<FareConditions>(FareConditions.class, mTranslateModel) {
            @Override
            public void onReceiveValidResult(FareConditions fareConditions) {
                if(fareConditions == null) {
                    TranslatePerformer.this.abort();
                    mTranslateModel.fireUnknownError();
                } else {
                    mResponseHandler.onHandle(fareConditions);
                    mTranslateModel.stopRequest();
                }
            }
        });
    }

    private class GetPiecesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (!mIsAborted) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsAborted) {
                            requestTranslate(mCheckAvailabilityResponseId);
                        }
                    }
                });
            }
            return null;
        }
    }

}
