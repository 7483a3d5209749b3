/*
 * Shows one fare as a list row: its rounded price, up to four airline logos, the largest stop
 * count with a clock icon for long stops, the segment lines, and an optional selection label.
 * update stores the fare and runs each refresh step; updatePrice and updateLines(int[]) can later
 * be called on their own. updatePrice reads the stored fare, so update must come first. The static
 * logo helpers work only on the ImageViews they are given, so other views can reuse them.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.RelativeLayoutEx;

public class FareView extends RelativeLayoutEx {

    private ImageView mImageAirline0;
    private ImageView mImageAirline1;
    private ImageView mImageAirline2;
    private ImageView mImageAirline3;

    private TextView mTextTransfers;
    private FaresLinesView mViewLines;
    private FaresSelectionView mViewSelection;
    private TextView mTextSelection;
    private TextView mTextPrice;

    private Fare mFare;

    public FareView(Context context) {
        super(context);

        init();
    }

    public FareView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * All three constructors share this inflation and view lookup.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fares_item, this, true);
        setBackgroundColor(getResources().getColor(R.color.main_bg));

        mViewSelection = (FaresSelectionView) findViewById(R.id.view_selection);
        mTextSelection = (TextView) findViewById(R.id.text_selection);
        mTextPrice = (TextView) findViewById(R.id.text_price);
        mImageAirline0 = (ImageView) findViewById(R.id.image_airline_0);
        mImageAirline1 = (ImageView) findViewById(R.id.image_airline_1);
        mImageAirline2 = (ImageView) findViewById(R.id.image_airline_2);
        mImageAirline3 = (ImageView) findViewById(R.id.image_airline_3);
        mTextTransfers = (TextView) findViewById(R.id.text_transfers);
        mViewLines = (FaresLinesView) findViewById(R.id.view_lines);
    }

    public void update(Fare fare) {
        mFare = fare;
        // Each refresh step reads mFare, so it is assigned first.
        updatePrice();
        updateImageAirlines();
        updateTransfers();
        updateLines();
    }

    /**
     * Passes the selected flight position of each segment on to the lines view.
     */
    public void updateLines(int[] selectedFlightsPos) {
        mViewLines.update(selectedFlightsPos);
    }

    public void updatePrice() {
        mTextPrice.setText(Integer.toString(mFare.getPriceRounded()));
    }

    private void updateImageAirlines() {
        setImageAirlines(mFare, mImageAirline0, mImageAirline1, mImageAirline2, mImageAirline3);
    }

    public static void setImageAirlines(Fare fare, ImageView imageAirline0, ImageView imageAirline1, ImageView imageAirline2, ImageView imageAirline3) {
        Context context = imageAirline0.getContext();
        List<String> codes = fare.getAirlineCodes();

        int largeSizePx = CommonUtils.dpToPx(context, 44);
        int smallSizePx = CommonUtils.dpToPx(context, 20);

        // The code list must not be empty; the first logo is always set. Codes past the fourth are
        // not shown.
        setImageAirline(codes.get(0), imageAirline0);
        if(codes.size() > 1) {
            setImageAirline(codes.get(1), imageAirline1);
        }
        if(codes.size() > 2) {
            setImageAirline(codes.get(2), imageAirline2);
        }
        if(codes.size() > 3) {
            setImageAirline(codes.get(3), imageAirline3);
        }

        ((ViewGroup.MarginLayoutParams) imageAirline2.getLayoutParams()).leftMargin = codes.size() == 3 ? CommonUtils.dpToPx(context, 12) : 0;

        // The margin set just above is 12dp only when there are exactly three codes, and reset to
        // 0 otherwise. A lone airline gets a 44dp logo; otherwise every logo is 20dp.
        int sizePx = codes.size() == 1 ? largeSizePx : smallSizePx;
        imageAirline0.getLayoutParams().height = sizePx;
        imageAirline0.getLayoutParams().width = sizePx;
        // Sizes and visibility are reassigned for all four views on every call, so settings from
        // an earlier fare are overwritten.
        sizePx = smallSizePx;
        imageAirline1.getLayoutParams().height = sizePx;
        imageAirline1.getLayoutParams().width = sizePx;
        imageAirline2.getLayoutParams().height = sizePx;
        imageAirline2.getLayoutParams().width = sizePx;
        imageAirline3.getLayoutParams().height = sizePx;
        imageAirline3.getLayoutParams().width = sizePx;

        imageAirline0.setVisibility(View.VISIBLE);
        // Unused slots are hidden, but their images are not cleared.
        imageAirline1.setVisibility(codes.size() > 1 ? View.VISIBLE : View.GONE);
        imageAirline2.setVisibility(codes.size() > 2 ? View.VISIBLE : View.GONE);
        imageAirline3.setVisibility(codes.size() > 3 ? View.VISIBLE :View.GONE);
    }

    public static void setImageAirline(String code, ImageView imageView) {
        // The drawable is found by the name "airline_" plus the lowercased code. getIdentifier
        // returns 0 when no such resource exists, and the logo is then left blank. code must be
        // non-null.
        int resId = imageView.getResources().getIdentifier("airline_" + code.toLowerCase(), "drawable", imageView.getContext().getPackageName());
        imageView.setImageDrawable(resId == 0 ? null : imageView.getResources().getDrawable(resId));
    }

    private void updateTransfers() {
        // The direct-flight word uses the smaller fixed text size, and a stop count uses the
        // medium one.
        mTextTransfers.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                mFare.getMaxStopCount() == 0 ?
                        R.dimen.text_size_small_fixed :
                        R.dimen.text_size_medium_fixed));

        if(mFare.getMaxStopCount() == 0) {
            mTextTransfers.setText(R.string.fares_transfer_direct);
        } else {
            mTextTransfers.setText(String.valueOf(mFare.getMaxStopCount()));
        }

        // The clock icon appears only when the shortest stop is over 240 minutes; exactly 240
        // shows none.
        boolean showTime = mFare.getMinStopDurationMinutes() > 240;

        Drawable imageTime = null;
        if(showTime) {
            // mutate keeps the colour filter from reaching other users of the same drawable.
            imageTime = getResources().getDrawable(R.drawable.fares_time).mutate();
            imageTime.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.text_dark_bg_light_gray), PorterDuff.Mode.MULTIPLY));
        }

        mTextTransfers.setCompoundDrawablesWithIntrinsicBounds(null, null,
                imageTime, null);
        // The 18dp right padding makes room for the icon and is removed when the icon is absent.
        mTextTransfers.setPadding(0, 0, showTime ? CommonUtils.dpToPx(getContext(), 18) : 0, 0);
    }

    private void updateLines() {
        mViewLines.update(mFare);
    }

    public void updateSelection(String selection) {
        // A null selection hides both the selection view and its text; the text's visibility
        // always follows the view.
        mViewSelection.setVisibility(selection == null ? View.GONE : View.VISIBLE);
        mTextSelection.setVisibility(mViewSelection.getVisibility());
        // Only the top padding changes: 10dp while the selection is shown, 0 otherwise.
        mTextPrice.setPadding(mTextPrice.getPaddingLeft(), CommonUtils.dpToPx(getContext(), mViewSelection.getVisibility() == View.VISIBLE ? 10 : 0),
                mTextPrice.getPaddingRight(), mTextPrice.getPaddingBottom());

        if(mViewSelection.getVisibility() == View.VISIBLE) {
            mTextSelection.setText(selection);
        }
    }
}
