/*
 * Builds the fixed weekday title row above the calendar grid. It is a horizontal blue strip
 * holding one inflated label per day, filled from the short weekday names resource and
 * upper-cased.
 */
package travel.ozon.mobile.view.start.calendar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import travel.ozon.mobile.R;

public class CalendarHeader extends LinearLayout {

    private Context mContext;


    public CalendarHeader(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CalendarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    private void init() {
        setParams();
        addViews();
    }


    private void setParams() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        // The minimum height is the dimension scaled by 1.25 and truncated to int; for example 40
        // px becomes 50 px.
        setMinimumHeight((int) (mContext.getResources().getDimensionPixelSize(R.dimen.calendar_header_min_height)*1.25f));
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue21));
    }

    private void addViews() {
        String[] days = mContext.getResources().getStringArray(R.array.weekdays_short);
        TextView tvDay;
        // Exactly seven labels are added in array order, so weekdays_short must have at least
        // seven entries or this throws; toUpperCase uses the default locale.
        for (int i = 0; i < 7; i++) {
            // attachToRoot is false, so the item layout's own params are kept and addView attaches
            // the label.
            tvDay = (TextView) LayoutInflater.from(mContext).inflate(R.layout.calendar_header_item, this, false);
            tvDay.setText(days[i].toUpperCase());
            addView(tvDay);
        }
    }
}
