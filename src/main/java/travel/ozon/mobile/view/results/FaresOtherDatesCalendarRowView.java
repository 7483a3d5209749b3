/*
 * A horizontal row of seven day cells, each inflated from the calendar item layout and wrapped in
 * an inner holder indexed 0 to 6, all backed by the OtherDate array at the same position.
 * onPriceFilterChanged makes a cell visible when its date has any fares, and clickable only when
 * one of those fares has the price picked in the diagram; clicks go to the CalendarRowListener
 * with the holder. Selection circles are separate views created on demand per position and added
 * to the parent view given to the constructor, not to the row, so they are placed by translation
 * and removed through getParent(). Cell sizes come from that parent and are reapplied on every
 * measure pass.
 */
package travel.ozon.mobile.view.results;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.TimeValue;
import travel.ozon.mobile.utils.TimeUtils;

/**
 * Вьюха, отображающая одну строку с 7 кружками с числами - получающая данные из
 * массива FaresOtherDatesActivity.OtherDate
 */
@SuppressLint("ViewConstructor")
public class FaresOtherDatesCalendarRowView extends LinearLayout {

	interface CalendarRowListener {
		void onDateClicked(CalendarRowItemViewHolder holder);
	}

	/**
	 * Read by position 0 to 6 everywhere, starting in the constructor, so an array shorter than
	 * seven throws there.
	 */
	private final FaresOtherDatesActivity.OtherDate mOtherDates[];

	private final CalendarRowItemViewHolder mHolders[] = new CalendarRowItemViewHolder[7];
	/**
	 * Selection circle per cell; null means no circle at that position, and removal sets the slot
	 * back to null.
	 */
	private final FaresOtherDatesDateView mDateViews[] = new FaresOtherDatesDateView[7];

	private final int mTextDayColor;
	private final int mTextDayDisabledColor;

	private FaresOtherDatesCalendarRowParentView mFaresOtherDatesCalendarRowParentView;

	private final CalendarRowListener mListener;
	private final int mSegmentPos;

	/**
	 * Price of the first fare in the diagram's current column, set by onPriceFilterChanged and
	 * compared with exact double equality both there and in computeDatePositions.
	 */
	private double mCurrentPrice;

	FaresOtherDatesCalendarRowView(FaresOtherDatesCalendarRowParentView parent, FaresOtherDatesActivity.OtherDate[] otherDates, CalendarRowListener listener, int segmentPos) {
		super(parent.getContext());
		mFaresOtherDatesCalendarRowParentView = parent;
		mOtherDates = otherDates;
		mListener = listener;
		mSegmentPos = segmentPos;
		setOrientation(HORIZONTAL);

		mTextDayColor = getResources().getColor(R.color.white);
		mTextDayDisabledColor = getResources().getColor(R.color.gray5);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < 7; i++) {
			// Inflated with attachToRoot false and then added, so the layout params come from the
			// item layout and updateSize can resize them.
			View v = inflater.inflate(R.layout.calendar_item, this, false);
			addView(v);
			mHolders[i] = new CalendarRowItemViewHolder(v, i);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < 7; i++) {
			mHolders[i].updateSize();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The circles sit in another view and follow the cells only by translation, so they must
		// be moved again whenever this row's bounds change.
		if (changed) {
			for (int i = 0; i < 7; i++) {
				if (mDateViews[i] != null) {
					mDateViews[i].translateToCurrentPosition();
				}
			}
		}
	}

	FaresOtherDatesCalendarRowParentView getOtherDatesCalendarRowParentView() {
		return mFaresOtherDatesCalendarRowParentView;
	}

	int getSegmentPos() {
		return mSegmentPos;
	}

	void removeAllDateViews() {
		for (int i = 0; i < 7; i++) {
			if (mDateViews[i] != null) {
				((ViewGroup) getParent()).removeView(mDateViews[i]);
				mDateViews[i] = null;
			}
		}
	}

	Calendar getSelectedCalendar() {
		// Throws when nothing is selected, because the position is then -1.
		return mDateViews[getSelectedDateViewPos()].getCalendar();
	}

