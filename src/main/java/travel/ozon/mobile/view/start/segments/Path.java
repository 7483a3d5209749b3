/*
 * Adds the start and end bubbles to the point-and-curve building of PathBase.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Point;

class Path extends PathBase {
    private Bubble mStartBubble;
    private Bubble mEndBubble;

    Path(PathsManager pathsManager) {
        super(pathsManager);
    }

    Bubble getStartBubble() {
        return mStartBubble;
    }

    Bubble getEndBubble() {
        return mEndBubble;
    }

    @Override
    void clear() {
        super.clear();
        mEndBubble = null;
        mStartBubble = null;
    }

    /**
     * The bubble is assigned after super.setStart because that call runs clear(), which here also
     * nulls both bubbles.
     */
    void setStart(Point point, Bubble bubble) {
        super.setStart(point);
        mStartBubble = bubble;
    }

    void setEnd(Point point, Bubble bubble) {
        super.setEnd(point);
        mEndBubble = bubble;
    }
}
