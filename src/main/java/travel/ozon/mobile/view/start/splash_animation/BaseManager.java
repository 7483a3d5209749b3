/*
 * Gives the splash managers access to the host view's context, resources, centre point and
 * invalidation.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

public class BaseManager
{
    private final SplashAnimationView mSplashAnimationView;


    BaseManager(SplashAnimationView splashAnimationView)
    {
        mSplashAnimationView = splashAnimationView;
    }


    Context getContext()
    {
        return mSplashAnimationView.getContext();
    }


    Resources getResources()
    {
        return mSplashAnimationView.getResources();
    }


    /**
     * Shifts the point in place from centre-relative to view coordinates, so callers pass a copy
     * when the original must stay unchanged.
     */
    void translateToViewCenter(Point point)
    {
        point.offset(mSplashAnimationView.getPosViewCenter().x, mSplashAnimationView.getPosViewCenter().y);
    }


    Point getPosViewCenter()
    {
        return mSplashAnimationView.getPosViewCenter();
    }


    void redraw()
    {
        mSplashAnimationView.invalidate();
    }
}
