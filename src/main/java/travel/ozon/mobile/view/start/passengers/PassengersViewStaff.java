/*
 * Custom view that draws a row of six seat slots with the passengers in them and turns touches
 * into edits of the passenger list. A tap on an occupied slot cycles that passenger's type or
 * removes it, a tap on an empty slot fills every slot up to it, and a horizontal drag adds
 * passengers up to the slot under the finger or removes those beyond it. Each edit replaces
 * Passenger objects in mPassengers, moves removed ones into mRemovedPassengers to fade out, and
 * reports a new type list to the owning PassengersView, which must be set through
 * setPassengersView before any touch. Drawing layers seats, fading removed passengers and current
 * passengers in that order.
 */
package travel.ozon.mobile.view.start.passengers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseView;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.TouchUtils;

public class PassengersViewStaff extends BaseView {
    enum PassengerType {Adult, Child, AdultAndInfant};

    private GestureDetector mGestureDetector;
    /**
     * When false, touch events are consumed without effect.
     */
    private boolean mToucheable = true;

    // Sizes
    private int mWidth;
    private int mHeight;
    /**
     * Width of one slot in pixels; the view is six slots wide.
     */
    private int mItemWidth;
    /**
     * Offsets that centre a bitmap within a slot, computed from the adult bitmap's size and reused
     * for every bitmap, the seat included.
     */
    private int mBitmapDx;
    private int mBitmapDy;

    // Passengers
    private final List<Passenger> mPassengers = new ArrayList<Passenger>(PassengersView.MAX_PASSENGER_COUNT);
    /**
     * Passengers that have left the list but are still fading out; each removes itself when its
     * animation ends.
     */
    private final List<RemovedPassenger> mRemovedPassengers = new ArrayList<RemovedPassenger>(PassengersView.MAX_PASSENGER_COUNT);

    // Gesture
    private static class GestureItem {
        /**
         * True only for the slot under the pointer during a gesture, so repeated scroll events
         * within one slot do nothing.
         */
        boolean touchedNow;
    }
    private GestureItem mGesture[] = new GestureItem[PassengersView.MAX_PASSENGER_COUNT];
    /**
     * Pointer that started the current gesture; -1 when none is tracked.
     */
    private int mPointerId = -1;
    /**
     * Slot of the previous touch event, compared with the current one to tell drag direction; -1
     * outside a gesture.
     */
    private int mPrevTouchPos = -1;

    // Bitmap
    private Paint mPaintBitmap;
    private Bitmap mAdultBitmap;
    private Bitmap mChildBitmap;
    private Bitmap mAdultAndInfantBitmap;
    private Bitmap mSeatBitmap;

    // PassengersView
    private PassengersView mPassengersView;

    public PassengersViewStaff(Context context) {
        super(context);
        init();
    }

    public PassengersViewStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassengersViewStaff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Slots are 40 dp on small phones and 46 dp otherwise; at density 2, 46 dp gives 92 px per
        // slot and 552 px for the row.
        mItemWidth = CommonUtils.dpToPx(getContext(), Environment.getScreenType(getContext()) == Environment.ScreenType.SmallPhone ? 40 : 46);
        mWidth = mItemWidth * PassengersView.MAX_PASSENGER_COUNT;
        mHeight = getResources().getDimensionPixelSize(R.dimen.passengers_clickable_item_height);

        super.init(mWidth, mHeight);

