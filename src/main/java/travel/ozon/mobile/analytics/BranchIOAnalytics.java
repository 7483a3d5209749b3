/*
 * Sends the same screen and event analytics as the AppsFlyer tracker to the Branch SDK, building
 * JSON parameters instead of maps. The constructor creates the shared Branch instance and, if the
 * parameters table holds a client id, attaches it as request metadata. onStart splits on the
 * started object: an Activity opens a Branch session with its intent's data URI, while any other
 * object may send the "route" action for the airline search results screen. onEvent maps payment,
 * success-screen and authentication events to Branch actions, and JSON errors are caught and only
 * logged.
 */
package travel.ozon.mobile.analytics;

import android.app.Activity;
import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import travel.ozon.mobile.utils.CommonUtils;

public class BranchIOAnalytics extends AnalyticTracker {

    private final static String TAG = "BranchIOAnalytics";
    private final Context mContext;
    private final AnalyticDataHelper mAnalyticDataHelper;

    public BranchIOAnalytics(Context context, AnalyticDataHelper analyticDataHelper, Hashtable parameters) {
        mContext = context;
        mAnalyticDataHelper = analyticDataHelper;

        // Creates the Branch singleton that later Branch.getInstance() calls in this class rely
        // on, so it must run before the metadata call below.
        Branch.getAutoInstance(mContext);

        /*Добавление клиентского ID Google Analytics*/
        if (parameters.containsKey("GAClientID")) {
            // The value is cast to String, so the GAClientID entry must hold a String.
            Branch.getInstance().setRequestMetadata("$google_analytics_client_id",
                    (String) parameters.get("GAClientID")
            );
        }
    }

    @Override
    public void onCreate(Object object) {

    }

    @Override
    public void onClose(Object object) {
    }

    @Override
    public void onStart(Object object) {

        // Looked up with the context here, while the other calls in this class use the no-argument
        // getInstance.
        Branch branch = Branch.getInstance(mContext);
        if (object instanceof Activity) {
            Activity activity = ((Activity) object);
            // The session is initialised from the activity's intent data URI, and the callback
            // only logs.
            branch.initSession(
                    new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {
                            CommonUtils.logI(TAG, "Branch  init success.");
                        }
                    }, activity.getIntent().getData(), activity
            );
        } else {
            // Only non-activity objects take this path, so an activity never sends the route
            // action.
            JSONObject params = new JSONObject();
            IAnalytics.FormType formType = getFormTypeByClassName(CommonUtils.getClassName(object.getClass()));
            String screenName = getScreenNameByClassName(CommonUtils.getClassName(object.getClass()));
            // Only the SearchResultsAirlines screen of form type SearchResults reports its travel
            // route.
            if (formType == IAnalytics.FormType.SearchResults && screenName.equals("SearchResultsAirlines")) {
                try {
                    params.put("travelRoute", mAnalyticDataHelper.getTravelRoute());
                    Branch.getInstance().userCompletedAction("route", params);
                } catch (JSONException e) {
                    CommonUtils.logE(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onStop(Object object) {
    }

    @Override
    public void onResume(Object object) {
    }

    @Override
    public void onPause(Object object) {
    }

    @Override
    public void onEvent(IAnalytics.EventType eventType, Map<String, Object> eventValue) {
        CommonUtils.logD(TAG, eventType.toString());

        // One try block covers every put and action, so a JSONException skips the rest of the work
        // for this event and is only logged.
        try {
            JSONObject params = new JSONObject();
            switch (eventType) {
                case PaymentMethodChoose:
                case OpenBuyResultSuccessScreen:
                    // JSONObject.put with a null value removes the key, so a missing transactionId
                    // or total leaves that key out of the action data.
                    params.put("orderId", eventValue.get("transactionId"));
                    params.put("transactionTotal", eventValue.get("transactionTotal"));

                    // Choosing a payment method becomes "booking" and reaching the success screen
                    // becomes "transaction", matching the AppsFlyer tracker.
                    if (eventType == IAnalytics.EventType.OpenBuyResultSuccessScreen) {
                        Branch.getInstance().userCompletedAction("transaction", params);
                    } else {
                        Branch.getInstance().userCompletedAction("booking", params);
                    }
                    break;

                case UserAuth:
                    // The client id comes from the map's "eventValue" entry; event types without a
                    // case send no action.
                    params.put("clientId", eventValue.get("eventValue"));
                    Branch.getInstance().userCompletedAction("authentication", params);
                    break;

            }
        } catch (JSONException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
    }


}
