/*
 * Measures elapsed time from the moment now() creates a mark. It uses System.nanoTime, which keeps
 * increasing and ignores changes to the wall clock.
 */
package travel.ozon.mobile.utils;

public final class TimeMark {
    private static final long NANO_IN_SEC = 1000_000_000;
    private static final long NANO_IN_MILLISEC = 1000000;
    private final long mStartTime;

    private TimeMark() {
        mStartTime = getThisTimeNano();
    }

    public float elapsedSec() {
        // Each call reads the clock again; 1,500,000,000 ns elapsed gives 1.5 seconds here and
        // 1500 in elapsedMillis.
        return elapsedNano() / (float) NANO_IN_SEC;
    }

    public float elapsedMillis() {
        return elapsedNano() / (float) NANO_IN_MILLISEC;
    }

    private long elapsedNano() {
        return getThisTimeNano() - mStartTime;
    }

    private static long getThisTimeNano() {
        return System.nanoTime();
    }

    public static TimeMark now() {
        return new TimeMark();
    }
}