        // Bitmap
        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);

        Resources resources = getResources();

        mAdultBitmap = BitmapFactory.decodeResource(resources, R.drawable.passengers_adult);
        mChildBitmap = BitmapFactory.decodeResource(resources, R.drawable.passengers_child);
        mAdultAndInfantBitmap = BitmapFactory.decodeResource(resources, R.drawable.passengers_adult_with_infant);
        mSeatBitmap = BitmapFactory.decodeResource(resources, R.drawable.passengers_seat);

        // Example: a 92 px slot and a 60 px wide bitmap give dx 16.
        mBitmapDx = (mItemWidth - mAdultBitmap.getWidth()) / 2;
        mBitmapDy = (mHeight - mAdultBitmap.getHeight()) / 2;

        // Gesture
        for (int i = 0; i < PassengersView.MAX_PASSENGER_COUNT; i++) {
            mGesture[i] = new GestureItem();
        }
    }

    void setPassengersView(PassengersView passengersView) {
        mPassengersView = passengersView;
    }

    private void clearGesture() {
        for (int i = 0; i < PassengersView.MAX_PASSENGER_COUNT; i++) {
            mGesture[i].touchedNow = false;
        }
    }

    private void updateGestureTouchedNow(int itemPos) {
        for (int i = 0; i < PassengersView.MAX_PASSENGER_COUNT; i++) {
            mGesture[i].touchedNow = (i == itemPos);
        }
    }

    void setToucheable(boolean toucheable) {
        mToucheable = toucheable;
        // Disabling drops any gesture in progress so stale pointer and slot state does not carry
        // into the next touch.
        if (!toucheable) endTouchEvent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mToucheable) return true;

        int action = TouchUtils.getAction(event);
        // The detector performs the edits through GestureListener; this method only ends the
        // gesture when the tracked pointer lifts or the gesture is cancelled.
        mGestureDetector.onTouchEvent(event);
        if (mPointerId == TouchUtils.getPointerId(event)) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                endTouchEvent();
            }
        }

        return true;
    }

    private void endTouchEvent() {
        mPrevTouchPos = -1;
        clearGesture();
        mPointerId = -1;
    }

    private int getItemPos(int posX) {
        // Example with 92 px slots: x 250 gives slot 2, x 700 gives 7 and is clamped to 5, so a
        // drag past either edge maps to the end slot.
        int pos = posX / mItemWidth;
        if (pos < 0) pos = 0;
        else if (pos > PassengersView.MAX_PASSENGER_COUNT - 1) pos = PassengersView.MAX_PASSENGER_COUNT - 1;

        return pos;
    }

    // Passengers
    void setPassengers(List<PassengerType> newPassengers) {
        // The old passengers are stopped and dropped without fading out.
        for (Passenger passenger : mPassengers) {
            passenger.stopAnimators();
        }
        mPassengers.clear();

        for (int i = 0; i < newPassengers.size(); i++) {
            // Appending at a position equal to the size never calls removePassenger, so rebuilding
            // does not notify PassengersView and cannot loop back into it; every passenger is
            // added fully visible.
            setPassenger(newPassengers.get(i), mPassengers.size(), true, false);
        }

        invalidate();
    }

    private void touchMove(int pos) {
        // Acts only when the pointer enters a slot not already marked. Moving right adds
        // passengers only beyond the last occupied slot; moving left removes every passenger after
        // the new slot, so with 5 passengers a move into slot 1 keeps slots 0 and 1.
        if (!mGesture[pos].touchedNow) {
            if (pos > mPrevTouchPos) {
                if (pos > mPassengers.size() - 1) {
                    addPassengers(pos);
                }
            } else {
                removePassengersAfterPos(pos);
            }
        }
    }

    private void removePassengersAfterPos(int pos) {
        for (int i = mPassengers.size() - 1; i > pos; i--) {
            removePassenger(i);
        }
    }

    private void itemClicked(int pos) {
        // Example with three passengers: tapping slot 1 cycles its type, tapping slot 4 adds
        // passengers at slots 3 and 4.
        if (pos < mPassengers.size()) {
            changePassenger(pos);
        } else {
            addPassengers(pos);
        }
    }

    private void changePassenger(int pos) {
        Passenger passenger = mPassengers.get(pos);

        PassengerType nextPassengerType = getNextPassengerType(passenger.getType(), pos);
        // A null next type means the last passenger is removed instead of changed.
        if (nextPassengerType == null) {
            removePassenger(pos);
        } else {
            // Replacing goes through setPassenger, which fades the old passenger out while the new
            // one fades in at the same slot.
            setPassenger(getNextPassengerType(passenger.getType(), pos), pos, false, true);
        }

        notifyPassengersViewAfterPassengersChanged();
    }

    private void addPassengers(int endPos) {
        // Example: with 2 passengers and endPos 4, three are added at slots 2, 3 and 4; callers
        // pass endPos beyond the last index, so addCount is at least 1.
        int addCount = endPos - mPassengers.size() + 1;
        for (int i = 0; i < addCount; i++) {
            // Each new passenger starts invisible and is linked from the one before it, so the
            // fades run as a chain; this needs at least one passenger already present.
            Passenger passenger = addPassenger(false, false);
            mPassengers.get(mPassengers.size() - 2).setNextPassengerToAnimate(passenger);
        }

        Passenger firstAddedPassenger = mPassengers.get(mPassengers.size() - addCount);
        // If a running chain will reach the first new passenger it is left for the chain to start;
        // otherwise it starts here, slowly for a single passenger and instantly when several are
        // added.
        if (!isPassengerOnAnimationLine(firstAddedPassenger)) {
            firstAddedPassenger.animate(addCount == 1);
        }

        notifyPassengersViewAfterPassengersChanged();
    }

    private boolean isPassengerOnAnimationLine(Passenger passenger) {
        // Takes the lowest-index passenger whose animator is started and follows the
        // next-to-animate links from it; true once the given passenger is reached.
        Passenger passengerFromAnimationStarted = null;
        for (int i = 0; i < mPassengers.size(); i++) {
            if (mPassengers.get(i).isAnimationStarted()) {
                passengerFromAnimationStarted = mPassengers.get(i);
                break;
            }
        }

        if (passengerFromAnimationStarted == null) {
            return false;
        } else if (passengerFromAnimationStarted == passenger) {
            return true;
        }

        passengerFromAnimationStarted = passengerFromAnimationStarted.getNextPassengerToAnimate();
        while (true) {
            if (passengerFromAnimationStarted == null) {
                return false;
            } else if (passengerFromAnimationStarted == passenger) {
                return true;
            }

            passengerFromAnimationStarted = passengerFromAnimationStarted.getNextPassengerToAnimate();
        }
    }

    private Passenger addPassenger(boolean alphaIn, boolean animate) {
        return setPassenger(PassengerType.Adult, mPassengers.size(), alphaIn, animate);
    }

    private Passenger setPassenger(PassengerType passengerType, int pos, boolean alphaIn, boolean animate) {
        // The new passenger is built first; when the slot is occupied, the old one is faded out
        // through removePassenger before the insert.
        Passenger passenger = new Passenger(passengerType, pos, alphaIn, this);

        if (pos < mPassengers.size()) {
            removePassenger(pos);
        }
        mPassengers.add(pos, passenger);

        if (animate) {
            passenger.animate(true);
        }

        return passenger;
    }

    private void removePassenger(int pos) {
        Passenger passenger = mPassengers.get(pos);
        // Relinking happens while this passenger is still in the list, because prepareToRemove
        // looks up its neighbours by slot.
        passenger.prepareToRemove();
        // The fade-out starts from the passenger's current alpha, so a half-faded-in passenger
        // fades out from where it is.
        RemovedPassenger removedPassenger = new RemovedPassenger(passenger, pos, this);
        mRemovedPassengers.add(removedPassenger);
        removedPassenger.animate();

        mPassengers.remove(pos);
        notifyPassengersViewAfterPassengersChanged();
    }

    void onRemovedPassengerAnimationEnded(RemovedPassenger removedPassenger) {
        // Called when a fade-out ends; until then the removed passenger keeps being drawn.
        mRemovedPassengers.remove(removedPassenger);
    }

    void getPassengerPos(int pos, Point posOut) {
        // Example: slot 2 with 92 px slots and dx 16 gives x 200.
        posOut.x = mItemWidth * pos + mBitmapDx;
        posOut.y = mBitmapDy;
    }

    Bitmap getPassengerBitmap(PassengerType passengerType) {
        Bitmap bitmap;
        switch (passengerType) {
            case Adult:
                bitmap = mAdultBitmap;
                break;
            case Child:
                bitmap = mChildBitmap;
                break;
            case AdultAndInfant:
                bitmap = mAdultAndInfantBitmap;
                break;
            default:
                bitmap = null;
                break;
        }

        return bitmap;
    }

    /**
     * In slot 0, Adult and AdultAndInfant alternate, so the first passenger is never removed by
     * tapping. Elsewhere Adult becomes Child, Child becomes AdultAndInfant, and AdultAndInfant
     * becomes Adult again unless it is the last passenger, where null signals removal.
     */
    private PassengerType getNextPassengerType(PassengerType passengerType, int pos) {
        PassengerType nextPassengerType = null;

        switch (passengerType) {
            case Adult:
                nextPassengerType = (pos == 0) ? PassengerType.AdultAndInfant : PassengerType.Child;
                break;
            case Child:
                nextPassengerType = PassengerType.AdultAndInfant;
                break;
            case AdultAndInfant:
                if ((pos != 0) && (pos == mPassengers.size() - 1)) {
                    nextPassengerType = null;
                } else {
                    nextPassengerType = PassengerType.Adult;
                }
                break;
        }

        return nextPassengerType;
    }

    Passenger getPassenger(int pos) {
        // Returns null for any slot outside the list, which ends a relinked chain at the last
        // passenger.
        return ((pos >= 0) && (pos <= mPassengers.size() - 1)) ? mPassengers.get(pos) : null;
    }


    private void notifyPassengersViewAfterPassengersChanged() {
        // A fresh list of types is sent, so PassengersView never holds the Passenger objects or
        // this list.
        List<PassengerType> passengers = new ArrayList<PassengerType>(mPassengers.size());
        for (Passenger passenger : mPassengers) {
            passengers.add(passenger.getType());
        }

        mPassengersView.onPassengersChanged(passengers);
    }

    // Gesture listener
    private class GestureListener extends BaseGestureDetectorListener {
        @Override
        public boolean onDown(MotionEvent event) {
            CommonUtils.logD("Passengers", "down");
            // The pointer id is kept so onTouchEvent ends the gesture only when this pointer
            // lifts.
            mPointerId = TouchUtils.getPointerId(event);
            int pos = getItemPos(TouchUtils.getPointerPosX(event));
            mPrevTouchPos = pos;
            updateGestureTouchedNow(pos);

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            CommonUtils.logD("Passengers", "scroll");
            int pos = getItemPos(TouchUtils.getPointerPosX(e2));
            // touchMove must see the previous slot before mPrevTouchPos is updated, or the drag
            // direction could not be told.
            touchMove(pos);
            mPrevTouchPos = pos;
            updateGestureTouchedNow(pos);

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            CommonUtils.logD("Passengers", "tap");
            int posX = TouchUtils.getPointerPosX(event);
            itemClicked(getItemPos(posX));

            return false;
        }
    }

    // Draw
    @Override
    public void draw(Canvas canvas) {
        int x = 0;
        for (int i = 0; i < PassengersView.MAX_PASSENGER_COUNT; i++) {
            canvas.drawBitmap(mSeatBitmap, mBitmapDx + x, mBitmapDy, mPaintBitmap);
            x += mItemWidth;
        }

        // Removed passengers are drawn below the current ones, so a replacement fading in covers
        // the old bitmap fading out in the same slot.
        for (RemovedPassenger removedPassenger : mRemovedPassengers) {
            removedPassenger.draw(canvas, mPaintBitmap);
        }

        x = 0;
        for (int i = 0; i < PassengersView.MAX_PASSENGER_COUNT; i++) {
            if (i < mPassengers.size()) {
                Passenger passenger = mPassengers.get(i);
                passenger.draw(canvas, mBitmapDx + x, mBitmapDy, mPaintBitmap);
            }
            x += mItemWidth;
        }
    }

}
