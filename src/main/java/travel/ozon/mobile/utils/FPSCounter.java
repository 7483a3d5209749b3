/*
 * Counts frames and logs how many arrived in each window of at least one second, then starts a new
 * window.
 */
package travel.ozon.mobile.utils;

import static travel.ozon.mobile.utils.CommonUtils.logD;

public class FPSCounter {

    private long mStartTime;
    private int mFrames;

    public FPSCounter() {
        mStartTime = System.nanoTime();
        mFrames = 0;
    }

    public void logFrame() {
        mFrames++;
        final long nanoTime = System.nanoTime();
        if (nanoTime - mStartTime >= 1000000000) {
            logD("FPSCounter", Integer.toString(mFrames));
            mFrames = 0;
            mStartTime = System.nanoTime();
        }
    }

    /**
     * Returns the frames counted so far in the current window, not the last logged total; it is
     * zero right after a window closes.
     */
    public int getLastFramesCount() {
        return mFrames;
    }
}
