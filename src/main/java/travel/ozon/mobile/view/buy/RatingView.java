/*
 * Post-purchase rating prompt: a star bar and, for low ratings, a feedback box, shown or hidden
 * from purchase history kept in preferences. After inflation, the owner must call init(Calendar,
 * boolean, Listener) before anything else, because updateVisibility reports through the listener
 * and uses the views found there. Star changes arrive through StarsView.Listener: ratings above 3
 * hide the bar and open the store page, lower ones raise the keyboard for a comment sent by the
 * editor action or onFinishing. The hide flag is kept in the instance-state bundle.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.preferences.BoolPreference;
import travel.ozon.mobile.model.common.preferences.IntPreference;
import travel.ozon.mobile.model.common.preferences.LongPreference;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.EditTextEx;

public class RatingView extends LinearLayout implements StarsView.Listener {

    interface Listener {
        void onVisibilityChanged(boolean isVisible);
    }

    private StarsView mViewStars;
    private View mViewTriangle;
    private View mViewEditRating;
    private EditTextEx mEditRating;

    private Calendar mStartFlightCalendar;
    private boolean mIsHideRatingRequired;
    private Listener mListener;

    /**
     * Preferences are keyed by name, and clear() rebuilds them with the same keys, so a key
     * renamed here must be renamed there too.
     */
    private final LongPreference mLastBuyResultSuccessTime = new LongPreference("lastBuyResultSuccessTime", 
            null);
    private final LongPreference mCurrentBuyResultSuccessTime = new LongPreference(
            "currentBuyResultSuccessTime", null);
    private final BoolPreference mIsRatingBarShown = new BoolPreference("isRatingBarShown", 
            false);
    private final IntPreference mRatingRate = new IntPreference("ratingRate", 
            null);
            
    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public static void clear(){
        new LongPreference("lastBuyResultSuccessTime", null).set(null);
        new LongPreference("currentBuyResultSuccessTime",null).set(null);
        new BoolPreference("isRatingBarShown", false).set(false);
        new IntPreference("ratingRate", null).set(null);
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflates buy_rating into this layout; the child views are looked up later in
        // init(Calendar, ...).
        LayoutInflater.from(getContext()).inflate(R.layout.buy_rating, this, true);
    }

    void init(Calendar startFlightCalendar, boolean isForceInit, Listener listener) {
        mStartFlightCalendar = startFlightCalendar;
        mListener = listener;

        mViewStars = (StarsView) findViewById(R.id.view_stars);
        mViewTriangle = findViewById(R.id.view_triangle);
        mViewEditRating = findViewById(R.id.view_edit_rating);

        mEditRating = (EditTextEx) mViewEditRating.findViewById(R.id.edit_rating);
        mEditRating.setListener(new EditTextEx.SimpleListener() {
            @Override
            public boolean onEditorAction(EditTextEx edit, int actionId) {
                sendFeedback();
                mIsHideRatingRequired = true;
                hideKeyboard();
                updateVisibility();
                return true;
            }
        });

        mViewStars.setListener(this);

        if (isForceInit) {
            // On a new purchase the previous purchase time moves to the "last" slot and the
            // current time becomes "current", so isShowRatingRequired compares this purchase with
            // the one before it.
            mLastBuyResultSuccessTime.set(mCurrentBuyResultSuccessTime.get());
            mCurrentBuyResultSuccessTime.set(System.currentTimeMillis());

            // init rating bar
            Integer starCount = mRatingRate.get();
            if (starCount != null) {
                // Restores the saved rating without firing onStarsChanged, so reopening does not
                // launch the store or raise the keyboard again.
                mViewStars.setStarCountWithoutNotify(starCount);
            }

            // The show decision is made only on forced init; otherwise mIsHideRatingRequired keeps
            // its previous or restored value.
            if (!isShowRatingRequired()) {
                mIsHideRatingRequired = true;
            }
        }

        updateVisibility();
    }

    private boolean isShowRatingRequired() {
        boolean result = true;
        long currentTime = System.currentTimeMillis();

        Long lastSuccessTime = mLastBuyResultSuccessTime.get();
        Integer ratingRate = mRatingRate.get();

        // Never shown within five hours of departure (18000000 ms); if the bar has never been
        // shown, it is shown.
        if (isLessThan5HoursBeforeDeparture()) {
            result = false;
        } else {
            // Once shown, the bar stays off after a rating above 3 or with no earlier purchase; it
            // returns when two purchases fall within an hour (3600000 ms) with no rating, or when
            // the earlier purchase is more than a week old (604800000 ms).
            if (mIsRatingBarShown.get()) {
                // the rating bar has been shown
                if (ratingRate != null && ratingRate > 3 || lastSuccessTime == null) {
                    // user was happy with service or this is first buy
                    result = false;
                } else {
                    if (ratingRate == null && Math.abs(currentTime - lastSuccessTime) < 3600000L) {
                        // the user has bought two tickets in a row (without rating entering)
                        result = true;
                    } else if (currentTime - lastSuccessTime > 604800000L) {
                        // the user had been bought ticket more than one week ago but didn't 
                        // give rating
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    public boolean isLessThan5HoursBeforeDeparture() {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (mStartFlightCalendar != null) {
            long startMillis = mStartFlightCalendar.getTimeInMillis();
            long timeBeforeDepartureMillis = startMillis - currentTime;
            // Only a known departure can suppress the prompt; with a null calendar the result
            // stays false, and a departure already past gives a negative gap that also counts.
            result = timeBeforeDepartureMillis < 18000000L;
        }
        return result;
    }

    void onFinishing() {
        // Unsent comments are sent when the screen finishes, but only while the comment box is
        // visible, that is, after a rating of 1 to 3.
        if (mViewEditRating.getVisibility() == VISIBLE) {
            sendFeedback();
        }
    }

    private void sendFeedback() {
        String email = App.getInstance().model.profile.getProfileEmail();
        // Queues the profile email, the current star count and the trimmed comment through the
        // background requests model.
        App.getInstance().model.backgroundRequestsModel.pushSendFeedback(email,
                mViewStars.getStarCount(), CommonUtils.getTextViewTextTrimmed(mEditRating));
    }

    private void updateVisibility() {
        boolean isVisible = !mIsHideRatingRequired;
        setVisibility(isVisible ? VISIBLE : GONE);
        // The listener is called on every update, so init must have set it before any update,
        // including one after state restoration.
        mListener.onVisibilityChanged(isVisible);

        if (isVisible) {
            // Marks the bar as shown, which moves isShowRatingRequired onto its repeat-visit rules
            // next time.
            mIsRatingBarShown.set(true);

            int visibility;
            int points = mViewStars.getStarCount();
            // The comment box appears only after the user has changed the stars to 1, 2 or 3; 4
            // stars or an unchanged bar keep it hidden.
            if (!mViewStars.isStarsChanged() || points == 0 || points > 3) {
                visibility = GONE;
            } else {
                visibility = VISIBLE;
            }

            mViewTriangle.setVisibility(visibility);
            mViewEditRating.setVisibility(visibility);
        }
    }

    @Override
    public void onStarsChanged(int starCount) {
        mRatingRate.set(starCount);
        // Visibility is refreshed before the hide flag is set, so a high rating stays on screen
        // for the 3-second delay until the posted update hides it.
        updateVisibility();

        if (starCount > 3) {
            mIsHideRatingRequired = true;
            hideKeyboard();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVisibility();
                }
            }, 3000);

            // Opens the app's own store page; a failed context cast or activity start is
            // swallowed.
            String package_name = "market://details?id=" + getContext().getPackageName();
            Uri uri = Uri.parse(package_name);
            try {
                ((BaseActivity) getContext()).startActivityOneInstance(new Intent(
                        Intent.ACTION_VIEW, uri));
            } catch (Throwable e) {
                // do nothing
            }
        } else {
            // For ratings up to 3, the keyboard is raised on the comment field.
            CommonUtils.showSoftKeyboard(mEditRating);
        }
    }

    @Override
    public void onStateRestored() {
        updateVisibility();
    }

    private void hideKeyboard() {
        CommonUtils.setSoftKeyboardVisibility(mEditRating, false);
        mEditRating.clearFocus();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());

        // Only the hide flag is saved here; stars and timestamps live in preferences.
        b.putBoolean("isHideRatingRequired", mIsHideRatingRequired);
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));

        mIsHideRatingRequired = b.getBoolean("isHideRatingRequired");
        // Reapplies visibility after restoring, which relies on the listener and views set up in
        // init.
        updateVisibility();
    }
}
