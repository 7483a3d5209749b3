/*
 * Price histogram with a sliding "from N rub" label. update groups every fare of the given
 * timetables by whole-ruble price into ascending columns, caches the minimum price and the spread
 * to the maximum, and the staff child draws bars from those values. Taps and drags map the touch x
 * to a column, and setCurrentColumnPos then redraws the label and bars and notifies
 * OnPriceFilterChangedListener, whose owner reads getCurrentTimeValues for the fares at the chosen
 * price. mTimeValues is built only by update, and every later call reads it.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.TimeTable;
import travel.ozon.mobile.model.fares.dto.TimeValue;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.TouchUtils;

/**
 * Вью, отображающая диаграму и текст со стоимостью
 */
public class FaresOtherDatesDiagramView extends LinearLayout {

	interface OnPriceFilterChangedListener {
		void onPriceFilterChanged();
	}

	private FaresOtherDatesDiagramViewStaff mFaresOtherDatesDiagramViewStaff;
	private TextView mTextFromPrice;

	/**
	 * Index into mTimeValues, read by the staff view when drawing; update keeps it as it was.
	 */
	private int mCurrentColumnPos;

	/**
	 * One list per distinct whole-ruble price in ascending order; each inner list holds every fare
	 * at that price and has at least one entry.
	 */
	private List<List<TimeValue>> mTimeValues;
	/**
	 * Кэш - минимальная стоимость для быстрого доступа
	 */
	private double mMinPrice;
	/**
	 * Кэш - Разность цен между минимальной и максимальной
	 */
	private double mPricesDelta;

	private GestureDetector mGestureDetector;

	private OnPriceFilterChangedListener mListener;

	public FaresOtherDatesDiagramView(Context context) {
		super(context);
		init();
	}

	public FaresOtherDatesDiagramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FaresOtherDatesDiagramView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);

		LayoutInflater.from(getContext()).inflate(R.layout.fares_other_dates_diagram, this, true);
		mTextFromPrice = (TextView) findViewById(R.id.text_from_price);

		mFaresOtherDatesDiagramViewStaff = (FaresOtherDatesDiagramViewStaff) findViewById(R.id.view_fares_other_dates_diagram_staff);

		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
	}

	public void setOnCurrentColumnChangeListener(OnPriceFilterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The label's position depends on getWidth, so it is recomputed whenever the size
			// changes.
			setCurrentColumnPos(mCurrentColumnPos);
		}
	}

	void update(List<TimeTable> timeTables) {
		// The staff view reads all its data through this back-reference, so it is set before
		// anything is drawn.
		mFaresOtherDatesDiagramViewStaff.setFaresOtherDatesDiagramView(this);

		mTimeValues = new ArrayList<List<TimeValue>>();
		// The TreeMap keeps integer prices sorted, so columns come out from cheapest to dearest.
		Map<Integer, List<TimeValue>> tmpMap = new TreeMap<Integer, List<TimeValue>>();

		//ищем уникальные цены
		//ищем мин и макс цены
		int minPrice = Integer.MAX_VALUE;
		int maxPrice = Integer.MIN_VALUE;
		for (TimeTable timeTable : timeTables) {
			for (TimeValue timeValue : timeTable.timeValues) {
				// Prices are truncated for grouping, so 1999.5 and 1999.9 share a column, while
				// the column's price is the exact double of its first fare.
				int price = (int) timeValue.price;
				if (price < minPrice) {
					minPrice = price;
				}
				if (price > maxPrice) {
					maxPrice = price;
				}
				List<TimeValue> timeValuesForPrices = tmpMap.get(price);
				if (timeValuesForPrices == null) {
					timeValuesForPrices = new ArrayList<TimeValue>();
				}
				timeValuesForPrices.add(timeValue);
				tmpMap.put(price, timeValuesForPrices);
			}
		}

		//формируем одинаковые ценники
		for (Integer price : tmpMap.keySet()) {
			//выбираем для каждой цены список
			mTimeValues.add(tmpMap.get(price));
		}

		mMinPrice = minPrice;
		// Zero when every fare lands in one price column.
		mPricesDelta = maxPrice - mMinPrice;

		setCurrentColumnPos(mCurrentColumnPos);
	}

	void setCurrentColumnPos(int pos) {
		mCurrentColumnPos = pos;

		//текст
		SpannedStringBuilder builder = new SpannedStringBuilder(getContext());
		builder
				.setTextSizeDimensRes(R.dimen.text_size_normal)
				.append(R.string.common_from_price)
				.append(" ")
				.unsetTextSize()

				.setTextSizeDimensRes(R.dimen.text_size_giant)
				.append(Integer.toString((int) getPriceForColumn(pos)))
				.unsetTextSize()

				.setTextSizeDimensRes(R.dimen.text_size_normal)
				.append(" ")
				.append(R.string.currency_rub);
		mTextFromPrice.setText(builder.build());
		// AT_MOST with the largest int lets the label take its natural width before it is centred
		// or slid.
		int ms = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST);
		mTextFromPrice.measure(ms, ms);

		// One column centres the label; otherwise column pos of n sits at pos/(n-1) of the free
		// width, e.g. width 500, label 100, 5 columns, column 2 gives 0.5 * 400 = 200.
		mTextFromPrice.setTranslationX(
				mTimeValues.size() == 1 ? (getWidth() - mTextFromPrice.getMeasuredWidth()) / 2 : pos / (float) (mTimeValues.size() - 1) * (getWidth() - mTextFromPrice.getMeasuredWidth())
		);

		//диаграма
		mFaresOtherDatesDiagramViewStaff.invalidate();

		//наружу
		if (mListener != null) {
			// Fires on every call, including those from layout and update, not only on touch.
			mListener.onPriceFilterChanged();
		}
	}

	int getCurrentColumnPos() {
		return mCurrentColumnPos;
	}

	public List<TimeValue> getCurrentTimeValues() {
		return mTimeValues.get(mCurrentColumnPos);
	}

	double getPriceForColumn(int pos) {
		return mTimeValues.get(pos).get(0).price;
	}

	double getMinPrice() {
		return mMinPrice;
	}

	double getPricesDelta() {
		return mPricesDelta;
	}

	int getColumnCount() {
		return mTimeValues.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Consumes every touch so the detector sees whole drag sequences.
		return true;
	}

	private class GestureListener extends BaseGestureDetectorListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			setCurrentColumnPos(getColumnPos(e));
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setCurrentColumnPos(getColumnPos(e2));
			return false;
		}
	}

	private int getColumnPos(MotionEvent e) {
		int x = TouchUtils.getPointerPosX(e);
		if (x < 0) {
			x = 0;
		}
		// Splits the width into equal slices, e.g. width 500, 5 columns, x 260 gives 2.6, so
		// column 2; x 500 gives 5, clamped to 4, and negative x was clamped to 0 above.
		int pos = (int) ((float) x / getWidth() * mTimeValues.size());
		if (pos > mTimeValues.size() - 1) {
			pos = mTimeValues.size() - 1;
		}
		return pos;
	}
}
