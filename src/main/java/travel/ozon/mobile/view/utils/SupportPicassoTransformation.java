/*
 * Picasso transformation that rescales a loaded bitmap to a target width while keeping its aspect
 * ratio, and recycles the source whenever a new bitmap is produced. The target is three times the
 * configured display width, or 90 dp converted to pixels when no width is set.
 */
package travel.ozon.mobile.view.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import travel.ozon.mobile.utils.CommonUtils;

public class SupportPicassoTransformation implements  Transformation {
    Context context;
    private int displayWidth = 0;

    public SupportPicassoTransformation(Context context) {
        this.context = context;
    }
    public SupportPicassoTransformation(Context context, int displayWidth) {
        this.context = context;
        this.displayWidth = displayWidth;
    }

    public void setDisplayWidth(int displayWidth){
        this.displayWidth = displayWidth;
    }
    @Override
    public Bitmap transform(Bitmap source) {
        double delimiter;
        int h = source.getHeight();
        int w = source.getWidth();
        if (this.displayWidth != 0){
            // Floating-point division, so the result is not truncated before being stored.
            delimiter = (double) w / this.displayWidth / 3;
        }
        else{
            delimiter = (double) w / CommonUtils.dpToPx(context, 90.0F);
        }

        // Height is divided by the same factor, so the ratio is kept; filtering is off, so pixels
        // are sampled without smoothing.
        Bitmap result = Bitmap.createScaledBitmap(source, (int)(w / delimiter), (int)(h / delimiter), false);
        // createScaledBitmap can hand back the source itself when the size is unchanged, and
        // recycling it then would break the returned bitmap.
        if (result != source) {
            source.recycle();
        }
        return result;
    }
    @Override
    public String key() {
        return "square()";
    }
}
