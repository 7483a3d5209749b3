/*
 * Keeps a departed passenger on screen while it fades out: it copies the bitmap and slot at
 * removal and animates alpha from the passenger's current value to 0 over the shared fade
 * duration. PassengersViewStaff draws it each frame at the slot's position and is invalidated on
 * every step; when the fade ends, it asks the staff to drop it from the removed list.
 */
package travel.ozon.mobile.view.start.passengers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

class RemovedPassenger {
    private final Bitmap mBitmap;
    private final int mPos;
    private int mAlpha;
    private final PassengersViewStaff mPassengersViewStaff;
    private final ValueAnimatorWithData mAnimator;
    /**
     * Reused on every draw so no Point is allocated per frame.
     */
    private final Point mPosTemp = new Point();

    RemovedPassenger(Passenger passenger, int pos, PassengersViewStaff passengersViewStaff) {
        mBitmap = passenger.getBitmap();
        mPos = pos;
        mPassengersViewStaff = passengersViewStaff;

        mAnimator = ValueAnimatorWithData.ofInt(Passenger.PASSENGER_FADE_DURATION, new UpdateAlphaListener(), passenger.getAlpha(), 0);
    }

    void animate() {
        mAnimator.start();
    }

    void draw(Canvas canvas, Paint paint) {
        mPassengersViewStaff.getPassengerPos(mPos, mPosTemp);
        paint.setAlpha(mAlpha);
        canvas.drawBitmap(mBitmap, mPosTemp.x, mPosTemp.y, paint);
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
            mPassengersViewStaff.onRemovedPassengerAnimationEnded(RemovedPassenger.this);
        }
    }
}
