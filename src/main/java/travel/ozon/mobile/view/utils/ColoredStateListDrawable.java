/*
 * Wraps one drawable in a state list and tints it by multiplying its pixels with a color chosen
 * from the current view state: pressed while enabled, enabled, or disabled. All the shorter
 * constructors delegate to the four-argument one, which stores the three colors before registering
 * the drawable under three state sets. The tint itself is applied in onStateChange, not picked by
 * the state list.
 */
package travel.ozon.mobile.view.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * {@link StateListDrawable} owned drawable with states and coloring based on states.<br>
 * Maintains: pressed &amp; enabled, enabled and disabled states.
 */
@SuppressWarnings("WeakerAccess")
public class ColoredStateListDrawable extends StateListDrawable {
    /**
     * Color for {@link android.R.attr#state_pressed} and {@link android.R.attr#state_enabled} state.
     */
    private final int mColorPressed;
    /**
     * Color for {@link android.R.attr#state_enabled} state.
     */
    private final int mColorNormal;
    /**
     * Color for disabled state (no {@link android.R.attr#state_enabled}).
     */
    private final int mColorDisabled;

    /**
     * The disabled state reuses the normal color, so only pressing changes the tint.
     */
    public ColoredStateListDrawable(Drawable drawable, int colorNormal, int colorPressed) {
        this(
                drawable,
                colorNormal,
                colorPressed,
                colorNormal
        );
    }

    /**
     * mutate() keeps this drawable's state from being shared with other drawables loaded from the
     * same resource; the single color is used for every state.
     */
    public ColoredStateListDrawable(Context context, int drawableResId, int color) {
        this(
                context.getResources().getDrawable(drawableResId).mutate(),
                color,
                color,
                color
        );
    }

    public ColoredStateListDrawable(
            Context context,
            int drawableResId,
            int colorNormal,
            int colorPressed) {
        this(
                context.getResources().getDrawable(drawableResId).mutate(),
                colorNormal,
                colorPressed,
                colorNormal
        );
    }

    public ColoredStateListDrawable(
            Context context,
            int drawableResId,
            int colorNormal,
            int colorPressed,
            int colorDisabled) {
        this(
                context.getResources().getDrawable(drawableResId).mutate(),
                colorNormal,
                colorPressed,
                colorDisabled
        );
    }

    public ColoredStateListDrawable(
            Drawable drawable,
            int colorNormal,
            int colorPressed,
            int colorDisabled) {
        super();

        mColorPressed = colorPressed;
        mColorNormal = colorNormal;
        mColorDisabled = colorDisabled;

        addStates(drawable);
    }

    private void addStates(Drawable drawable) {
        // StateListDrawable picks the first state set that matches, so pressed and enabled must
        // come before enabled alone, and the empty set last matches anything, which covers
        // disabled.
        addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, drawable);
        addState(new int[]{android.R.attr.state_enabled}, drawable);
        addState(new int[]{}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        // Both flags are collected first because the order of entries in the state array is not
        // fixed.
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
        }

        // Disabled wins over pressed: a pressed but not enabled view gets mColorDisabled.
        setColorFilter(
                enabled ? (pressed ? mColorPressed : mColorNormal) : mColorDisabled,
                PorterDuff.Mode.MULTIPLY
        );

        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the hosting view keeps reporting state changes and the tint keeps up
        // with them.
        return true;
    }
}
