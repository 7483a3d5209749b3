/*
 * Drives one RangeSeekBar<Integer> through synthetic touches and checks the value pairs its change
 * listener reports. The bar is measured and laid out at 400 by 100 pixels before its range is set,
 * so thumb positions map onto the line's real pixels. Each drag is a full down, move and up
 * gesture, and the test asserts the last pair the listener wrote after every step.
 */
package travel.ozon.mobile.view.results.train_details;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeSeekBarTest {

    @Test
    public void thumbPlaceGivesRoundedValueAndMinThumbStopsAtMax() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication());
        // The listener writes each reported pair here, and the asserts compare against it; an
        // array is used because the anonymous listener can only capture an effectively final
        // holder.
        final int[] range = new int[2];
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer minValue, Integer maxValue) {
                range[0] = minValue;
                range[1] = maxValue;
            }
        });
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 100);
        bar.setRangeValues(3, 17);
        bar.resetSelectedValues();
        // resetSelectedValues must notify the listener, or the array would still be {0, 0] here.
        assertArrayEquals(new int[]{3, 17}, range);

        // The line runs from one thumb radius in to one radius from the right; its middle is x 200.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, bar.getResources().getDisplayMetrics());
        // Pressing at x equal to the radius lands on the minimum thumb at the line's left end;
        // releasing at the middle gives 3 + (17 - 3) * 0.5 = 10.
        drag(bar, radius, 200);
        assertArrayEquals(new int[]{10, 17}, range);

        // x 399 is past the line's right end, so the minimum thumb is held at the maximum and both
        // values read 17.
        drag(bar, 200, 399);
        assertArrayEquals(new int[]{17, 17}, range);
    }

    /**
     * Sends down, move and up in order with rising event times and a fixed y of 10, so the bar
     * sees one complete gesture and reports on release.
     */
    private static void drag(View v, float fromX, float toX) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }
}
