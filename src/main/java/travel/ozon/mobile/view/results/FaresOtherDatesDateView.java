/*
 * Circle drawn over one day cell of a FaresOtherDatesCalendarRowView, built from the selected-date
 * layout with a FaresOtherDatesSelectedDateViewStaff inserted beneath it at index 0. It lives in a
 * different parent than its cell, so translateToCurrentPosition places it horizontally from the
 * cell's left edge and the sizes reported by the row's parent, both on its own layout and when the
 * row lays out again. Selecting it switches the staff view, shows the day text and raises it above
 * its siblings.
 */
package travel.ozon.mobile.view.results;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.start.calendar.SelectedDateView;

/**
 * Вью, отображающая кружок с датой
 */
@SuppressLint("ViewConstructor")
class FaresOtherDatesDateView extends RelativeLayout {

	private final FaresOtherDatesCalendarRowView mCalendarRowView;
	private final Calendar mCalendar;

	private final int mPos;

	private final TextView mTextDay;

	private final FaresOtherDatesSelectedDateViewStaff mSelectedDateViewStaff;

	private boolean mIsSelected;

	FaresOtherDatesDateView(FaresOtherDatesCalendarRowView calendarRowView, Calendar calendar, int pos) {
		super(calendarRowView.getContext());
		mCalendarRowView = calendarRowView;
		mCalendar = calendar;
		mPos = pos;

		LayoutInflater.from(getContext()).inflate(R.layout.calendar_selected_date, this, true);

		mSelectedDateViewStaff = new FaresOtherDatesSelectedDateViewStaff(this);
		addView(mSelectedDateViewStaff, 0);

		mTextDay = (TextView) findViewById(R.id.text_day);
		// The day text stays hidden until the circle is selected.
		mTextDay.setVisibility(GONE);

		SelectedDateView.updateTextDay(mCalendar, mTextDay);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			translateToCurrentPosition();
		}
	}

	void translateToCurrentPosition() {
		View v = mCalendarRowView.getChildAt(mPos);
		int w = mCalendarRowView.getOtherDatesCalendarRowParentView().getItemWidth();
		int fw = mCalendarRowView.getOtherDatesCalendarRowParentView().getFirstItemInRowWidth();
		int d = mCalendarRowView.getOtherDatesCalendarRowParentView().getItemDelta();
		// A middle cell is shifted left by the item delta; cell 0 is wider by fw - w, so that is
		// added, e.g. left 0, fw 52, w 40, d 4 gives 8.
		setTranslationX(v.getLeft() + (mPos == 0 ? fw - w - d : -d));
	}

	void changeSelection(boolean select) {
		mIsSelected = select;

		if (select) { /*поднимаем выбранную дату над остальными*/
			// Works through getParent(), so the circle must be attached first; selectDate adds it
			// before selecting.
			bringToFront();
			((ViewGroup) getParent()).bringChildToFront(this);
			((View) getParent()).invalidate();
		}

		mSelectedDateViewStaff.changeSelection(select);
		mTextDay.setVisibility(select ? VISIBLE : GONE);
	}

	boolean selected() {
		return mIsSelected;
	}

	FaresOtherDatesCalendarRowView getCalendarRowView() {
		return mCalendarRowView;
	}

	Calendar getCalendar() {
		return mCalendar;
	}
}
