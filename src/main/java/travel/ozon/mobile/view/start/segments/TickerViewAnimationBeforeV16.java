/*
 * Scrolls on devices older than API 16 using a Runnable on the main thread. The Runnable reposts
 * itself every 16 ms while the animation is allowed to run. Each run measures the milliseconds
 * since the previous run with CommonUtils.getCurrentTimeMillisForDuration and turns them into a
 * leftward pixel shift.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;

import travel.ozon.mobile.utils.CommonUtils;

public class TickerViewAnimationBeforeV16 extends TickerViewAnimation
{
    public TickerViewAnimationBeforeV16(Context context, Listener listener) {
        super(context, listener);
    }

    private final Runnable mFrameCallback = new Runnable() {
        public void run() {
            if (isWorkInCallbackAllowed()) {
                final long currentTimeMillis = CommonUtils.getCurrentTimeMillisForDuration();

                if(getLastTimeMillis() == -1)
                    setLastTimeMillis(currentTimeMillis);

                final long deltaTimeMillis = currentTimeMillis - getLastTimeMillis();

                setLastTimeMillis(currentTimeMillis);

                // Negative so the text moves left. For example, 16 ms at 180 px/s gives -2.88 px.
                final float deltaPosX = (-deltaTimeMillis / 1000f) * getSpeedPixelsPerSecond();

                changePosTextX(deltaPosX);

                // Reposts only inside the allowed check, so a pause or stop ends the loop after
                // the current run.
                CommonUtils.postOnMainThread(this, 16);
            }
        }
    };

    @Override
    protected void postCallback(boolean delayRequired) {
        if(delayRequired)
            CommonUtils.postOnMainThread(mFrameCallback, START_DELAY);
        else
            CommonUtils.postOnMainThread(mFrameCallback);
    }

    @Override
    protected void removeCallback() {
        CommonUtils.removeCallbacksOnMainThread(mFrameCallback);
    }
}
