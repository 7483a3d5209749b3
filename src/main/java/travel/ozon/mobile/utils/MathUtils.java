/*
 * Small float and double helpers for squares, squared distance and the angle between two Vector2
 * values.
 */
package travel.ozon.mobile.utils;

public class MathUtils {

    public static float sqr(float v){
        return v*v;
    }

    public static double sqr(double v){
        return v*v;
    }

    /**
     * Skips the square root, so (0,0) to (3,4) gives 25; compare it against a squared radius.
     */
    public static  float distanceSquared(float pos0X, float pos0Y, float pos1X, float pos1Y) {
        return (pos0X - pos1X) * (pos0X - pos1X) + (pos0Y - pos1Y) * (pos0Y - pos1Y);
    }

    public static float getAngleInRads(Vector2 v0, Vector2 v1){
        // acos keeps the result between 0 and π. A zero-length vector makes the quotient 0/0, so
        // the result is NaN.
        return (float)Math.acos(v0.dot(v1)/(v0.len()*v1.len()));
    }

    public static float getAngleInDeg(Vector2 v0, Vector2 v1){
        return (float)Math.toDegrees(getAngleInRads(v0,v1));
    }
 }
