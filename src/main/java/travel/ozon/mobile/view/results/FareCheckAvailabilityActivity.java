/*
 * Checks whether the fare and flights chosen on the fare screen can still be booked, then opens
 * the booking screen. onCreate shows the selection in a header and registers FaresListener on the
 * shared Fares model. onResume starts the check request and onPause aborts it if the activity is
 * leaving. When the model stops updating, the listener either opens the booking screen or shows an
 * alert that matches the error. Results come back through onActivityResult, which copies any
 * changed price onto the fare and passes the EXTRA_NEED_FINISH flag back to the fare screen so the
 * whole flow can close.
 */
package travel.ozon.mobile.view.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.view.buy.AviaBuyActivity;
import travel.ozon.mobile.view.buy.BuyComputePriceActivity;
import travel.ozon.mobile.view.buy.FareOrderHeaderView;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.RelativeLayoutEx;

public class FareCheckAvailabilityActivity extends BaseActivity {
    private Fares mFares;
    private Fare mFare;
    private FareOrderHeaderView mFareOrderHeaderView;

    private RelativeLayoutEx mViewFooter;
    private View mProgress;
    private TextView mTextCheckAvailability;

    private FaresListener mFaresListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.fare_check_availability);

        mFares = getModel().fares;
        mFare = mFares.getSelectedFare();

        mFareOrderHeaderView = (FareOrderHeaderView) findViewById(R.id.view_order_header);
        mViewFooter = (RelativeLayoutEx) findViewById(R.id.view_footer);
        mProgress = mViewFooter.findViewById(R.id.progress);
        mTextCheckAvailability = (TextView) mViewFooter.findViewById(R.id.text_check_availability);

        mFareOrderHeaderView.hideArrow();
        mFareOrderHeaderView.update(mFare, mFares.getSelectedFlights());
        mViewFooter.setOnLayoutListener(new RelativeLayoutEx.OnLayoutListener() {
            @Override
            public void onBeforeLayout(int l, int t, int r, int b) {
            }

            @Override
            public void onAfterLayout(int l, int t, int r, int b) {
                // Once the text's bottom reaches the footer's height, its top margin is dropped so
                // it fits. The listener then removes itself, so this adjustment runs at most once.
                if (mTextCheckAvailability.getTop() + mTextCheckAvailability.getHeight() >= mViewFooter.getHeight()) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTextCheckAvailability.getLayoutParams();
                    params.topMargin = 0;
                    mViewFooter.setOnLayoutListener(null);
                }
            }
        });

        mFaresListener = new FaresListener();
        registerModelListener(mFares, mFaresListener);
    }

    @Override
    protected void onResume() {
        // The cached flag is read before super.onResume runs. A request starts only when no cached
        // result exists for this listener, none is in flight, the activity is not finishing, and
        // no alert dialog tagged AlertDialogFragment is showing; otherwise leaving an error alert
        // on screen would re-fire the request.
        boolean isCached = mFares.isListenerCached(mFaresListener);
        super.onResume();
        if (!isCached && !mFares.isUpdating() && !isFinishing() && getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") == null) {
            mFares.requestCheckAvailability();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An in-flight request is aborted only when the activity is really going away, not on a
        // plain pause.
        if (isFinishing() && mFares.isUpdating()) {
            mFares.abortRequest();
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        // Any button on any dialog ends this screen and tells the fare screen to finish as well.
        setResult(RESULT_OK, new Intent().putExtra(FareActivity.EXTRA_NEED_FINISH, true));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //update price in the fares list in case it has changed
        super.onActivityResult(requestCode, resultCode, data);

        double farePrice = mFare.getPrice();
        double checkAvailabilityPrice;

        // Takes the price from the stored availability result when its terms and prices exist, and
        // otherwise keeps the fare's price. E.g. a fare at 100.0 with a check result of 120.0 is
        // set to 120.0.
        CheckAvailabilityType checkAvailabilityType = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
        if (checkAvailabilityType != null && checkAvailabilityType.terms != null &&  checkAvailabilityType.terms.prices != null) {
            checkAvailabilityPrice = BuyComputePriceActivity.getSelectedFarePrice(checkAvailabilityType.terms.prices);
        } else {
            checkAvailabilityPrice = farePrice;
        }

        if (farePrice != checkAvailabilityPrice) {
            mFare.setPrice(checkAvailabilityPrice);
        }
        // A result for REQUEST_CONTINUE with data finishes only when the flag is set, and then
        // passes the flag on. Any other request code, or null data, also finishes, but without
        // setting a result.
        if (requestCode == FareActivity.REQUEST_CONTINUE && data != null) {
            if (data.getBooleanExtra(FareActivity.EXTRA_NEED_FINISH, false)) {
                setResult(RESULT_OK, new Intent().putExtra(FareActivity.EXTRA_NEED_FINISH, true));
                removeListener();
                finish();
            }
        } else {
            removeListener();
            finish();
        }
    }

    private class FaresListener implements ModelBase.Listener {
        @Override
        public void onStateChanged() {
            // Runs on every model state change. Branching happens only once updating has stopped,
            // but updateView always runs. On success the listener is removed before the booking
            // screen opens, so later model changes do not trigger the transition again.
            if (!mFares.isUpdating()) {
                if (mFares.getError() == null) {
                    // everything is ok, switching to the Buy Activity
                    removeListener();
                    startActivityForResultOneInstance(new Intent(FareCheckAvailabilityActivity.this, AviaBuyActivity.class), FareActivity.REQUEST_CONTINUE);
                } else if (mFares.getError().isNetworkError()) {
                    showWarningInternetAlert();
                } else if (mFares.getError().isServerError()) {
                    showWarningServerAlert();
                } else if (mFares.getError().getErrorType() == Fares.Error.FareNotAvailable) {
                    showWarningAlert(R.string.buy_check_availability_error);
                } else {
                    showErrorUnknownAlert();
                }
            }
            updateView();
        }
    }

    private void removeListener() {
        mFares.removeListener(mFaresListener, false);
    }
}
