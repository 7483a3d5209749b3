/*
 * Shows a line and a plane icon, both tinted with the color for a segment position. The views are
 * inflated and found once in init. update recolors the line and builds a rotated, recolored copy
 * of the plane drawable for the image.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.ColorHelper;

public class PlaneFlightRightView extends RelativeLayout {

    private View mViewLine;
    private ImageView mImagePlane;

    public PlaneFlightRightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PlaneFlightRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaneFlightRightView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.plane_flight_right, this, true);
        mViewLine = findViewById(R.id.view_line);
        mImagePlane = (ImageView) findViewById(R.id.image_plane);
    }

    public void update(int segmentPos) {
        int segmentColor = ColorHelper.getSegmentColorByPosition(getResources(), segmentPos);
        mViewLine.setBackgroundColor(segmentColor);
        // Each call decodes the plane and allocates new bitmaps. The destination swaps width and
        // height. Translating down by its height and then rotating -90 degrees maps source point
        // (x, y) to (y, W - x), where W is the source width. This turns the icon a quarter turn
        // counterclockwise, so a 48x24 plane fills a 24x48 bitmap.
        Bitmap planeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane);
        Bitmap dest = Bitmap.createBitmap(planeBitmap.getHeight(), planeBitmap.getWidth(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.translate(0, dest.getHeight());
        canvas.rotate(-90);
        canvas.drawBitmap(planeBitmap, 0, 0, paint);
        CommonUtils.colorizeCanvas(canvas, segmentColor, 0, 0, canvas.getHeight(), canvas.getWidth());
        mImagePlane.setImageBitmap(dest);
    }
}