	int getSelectedDateViewPos() {
		// Returns the first selected circle, or -1 when there is no circle or none is selected.
		int p = -1;
		for (int i = 0; i < 7; i++) {
			if (mDateViews[i] != null && mDateViews[i].selected()) {
				p = i;
				break;
			}
		}
		return p;
	}

	void onPriceFilterChanged(List<TimeValue> currentTimeValuesForPrice) {
		// Only the first fare's price matters here; an empty list throws.
		mCurrentPrice = currentTimeValuesForPrice.get(0).price;

		for (int i = 0; i < 7; i++) {
			// A date with fares only at other prices stays visible but grey and unclickable; a
			// date with no fares turns INVISIBLE and still keeps its slot in the row.
			boolean exists = mOtherDates[i].timeValues.size() != 0;
			boolean enabled = false;
			if (exists) {
				for (TimeValue timeValueForDate : mOtherDates[i].timeValues) {
					if (mCurrentPrice == timeValueForDate.price) {
						enabled = true;
						break;
					}
				}
			}
			mHolders[i].update(exists, enabled);
		}
	}

	/**
	 * Данная магия нужна для расчета мест для дат диаграммы стоимости на вьюхе выбора даты,
	 * когда активна диаграмма
	 */
	Set<Integer> computeDatePositions(Calendar commonDate) {
		// Collects the enabled positions that have a fare at the current price falling on
		// commonDate, ignoring the time of day; the set keeps a position once even when several
		// fares match.
		Set<Integer> datePos = new HashSet<Integer>();
		for (int i = 0; i < 7; i++) {
			if (mHolders[i].isEnabled()) {
				for (TimeValue timeValue : mOtherDates[i].timeValues) {
					if (mCurrentPrice == timeValue.price) {
						// The first segment uses the fare's own operational day, later segments
						// use the day of its timeTable.
						Calendar timeValueDate = mSegmentPos == 0 ? timeValue.getOperationalDayCalendar() : timeValue.timeTable.getOperationalDayCalendar();
						if (TimeUtils.isDatesEqualsIgnoreTime(timeValueDate, commonDate)) {
							datePos.add(i);
						}
					}
				}
			}
		}
		return datePos;
	}

	int getEnabledHolderPos() {
		// Returns the index only if exactly one cell is enabled, otherwise -1; e.g. with cells 2
		// and 5 enabled, p becomes 2, then at 5 it is reset to -1 and the loop stops.
		int p = -1;
		for (int i = 0; i < 7; i++) {
			if (mHolders[i].isEnabled()) {
				if (p != -1) {
					p = -1;
					break;
				}
				p = i;
			}
		}
		return p;
	}

	void selectDateIfOnlyOne() {
		// Same single-match scan as getEnabledHolderPos, over existing circles, so a lone circle
		// is selected and two or more are left untouched.
		int p = -1;
		for (int i = 0; i < 7; i++) {
			if (mDateViews[i] != null) {
				if (p != -1) {
					p = -1;
					break;
				}
				p = i;
			}
		}
		if (p != -1) {
			selectDate(p);
		}
	}

	void changeDateSelection(int pos, boolean select) {
		if (select) {
			selectDate(pos);
		} else {
			unselectDate(pos);
		}
	}

	void selectDate(int pos) {
		// Creates the circle if needed, selects it and deselects every other existing circle,
		// leaving at most one selected circle in this row.
		if (mDateViews[pos] == null) {
			addDateView(pos);
		}
		mDateViews[pos].changeSelection(true);
		for (int i = 0; i < 7; i++) {
			if (i != pos && mDateViews[i] != null) {
				mDateViews[i].changeSelection(false);
			}
		}
	}

	void unselectDate(int pos) {
		// A new circle starts unselected, so only an existing one needs changeSelection(false);
		// either way a circle exists at pos afterwards.
		if (mDateViews[pos] == null) {
			addDateView(pos);
		} else {
			mDateViews[pos].changeSelection(false);
		}
	}

	void removeDate(int pos) {
		if (mDateViews[pos] != null) {
			((ViewGroup) getParent()).removeView(mDateViews[pos]);
			mDateViews[pos] = null;
		}
	}

