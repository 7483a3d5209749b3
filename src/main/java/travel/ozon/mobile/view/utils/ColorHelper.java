/*
 * Maps a segment index to a display color: positions 0 to 3 each get their own color resource.
 */
package travel.ozon.mobile.view.utils;

import android.content.res.Resources;

import travel.ozon.mobile.R;

public class ColorHelper {
    public static int getSegmentColorByPosition(Resources resources, int position) {
        int colorResId;
        switch (position) {
            case 0:
                colorResId = R.color.segment1;
                break;
            case 1:
                colorResId = R.color.segment2;
                break;
            case 2:
                colorResId = R.color.segment3;
                break;
            case 3:
                colorResId = R.color.segment4;
                break;
            // Every other index, negative ones included, falls back to the same gray.
            default:
                colorResId = R.color.gray5;
        }

        return resources.getColor(colorResId);
    }
}
