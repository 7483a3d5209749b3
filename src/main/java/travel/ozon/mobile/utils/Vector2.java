/*
 * Holds float 2D vectors whose public fields are changed directly by nor, mul, add and sub. A
 * caller that must keep a value copies it first with the copy constructor. add takes an
 * android.graphics.Point, so integer screen coordinates can be added onto a float vector.
 */
package travel.ozon.mobile.utils;

import android.graphics.Point;

/**
 * Mutable 2D float vector. Every operation except len, dot and cross changes this vector in place
 * and returns it, so calls can be chained.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        this(v.x, v.y);
    }

    /**
     * Euclidean length, e.g. (3, 4) gives 5.
     */
    public float len() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public float dot(Vector2 v) {
        return x * v.x + y * v.y;
    }

    /**
     * The z component of the 3D cross product: positive when v lies counter-clockwise from this
     * vector in a y-up frame.
     */
    public float cross(Vector2 v) {
        // e.g. (1, 0) cross (0, 1) = 1, and swapping the operands gives -1.
        return x * v.y - y * v.x;
    }

    /**
     * A zero vector stays zero.
     */
    public Vector2 nor() {
        float len = len();
        if (len != 0) {
            // e.g. (3, 4), with length 5, becomes (0.6, 0.8).
            x /= len;
            y /= len;
        }
        return this;
    }

    public Vector2 mul(float s) {
        x *= s;
        y *= s;
        return this;
    }

    public Vector2 add(Point p) {
        x += p.x;
        y += p.y;
        return this;
    }

    public Vector2 sub(Vector2 v) {
        x -= v.x;
        y -= v.y;
        return this;
    }
}
