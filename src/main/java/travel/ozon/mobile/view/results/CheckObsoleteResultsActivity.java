/*
 * Base for result screens that warn when fares are out of date. On resume, unless the developer
 * flag disables the check, it polls the stored fare receive time every 5000 ms and, once the age
 * exceeds the subclass timeout, shows a dialog and clears the stored time so it fires once. On
 * pause the polling stops. The dialog's buttons return to MainActivity, passing the saved state on
 * retry only, so subclasses should call setSavedState before the dialog can appear.
 */
package travel.ozon.mobile.view.results;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.start.MainActivity;

public abstract class CheckObsoleteResultsActivity extends BaseActivity {

    private final static String DIALOG_FARES_RESULTS_OBSOLETE = "dialogFaresResultsObsolete";

    private CheckFaresReceiveTimeRunnable mCheckFaresReceiveTimeRunnable;
    /**
     * Created on the thread that constructs the activity, so reposted checks run there too.
     */
    private final Handler mHandler = new Handler();
    protected Serializable currentSavedState;

    @Override
    protected void onResume() {
        super.onResume();
        // No check is scheduled when no receive time is stored, which includes after a warning has
        // cleared it.
        if (!DevActivity.FARES_RESULTS_NOT_ALLOW_OUTDATE.isOn()
                && Preferences.INSTANCE.faresReceiveTime.get() != null) {
            mCheckFaresReceiveTimeRunnable = new CheckFaresReceiveTimeRunnable();
            // The first check runs right away; later ones come through mHandler.
            mCheckFaresReceiveTimeRunnable.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling so no dialog is shown for an activity that is not in front.
        abortCheckFaresReceiveTimeRunnable();
    }

    /**
     * Maximum allowed age of the results, compared against the difference of the two clock
     * readings in execute.
     */
    abstract int getTimeout();

    abstract Serializable getSavedState();

    protected void setSavedState(Serializable data) {
        currentSavedState = data;
    }

    @Override
    public void onButtonClick(DialogFragment dialogFragment, int button) {
        // Retry returns to MainActivity with currentSavedState in the "state" extra; cancel
        // returns without it. FLAG_ACTIVITY_CLEAR_TOP removes screens above MainActivity.
        if (DIALOG_FARES_RESULTS_OBSOLETE.equals(dialogFragment.getTag()) && button == DialogInterface.BUTTON_POSITIVE) {
            startActivityOneInstance(new Intent(this, MainActivity.class)
                    .putExtra("state", currentSavedState)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (DIALOG_FARES_RESULTS_OBSOLETE.equals(dialogFragment.getTag()) && button == DialogInterface.BUTTON_NEGATIVE) {
            startActivityOneInstance(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    private void abortCheckFaresReceiveTimeRunnable() {
        if (mCheckFaresReceiveTimeRunnable != null) {
            // The pending post must be removed as well as the runnable aborted, otherwise a queued
            // check could still fire.
            mHandler.removeCallbacks(mCheckFaresReceiveTimeRunnable);
            mCheckFaresReceiveTimeRunnable.abort();
            mCheckFaresReceiveTimeRunnable = null;
        }
    }

    private class CheckFaresReceiveTimeRunnable extends AbortableRunnable {

        @Override
        protected void execute() {
            // For a receive time of 10,000, a timeout of 15,000 and a first check at 20,000, the
            // age is 10,000 and the check reposts. At 25,000 the age of 15,000 is not strictly
            // greater, so it reposts again. At 30,000 the age is 20,000 and the dialog shows.
            if ((CommonUtils.getCurrentTimeMillisForDuration() - Preferences.INSTANCE.faresReceiveTime.get())
                    > getTimeout()) {
                AlertDialogFragment.show(CheckObsoleteResultsActivity.this, DIALOG_FARES_RESULTS_OBSOLETE,
                        0, 0, R.string.fares_error_obsolete_results,
                        R.string.fares_error_obsolete_results_retry, R.string.common_cancel, 0, false);
                // Clearing the time stops the dialog from appearing again on later resumes.
                Preferences.INSTANCE.faresReceiveTime.set(null);
            } else {
                // Reposts the same instance, so abortCheckFaresReceiveTimeRunnable can remove it
                // by reference.
                mHandler.postDelayed(this, 5000);
            }
        }
    }
}
