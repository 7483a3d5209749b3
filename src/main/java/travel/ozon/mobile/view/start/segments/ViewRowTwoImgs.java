/*
 * Shows a row made of a left image, a text and a right image, all inflated from a layout in init,
 * which every constructor calls first. The XML constructors then run setAttrs, which takes two
 * drawables from the ViewRowTwoImgs styleable and sets them as the image backgrounds. Code sets
 * the image contents and text through the setters. Touches on the right image are reported through
 * the RightImgClickListener interface.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.ozon.mobile.R;

public class ViewRowTwoImgs extends RelativeLayout
{
    public interface RightImgClickListener
    {
        public void onRightImgClick();
    }

    private Context context;
    private RightImgClickListener rightImgCallback;
    private RelativeLayout contentView;
    private ImageView leftImg, rightImg;
    private TextView textView;
    private Drawable resLeft, resRight;

    public ViewRowTwoImgs(Context context)
    {
        super(context);
        init(context);
    }

    public ViewRowTwoImgs(Context context, RightImgClickListener rightImgCallback)
    {
        super(context);
        init(context);
        // It is assigned after init, which is fine because the touch listener reads the field when
        // a touch arrives, not when it is registered.
        this.rightImgCallback = rightImgCallback;
    }

    public ViewRowTwoImgs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
        setAttrs(context, attrs);
    }

    public ViewRowTwoImgs(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
        setAttrs(context, attrs);
    }

    private void init(Context context)
    {
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (RelativeLayout) inflater.inflate(R.layout.view_row_two_imgs, this, true);

        leftImg = (ImageView) contentView.findViewById(R.id.left_img);
        rightImg = (ImageView) contentView.findViewById(R.id.right_img);
        rightImg = (ImageView) contentView.findViewById(R.id.right_img);
        textView = (TextView) contentView.findViewById(R.id.text_view);
        // Calls the callback once per touch, on the down event the image receives.
        // Returning false leaves the event unconsumed.
        rightImg.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rightImgCallback != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    rightImgCallback.onRightImgClick();

                return false;
            }
        });
    }

    public void setAttrs(Context context, AttributeSet attrs)
    {
        attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                "src", 0);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ViewRowTwoImgs, 0, 0);
        try
        {
            // Indices 0 and 1 are the first and second attributes in R.styleable.ViewRowTwoImgs;
            // an attribute left unset yields null, and that image keeps its background.
            resLeft = ta.getDrawable(0);
            resRight = ta.getDrawable(1);

            // setBackground exists only from Jelly Bean on, so older releases use
            // setBackgroundDrawable. Because a background is used, an image set later through
            // setLeftImg or setRightImg draws over it.
            if (resLeft != null) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                leftImg.setBackground(resLeft); else leftImg.setBackgroundDrawable(resLeft);
            if (resRight != null) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                rightImg.setBackground(resRight); else rightImg.setBackgroundDrawable(resRight);
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if reading a drawable throws.
            ta.recycle();
        }
    }

    public void setLeftImg(int res)
    {
        leftImg.setImageResource(res);
    }
    public void setRightImg(int res) { rightImg.setImageResource(res); }
    public void setText(String str)
    {
        textView.setText(str);
    }

    /**
     * Concatenation with an empty string turns the TextView's CharSequence into a String.
     */
    public String getText() { return textView != null ? ""+textView.getText() : ""; }
    /**
     * A null argument stops the callbacks; a new one takes effect on the next touch.
     */
    public void setRightImgCallback(RightImgClickListener cb) { rightImgCallback = cb; }
}
