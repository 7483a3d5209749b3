/*
 * Builds a chain of quadratic curves from points added in order and strokes it. Index 0 is the
 * start, odd indices are control points and even ones are end points. From the second curve on,
 * each new control point is moved onto the line through the previous control point and the last
 * end point, so the curves join without a corner. Call setStart first, then addPoint for each
 * point, then setEnd.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.utils.Vector2;

abstract class PathBase extends VisualObject {
    private List<Point> mPoints;
    private android.graphics.Path mPath;
    private PathsManagerBase mPathsManagerBase;

    PathBase(PathsManagerBase pathsManagerBase) {
        mPoints = new ArrayList<Point>();
        mPath = new android.graphics.Path();
        mPathsManagerBase = pathsManagerBase;
    }

    void clear() {
        mPath.reset();
        mPoints.clear();
    }

    boolean isEmpty() {
        return mPoints.isEmpty();
    }

    void setStart(Point point) {
        clear();
        mPoints.add(point);
        mPath.moveTo(point.x, point.y);
    }

    void setEnd(Point point) {
        // The copy below is made after addPoint, which may already have moved point as a control
        // point, so the path then ends at that adjusted position.
        addPoint(point);

        // if the number of points is even then duplicate the end point to complete the last curve
        if (mPoints.size() % 2 == 0) addPoint(new Point(point));
    }

    void addPoint(Point point) {
        mPoints.add(point);

        int size = mPoints.size();

        // build curves once 3 or more points exist
        if (size > 2) {
            if (size % 2 == 0) {
                // odd point is control point (as like curve parameter)

                Point pointFirst = mPoints.get(mPoints.size() - 3);
                Point pointSecond = mPoints.get(mPoints.size() - 2);
                Point pointThird = mPoints.get(mPoints.size() - 1);

                Vector2 v1 = new Vector2(pointFirst.x - pointSecond.x, pointFirst.y - pointSecond.y);
                Vector2 v2 = new Vector2(pointThird.x - pointSecond.x, pointThird.y - pointSecond.y);

                float hypotenuse = v2.len();

                // midLineProj is the length of v2's projection onto v1's line. Example: previous
                // control (0,0), junction (10,0) and new point (20,10) give a projection of 10 and
                // a control point of (20,0) when the precision distance is at most 10.
                double angle = Math.PI - Math.acos(v1.dot(v2) / (v1.len() * v2.len()));
                float midLineProj = hypotenuse * (float) Math.cos(angle);

                Vector2 v1Nor = new Vector2(v1);
                v1Nor.nor();

                Vector2 midLineP = v1Nor.mul(-midLineProj);
                // Short projections are stretched to the precision distance, so the control point
                // does not sit almost on the junction.
                if (midLineP.len() < mPathsManagerBase.getPathPrecisionProjDistance()) {
                    midLineP.nor().mul(mPathsManagerBase.getPathPrecisionProjDistance());
                }

                float v1DotV2MidLineP = v1.dot(midLineP);
                // Flipping keeps the control point on the far side of the junction from the
                // previous control point, which continues the tangent.
                if (v1DotV2MidLineP > 0) {
                    midLineP.mul(-1);
                }

                point.x = pointSecond.x + (int) midLineP.x;
                point.y = pointSecond.y + (int) midLineP.y;

            } else {
                // even point is final point (as like curve parameter)

                Point pointControl = mPoints.get(size - 2);
                Point pointFinal = mPoints.get(size - 1);

                mPath.quadTo(pointControl.x, pointControl.y, pointFinal.x, pointFinal.y);
                mPath.moveTo(pointFinal.x, pointFinal.y);

            }
        }
    }

    /**
     * Integer mean of all points, truncated by division; an empty list makes get(0) throw.
     */
    Point getAveragePoint() {
        int avX = mPoints.get(0).x;
        int avY = mPoints.get(0).y;
        for (int i = 1; i < mPoints.size(); i++) {
            Point point = mPoints.get(i);
            avX = avX + point.x;
            avY = avY + point.y;
        }
        return new Point(avX / mPoints.size(), avY / mPoints.size());
    }

    List<Point> getPoints() {
        return mPoints;
    }

    void draw(Canvas canvas, Paint paintPath) {
        canvas.drawPath(mPath, paintPath);
    }
}
