/*
 * Represents one occupied seat in the passenger strip, with its type, slot, bitmap and an alpha
 * value that a 0-to-255 animator drives for the fade-in. Passengers form a chain through the
 * next-to-animate reference: when one fade ends, its listener starts the next passenger with zero
 * duration, so several added passengers appear in sequence. The owning PassengersViewStaff
 * supplies the bitmap, is invalidated on each alpha step, and is asked for neighbours when a
 * passenger is removed.
 */
package travel.ozon.mobile.view.start.passengers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

class Passenger {
    static final int PASSENGER_FADE_DURATION = 200;

    private final PassengersViewStaff.PassengerType mPassengerType;
    private final int mPos;
    private int mAlpha;
    private Passenger mNextPassengerToAnimate;
    private final PassengersViewStaff mPassengersViewStaff;
    private final Bitmap mBitmap;
    private final ValueAnimatorWithData mAnimator;

    Passenger(PassengersViewStaff.PassengerType passengerType, int pos, boolean alphaIn, PassengersViewStaff passengersViewStaff) {
        mPassengerType = passengerType;
        mPos = pos;
        // A passenger built with alphaIn is fully visible at once; otherwise it stays invisible
        // until animate runs.
        mAlpha = alphaIn ? 255 : 0;

        mPassengersViewStaff = passengersViewStaff;
        mBitmap = passengersViewStaff.getPassengerBitmap(mPassengerType);

        // Animators
        mAnimator = ValueAnimatorWithData.ofInt(PASSENGER_FADE_DURATION, new UpdateAlphaListener(), 0, 255);
    }

    void setNextPassengerToAnimate(Passenger nextPassengerToAnimate) {
        mNextPassengerToAnimate = nextPassengerToAnimate;
    }

    Passenger getNextPassengerToAnimate() {
        return mNextPassengerToAnimate;
    }

    int getAlpha() {
        return mAlpha;
    }

    void animate(boolean slow) {
        // Fast mode uses zero duration, so the alpha jumps straight to 255; this is how chained
        // passengers are started.
        mAnimator.setDuration(slow ? PASSENGER_FADE_DURATION : 0);
        mAnimator.start();
    }

    boolean isAnimationStarted() {
        return mAnimator.isStarted();
    }

    void stopAnimators() {
        mAnimator.cancel();
    }

    void prepareToRemove() {
        Passenger passengerBefore = mPassengersViewStaff.getPassenger(mPos - 1);
        if (passengerBefore != null) {
            // Relinks the chain so the previous passenger's animation continues to the one after
            // this, using the slot given at construction.
            passengerBefore.setNextPassengerToAnimate(mPassengersViewStaff.getPassenger(mPos + 1));
        }

        if (mAnimator.isStarted()) {
            mAnimator.cancel();
        }
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    PassengersViewStaff.PassengerType getType() { return mPassengerType; }

    void draw(Canvas canvas, int x, int y, Paint paint) {
        // The paint is shared with other draws, so its alpha is restored to opaque afterwards.
        paint.setAlpha(mAlpha);
        canvas.drawBitmap(mBitmap, x, y, paint);
        paint.setAlpha(255);
    }

    private class UpdateAlphaListener extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mAlpha = (Integer) valueAnimator.getAnimatedValue();
            mPassengersViewStaff.invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (mNextPassengerToAnimate != null) {
                mNextPassengerToAnimate.animate(false);
            }
        }
    }
}
