/*
 * Scrolls on API 16 and later using Choreographer frame callbacks. Each frame converts the frame
 * timestamp from nanoseconds to milliseconds, measures the time since the previous frame, and
 * passes a leftward shift to the Listener.
 */
package travel.ozon.mobile.view.start.segments;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.Choreographer;

@TargetApi(16)
public class TickerViewAnimationV16 extends TickerViewAnimation
{
    private final Choreographer mChoreographer;

    public TickerViewAnimationV16(Context context, Listener listener) {
        super(context, listener);

        mChoreographer = Choreographer.getInstance();
    }

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        public void doFrame(long frameTimeNanos) {
            if (isWorkInCallbackAllowed()) {
                // Integer division by 1,000,000 turns nanoseconds into milliseconds, e.g.
                // 16,666,667 ns becomes 16 ms.
                final long currentTimeMillis = frameTimeNanos / 1000000L;

                if(getLastTimeMillis() == -1)
                    setLastTimeMillis(currentTimeMillis);

                final long deltaTimeMillis = currentTimeMillis - getLastTimeMillis();

                setLastTimeMillis(currentTimeMillis);

                final float deltaPosX = (-deltaTimeMillis / 1000f) * getSpeedPixelsPerSecond();

                changePosTextX(deltaPosX);

                // A Choreographer callback runs once per post, so it must be posted again for
                // every next frame while scrolling is allowed.
                mChoreographer.postFrameCallback(this);
            }
        }
    };

    @Override
    protected void postCallback(boolean delayRequired) {
        if(delayRequired){
            // The delay is in milliseconds, the same START_DELAY the Runnable version uses.
            mChoreographer.postFrameCallbackDelayed(mFrameCallback, START_DELAY);
        }
        else {
            mChoreographer.postFrameCallback(mFrameCallback);
        }
    }

    @Override
    protected void removeCallback() {
        mChoreographer.removeFrameCallback(mFrameCallback);
    }
}
