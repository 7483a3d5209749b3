/*
 * Holds the state shared by a touchable on-screen object: whether it is visible, whether it is
 * being removed, and the id of the pointer touching it. Animation hooks do nothing by default, and
 * the package-level constants hold common timing, alpha and scale values.
 */
package travel.ozon.mobile.view.start.segments;

public abstract class VisualObject
{
    static final int REMOVING_ALPHA = 128;
    static final long PAUSE_BEFORE_CYCLES_DURATION = 2000;
    static final long CHANGE_SCALE_DURATION = 100;
    static final long PAUSE_DURATION = 500;
    static final float SCALE_MULTIPLY = 1.2f;
    static final int TICKS_COUNT = 3;
    static final float ORIGIN_SIZE = 1.0f;

    private boolean mVisible = true;
    private boolean mRemoving = false;
    /**
     * A value of -1 means no pointer; touchDown records the id and touchUp resets it.
     */
    private int mPointerId = -1;

    VisualObject(){}

    int getPointerId(){return mPointerId;}

    void touchDown(int x, int y, int pointerId)
    {
        mPointerId = pointerId;
    }
    void touchUp()
    {
        mPointerId = -1;
    }
    boolean isAnimationStarted()
    {
        return false;
    }
    void stopAnimators()
    {

    }
    void setRemoving(boolean isRemoving)
    {
        mRemoving = isRemoving;
    }
    boolean isRemoving()
    {
        return mRemoving;
    }
    boolean isVisible()
    {
        return mVisible;
    }
    void setVisibility(boolean isVisible)
    {
        mVisible = isVisible;
    }
}
