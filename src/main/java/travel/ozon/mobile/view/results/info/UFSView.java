/*
 * A compound view that shows a provider logo, a web-address line and an info text with a clickable
 * info icon, inflated from R.layout.ufs_view into itself. The constructors pick a background
 * drawable and a main colour, then init() looks up the child views and pushes state into them
 * through the three invalidate methods. Each public setter stores one value and re-runs only the
 * matching invalidate step. Clicking the info icon by default walks the context chain to the
 * hosting BaseActivity and shows MarginsInfoFragment in that activity's fragment container.
 */
package travel.ozon.mobile.view.results.info;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.BaseActivity;

/**
 * Unless replaced through setOnInfoClickListener, the view is its own info-icon click listener.
 */
public class UFSView extends FrameLayout implements View.OnClickListener {

    private TextView ufsTextWeb;
    private ImageView ufsLogoIcon;
    private TextView ufsInfoText;
    private ImageView ufsInfoIcon;
    /**
     * Chooses which pressed-state selector sits behind the info icon: the light-background variant
     * when true, the dark one when false.
     */
    private boolean lightBackground = false;
    private Drawable background;
    private int mainColor;
    /**
     * The context passed to the constructor, used for inflation and resource lookups.
     */
    private Context mContext;

    public UFSView(Context context) {
        super(context);
        mContext = context;
        background = getContext().getResources().getDrawable(android.R.color.transparent);
        mainColor = getContext().getResources().getColor(R.color.ufs_main_color);
        init();
    }

    public UFSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // If a styled resource cannot be found, the exception is only printed, background stays
        // null and mainColor stays 0, and init() still runs.
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UFSView, 0, 0);

            // index 0: background, index 1: main color
            background = typedArray.getDrawable(0);
            // When the attribute is absent, the colour falls back to R.color.ufs_main_color.
            mainColor = typedArray.getColor(1, context.getResources().getColor(R.color.ufs_main_color));

            typedArray.recycle();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        init();
    }

    private void init() {
        // Attaching to this makes the inflated children direct content of this FrameLayout; the
        // lookups below must follow, and the invalidate calls need those children to be non-null.
        View v = LayoutInflater.from(mContext).inflate(R.layout.ufs_view, this, true);
        ufsTextWeb = (TextView) v.findViewById(R.id.ufs_text_web);
        ufsLogoIcon = (ImageView) v.findViewById(R.id.ufs_logo_icon);
        ufsInfoText = (TextView) v.findViewById(R.id.ufs_info_text);
        ufsInfoIcon = (ImageView) v.findViewById(R.id.ufs_info_icon);
        ufsInfoIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.details_info));
        ufsLogoIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ufs_logo_lightblue));
        invalidateSelector();
        invalidateBackground();
        invalidateColors();
        setOnInfoClickListener(this);
    }

    public void setLightBackground(boolean lightBackground) {
        this.lightBackground = lightBackground;
        invalidateSelector();
    }

    public void setBackground(Drawable drawable) {
        this.background = drawable;
        invalidateBackground();
    }

    public void setMainColor(int color) {
        mainColor = color;
        invalidateColors();
    }

    public void setMainColorRes(@ColorRes int res) {
        mainColor = ContextCompat.getColor(mContext, res);
        invalidateColors();
    }

    /**
     * On JELLY_BEAN and later, super.setBackground is called because the overridden setBackground
     * would store the field and call back into this method without end.
     */
    @SuppressWarnings("deprecation")
    private void invalidateBackground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    private void invalidateColors() {
        ufsInfoText.setTextColor(mainColor);
        ufsTextWeb.setTextColor(mainColor);
        // SRC_ATOP tints the visible pixels of both icons with mainColor and keeps their
        // transparency, so the logo and info icon match the text colour.
        ufsLogoIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        ufsInfoIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void invalidateSelector() {
        ufsInfoIcon.setBackgroundResource(lightBackground ? R.drawable.railway_selector_light_bg : R.drawable.railway_selector_dark_bg);
    }

    /**
     * A null listener is ignored rather than clearing the click handler, so the previous listener
     * stays.
     */
    public void setOnInfoClickListener(OnClickListener listener) {
        if (listener != null) {
            ufsInfoIcon.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        BaseActivity activity = getActivity();
        // A container id of 0 means the activity offers no place for fragments, so nothing is
        // shown; in TrainDetailsActivity the id is that of its main FrameLayout.
        if (activity != null && activity.getContainerForFragments() != 0) {
            activity.showFragment(activity.getContainerForFragments(), true, MarginsInfoFragment.getInstance(), "MarginsInfoFragment", false, false);
        }
    }

    /**
     * Unwraps ContextWrapper layers until a BaseActivity is found; returns null if the chain ends
     * first, for example with an application context.
     */
    public BaseActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
