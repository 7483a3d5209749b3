/*
 * Holds the arcs of the splash animation and three stroke paints, one per arc index. Each paint is
 * coloured by its position and is 1.3 times the segment arc width.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.utils.ColorHelper;

class ArcsManager extends BaseManager
{
    private final Paint[] mArcsPaints = new Paint[3];
    private final List<Arc> mArcs = new ArrayList<>();


    ArcsManager(SplashAnimationView splashAnimationView)
    {
        super(splashAnimationView);

        for (int i = 0; i < mArcsPaints.length; i++)
        {
            mArcsPaints[i] = new Paint();
            mArcsPaints[i].setAntiAlias(true);
            mArcsPaints[i].setColor(ColorHelper.getSegmentColorByPosition(getResources(), i));
            mArcsPaints[i].setStyle(Paint.Style.STROKE);
            mArcsPaints[i].setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.segments_arc_width) * 1.3f);
        }
    }


    /**
     * arcPos must be 0 to 2, because any other index throws.
     */
    Paint getArcPaint(int arcPos)
    {
        return mArcsPaints[arcPos];
    }


    /**
     * Returns the live list, so changes made through it affect what is drawn.
     */
    List<Arc> getArcs()
    {
        return mArcs;
    }


    Arc add(Arc arc)
    {
        mArcs.add(arc);
        return arc;
    }


    void stopAnimators()
    {
        for (Arc arc : mArcs) arc.stopAnimators();
    }


    void draw(Canvas canvas)
    {
        // Arcs are drawn in insertion order, so later arcs paint over earlier ones.
        for (Arc arc : mArcs) arc.draw(canvas);
    }
}
