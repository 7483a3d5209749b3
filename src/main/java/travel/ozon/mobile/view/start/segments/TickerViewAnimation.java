/*
 * Base for the frame-driven horizontal scroll. It tracks the started and paused flags and the last
 * frame time, and the frame callbacks turn elapsed milliseconds into a leftward shift at 60dp per
 * second, which is passed to the Listener. Subclasses supply only how the frame callback is posted
 * and removed. Their callbacks read shared state through the protected helpers, and stop reposting
 * once the animation is paused or stopped.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;

import travel.ozon.mobile.utils.CommonUtils;

public abstract class TickerViewAnimation {
    public interface Listener {
        void changePosTextX(float deltaPosX);
    }

    /**
     * Milliseconds to wait before the first frame whenever a start requests a delay.
     */
    protected static final long START_DELAY = 2000;

    private final Listener mListener;

    private final float mSpeedPixelsPerSecond;

    private boolean mIsAnimationStarted;
    private boolean mIsAnimationPaused;
    /**
     * -1 means no frame has run yet. The first frame then records its own time, so it moves
     * nothing instead of jumping by the start delay.
     */
    private long mLastTimeMillis;

    public TickerViewAnimation(Context context, Listener listener){
        mListener = listener;

        mSpeedPixelsPerSecond = CommonUtils.dpToPx(context, 60);
    }

    public void startAnimation() {
        startAnimation(true);
    }

    /**
     * Removes any pending callback first, so repeated starts never leave two callbacks running.
     * Resetting the time makes the next first frame start from zero movement.
     */
    private void startAnimation(boolean delayRequired) {
        removeCallback();

        mIsAnimationStarted = true;
        mIsAnimationPaused = false;

        mLastTimeMillis = -1;

        postCallback(delayRequired);
    }

    public void resumeAnimation() {
        // After a pause the scroll continues at once. When it was not paused, the start delay is
        // waited again.
        startAnimation(!mIsAnimationPaused);
    }

    public void pauseAnimation(){
        // The started flag stays set, so TickerView.update() treats the scroll as running and
        // adjusts its position instead of restarting it.
        mIsAnimationPaused = true;

        removeCallback();
    }

    public void stopAnimation(){
        mIsAnimationStarted = false;
        mIsAnimationPaused = false;

        removeCallback();
    }

    public boolean isAnimationStarted(){
        return mIsAnimationStarted;
    }

    public boolean isAnimationPaused(){
        return mIsAnimationPaused;
    }

    protected abstract void postCallback(boolean delayRequired);

    /*
            WARNING:
                Do not change methods in this group depending on the implementation !!!
                Use and change methods and fields from level above !!!
            ---------------------------------------------------------------------------------------------------------------- */
    protected boolean isWorkInCallbackAllowed() {
        // Checked by every frame callback. A pause or stop between posting and running makes the
        // callback do nothing and not post itself again.
        return isAnimationStarted() && !isAnimationPaused();
    }
    protected void setLastTimeMillis(long lastTimeMillis) {
        mLastTimeMillis = lastTimeMillis;
    }
    protected long getLastTimeMillis() {
        return mLastTimeMillis;
    }
    protected void changePosTextX(float deltaPosX) {
        mListener.changePosTextX(deltaPosX);
    }
    protected float getSpeedPixelsPerSecond() {
        return mSpeedPixelsPerSecond;
    }
    /* ---------------------------------------------------------------------------------------------------------------- */

    protected abstract void removeCallback();
}