	FaresOtherDatesDateView getDateView(int pos) {
		return mDateViews[pos];
	}

	private void addDateView(int pos) {
		// The circle keeps pos so it can find its cell through getChildAt when positioning itself.
		mDateViews[pos] = new FaresOtherDatesDateView(this, mOtherDates[pos].calendar, pos);
		// Square circle, the item height on both sides.
		mDateViews[pos].setLayoutParams(new RelativeLayout.LayoutParams(mFaresOtherDatesCalendarRowParentView.getItemHeight(), mFaresOtherDatesCalendarRowParentView.getItemHeight()));
		mFaresOtherDatesCalendarRowParentView.addView(mDateViews[pos]);
	}

	FaresOtherDatesActivity.OtherDate getOtherDate(int pos) {
		return mOtherDates[pos];
	}

	CalendarRowItemViewHolder getHolder(int pos) {
		return mHolders[pos];
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CalendarRowItemViewHolder h = (CalendarRowItemViewHolder) v.getTag();
			// Without a listener, clicks on enabled cells have no effect.
			if (mListener != null) {
				mListener.onDateClicked(h);
			}
		}
	};

	class CalendarRowItemViewHolder {
		private boolean mEnabled;

		private TextView mTextDay;
		private View mView;
		private int mPos;
		private Calendar calendar;

		/**
		 * Tags the cell view with this holder so the single shared click listener can get the
		 * holder back from the clicked view.
		 */
		private CalendarRowItemViewHolder(View v, int pos) {
			mView = v;
			mView.setTag(this);

			mTextDay = (TextView) v.findViewById(R.id.text_day);
			v.findViewById(R.id.text_month).setVisibility(GONE);

			mPos = pos;
			calendar = mOtherDates[pos].calendar;

			mTextDay.setText(String.valueOf(mOtherDates[pos].calendar.get(Calendar.DAY_OF_MONTH)));
		}

		private void updateSize() {
			int w = mFaresOtherDatesCalendarRowParentView.getItemWidth();
			int h = mFaresOtherDatesCalendarRowParentView.getItemHeight();
			int fw = mFaresOtherDatesCalendarRowParentView.getFirstItemInRowWidth();
			int lw = mFaresOtherDatesCalendarRowParentView.getLastItemInRowWidth();

			int leftPadding = 0;
			int rightPadding = 0;

			// The first and last cells take their own widths, and the extra width goes into text
			// padding on the outer side; e.g. w 40, fw 52, lw 48 gives cell 0 a left padding of 12
			// and cell 6 a right padding of 8.
			mView.getLayoutParams().width = mPos == 0 ? fw : mPos == 6 ? lw : w;
			mView.getLayoutParams().height = h;

			int firstItemPaddingDelta = fw - w;
			int lastItemPaddingDelta = lw - w;

			leftPadding += mPos == 0 ? firstItemPaddingDelta : 0;
			rightPadding += mPos == 6 ? lastItemPaddingDelta : 0;
			mTextDay.setPadding(leftPadding,
					0,
					rightPadding,
					0);
		}

		private void update(boolean exists, boolean enabled) {
			mEnabled = enabled;

			mView.setVisibility(exists ? VISIBLE : INVISIBLE);

			mTextDay.setTextColor(enabled ? mTextDayColor : mTextDayDisabledColor);

			// Disabled cells drop the listener, so tapping them does nothing.
			mView.setOnClickListener(enabled ? mOnClickListener : null);
		}

		boolean isEnabled() {
			return mEnabled;
		}

		int getPos() {
			return mPos;
		}

		public Calendar getCalendar() {
			return calendar;
		}

		FaresOtherDatesActivity.OtherDate getOtherDate() {
			return mOtherDates[mPos];
		}

		FaresOtherDatesCalendarRowView getCalendarRowView() {
			return FaresOtherDatesCalendarRowView.this;
		}

		void select() {
			// Goes through the row's selectDate, so the other circles in the row are deselected as
			// well.
			selectDate(mPos);
		}
	}
}
