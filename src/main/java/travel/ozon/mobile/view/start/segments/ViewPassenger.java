/*
 * Compound view that inflates the view_passenger layout and shows one of four images, infant,
 * child, adult or an arrow, chosen by an age code. It tints the three person icons according to a
 * state code. Age and state come from the constructor arguments or from XML attributes read before
 * init(), which inflates the layout and then applies both. The state ints used by setState are the
 * ordinals 0 to 2 of State. The default state, 3, matches no case, so the icons are left untinted.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import travel.ozon.mobile.R;

public class ViewPassenger extends RelativeLayout {

    /**
     * The ordinals 0, 1 and 2 are the values setState switches on: normal, disabled and white
     * tint.
     */
    public enum State { Normal, Disabled, Selected }

    /**
     * Age codes that select the image shown by setType. Code 3 shows the arrow instead of a
     * person.
     */
    public static final int AGE_MEANS_INFANT = 0;
    public static final int AGE_MEANS_CHILD = 1;
    public static final int AGE_MEANS_ADULT = 2;
    public static final int NO_AGE_MEANS_USE_AS_ARROW = 3;

    private RelativeLayout contentView;
    private ImageView arrow;
    private ImageView child;
    private ImageView adult;
    private ImageView infant;
    private ImageView currentImg;
    private Context mContext;
    private int age = AGE_MEANS_INFANT;

    private int state = NO_AGE_MEANS_USE_AS_ARROW;

    public ViewPassenger(Context context) {
        super(context);
        init(context);
    }

    public ViewPassenger(Context context, int age, State state) {
        super(context);
        this.age = age;
        this.state = state.ordinal();
        init(context);
    }


    public ViewPassenger(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(context, attrs);

        init(context);
    }

    public ViewPassenger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttrs(context, attrs);
        init(context);
    }

    /**
     * Reads the styleable entries at index 0 as the state and index 1 as the age, both defaulting
     * to 0. The finally block recycles the TypedArray even if a read throws. It must run before
     * init() so that init() applies the XML values.
     */
    public void setAttrs(Context context, AttributeSet attrs){
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewPassenger, 0, 0);
        try {
            state = a.getInt(0, AGE_MEANS_INFANT);
            age = a.getInteger(1, AGE_MEANS_INFANT);
        } finally {
            a.recycle();
        }
    }



    /**
     * Shows the image for the new age and then tints the icons with the state's ordinal.
     */
    public void setAgeAndState(int age, State state){
        this.age = age;
        setType(age);
        setState(state.ordinal());
    }

    public int getAge() {
        return age;
    }



    /**
     * Inflating with attachToRoot true returns this view itself, so the cast to RelativeLayout
     * holds. The four image fields must be found before setType and setState use them.
     */
    private void init(Context context){
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (RelativeLayout) inflater.inflate(R.layout.view_passenger, this, true);
        arrow = (ImageView) contentView.findViewById(R.id.arrow);
        child = (ImageView) contentView.findViewById(R.id.child);
        adult = (ImageView) contentView.findViewById(R.id.adult);
        infant = (ImageView) contentView.findViewById(R.id.infant);

        setType(age);
        setState(state);
    }
    private void setType(int age){
        // Hides all images and shows the one for the age. An age with no case leaves visibility
        // and currentImg unchanged.
        switch (age){
            case AGE_MEANS_INFANT:
                hideAllImgs();
                infant.setVisibility(VISIBLE);
                currentImg = infant;
                break;
            case AGE_MEANS_CHILD:
                hideAllImgs();
                child.setVisibility(VISIBLE);
                currentImg = child;
                break;
            case AGE_MEANS_ADULT:
                hideAllImgs();
                adult.setVisibility(VISIBLE);
                currentImg = adult;
                break;
            case NO_AGE_MEANS_USE_AS_ARROW:
                hideAllImgs();
                arrow.setVisibility(VISIBLE);
                currentImg = arrow;
                break;
        }
        invalidate();
    }
    /**
     * Sets the three drawables again on every call, then applies a SRC_ATOP tint, which recolours
     * the drawn pixels and keeps their transparency. The arrow is never tinted, and a state other
     * than 0 to 2 leaves the icons untinted.
     */
    public void setState(int state){
        this.state = state;
        Drawable dInfant = ContextCompat.getDrawable(mContext, R.drawable.infant_vector);
        Drawable dChild = ContextCompat.getDrawable(mContext, R.drawable.child_vector);
        Drawable dAdult = ContextCompat.getDrawable(mContext, R.drawable.adult_vector);
        infant.setImageDrawable(dInfant);
        child.setImageDrawable(dChild);
        adult.setImageDrawable(dAdult);
        switch (this.state){
            case 0:

                infant.setColorFilter(ContextCompat.getColor(mContext,R.color.v11_color_normal_button), PorterDuff.Mode.SRC_ATOP);
                child.setColorFilter(ContextCompat.getColor(mContext, R.color.v11_color_normal_button), PorterDuff.Mode.SRC_ATOP);
                adult.setColorFilter(ContextCompat.getColor(mContext, R.color.v11_color_normal_button), PorterDuff.Mode.SRC_ATOP);

                break;
            case 1:

                infant.setColorFilter(ContextCompat.getColor(mContext , R.color.v11_color_disabled_button), PorterDuff.Mode.SRC_ATOP);
                child.setColorFilter(ContextCompat.getColor(mContext , R.color.v11_color_disabled_button), PorterDuff.Mode.SRC_ATOP);
                adult.setColorFilter(ContextCompat.getColor(mContext , R.color.v11_color_disabled_button), PorterDuff.Mode.SRC_ATOP);

                break;
            case 2:
                infant.setColorFilter(ContextCompat.getColor(mContext, R.color.white), PorterDuff.Mode.SRC_ATOP);
                child.setColorFilter(ContextCompat.getColor(mContext , R.color.white), PorterDuff.Mode.SRC_ATOP);
                adult.setColorFilter(ContextCompat.getColor(mContext , R.color.white), PorterDuff.Mode.SRC_ATOP);
                break;
        }

    }
    /**
     * INVISIBLE keeps each image's layout space, so switching images does not change the view's
     * size.
     */
    public void hideAllImgs(){
        arrow.setVisibility(INVISIBLE);
        child.setVisibility(INVISIBLE);
        adult.setVisibility(INVISIBLE);
        infant.setVisibility(INVISIBLE);
    }
}
