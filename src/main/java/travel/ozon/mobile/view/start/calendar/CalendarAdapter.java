/*
 * Feeds a ListView with one CalendarRow per week, from the Monday of the current week to the
 * Sunday after the last selectable day. updateCalendar computes the start, last-selectable and end
 * calendars and turns them into day positions (days counted from the start Monday), which every
 * row, cell and lookup method relies on. Each CalendarRow owns seven cell holders; each holder
 * derives its date from the row index and its column. Rows in which a month begins are split
 * around a month header. Colours, selection and tail state are read from the owning CalendarView,
 * and updateViews repaints the visible rows without rebinding them.
 */
package travel.ozon.mobile.view.start.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.TimeUtils;

// это адаптер на лист вью, в нем содержаться строки с днями кроме этого еще отображается строка с месяцем это для того что бы в ручную управлять когда и какой месяц отображать.
class CalendarAdapter extends BaseAdapter {

    final private CalendarView mCalendarView;

    // один день
    interface IRowItem {
        void update();

        void updateTexts();

        void updateVisibility();

        void updateTail();

        View getView();

        int getRowPos();

        int getPos();
        int getmDay();
        int getmYear();
        int getmMonth();
        boolean isDateBeforeToday();
        boolean isDateAfterNextYearDate();
    }

    // строка или ряд дней
    class CalendarRow extends LinearLayout {

        // нужно 2 строки потому что дни первого числа нужно рисоваться
        // в разных строках если первое число не в понедельник.
        private LinearLayout mainRow;
        /**
         * Holds the days from the month's first day onward, shown under the header; for row 0 it
         * holds the whole week.
         */
        private LinearLayout nextMonthRow;

        // вью с названием месяца
        private MonthRow header;

        // пустое вью нужно для того что бы центрировать номер дня
        class EmptyView extends RelativeLayout {
            /**
             * Matches the width of the holder cell in the same column, so days in the other
             * sub-row stay aligned with their weekday.
             */
            public EmptyView(Context context, int pos) {
                super(context);
                int itemWidth = mCalendarView.getItemWidth();
                int itemHeight = mCalendarView.getItemHeight();
                if (pos == 0) {
                    itemWidth = mCalendarView.getFirstItemInRowWidth();
                } else if (pos == 6) {
                    itemWidth = mCalendarView.getLastItemInRowWidth();
                }
                this.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            }

        }

        // холдер для дня
        class CalendarRowItemViewHolder implements IRowItem {
            // сам номер дня
            TextView mTextDay;

            private TextView mTextMonth;
            View v;
            private boolean empty;
            private int mDay, mMonth, mYear;
            private boolean mIsToday;
            private int mPos;
            private Calendar currentItemCalendar;

            private SelectedDateTailView mSelectedDateTailView;
            /**
             * Builds the cell for column pos (0..6); its date is unknown until update() runs.
             */
            CalendarRowItemViewHolder(RelativeLayout convertView, int pos) {
                v = convertView;
                v.setTag(this);
                mTextDay = convertView.findViewById(R.id.text_day);
                mTextMonth = convertView.findViewById(R.id.text_month);
                mSelectedDateTailView = new SelectedDateTailView(mCalendarView, mCalendarView.getSelectedDateTrailManager());
                // Index 0 puts the selection tail behind the day and month texts, so they draw
                // over it.
                convertView.addView(mSelectedDateTailView, 0, new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
                mPos = pos;

                int itemWidth = mCalendarView.getItemWidth();
                int itemHeight = mCalendarView.getItemHeight();
                int leftPadding = 0;
                int rightPadding = 0;
                // The first and last columns take their widths from CalendarView, and the middle
                // five use the standard item width.
                convertView.getLayoutParams().width = pos == 0 ? mCalendarView.getFirstItemInRowWidth() : pos == 6 ? mCalendarView.getLastItemInRowWidth() : itemWidth;
                convertView.getLayoutParams().height = itemHeight;
                // первый и последний элементы в строке могут иметь другую шырину отрицательная шырина это нормально
                int firstItemLeftMargin = mCalendarView.getFirstItemInRowWidth() - itemWidth;
                int lastItemRightMargin = mCalendarView.getLastItemInRowWidth() - itemWidth;

                // The extra width is padded on the outer side only. For example, with itemWidth
                // 100 and a first width of 110, the left padding is 10, so the centred text sits
                // 60 px into the cell, in line with the standard columns; a narrower edge cell
                // gives a negative padding.
                leftPadding = pos == 0 ? firstItemLeftMargin : 0;
                rightPadding = pos == 6 ? lastItemRightMargin : 0;

                // предполагается что текст выравнен по центру
                mTextDay.setPadding(leftPadding, 0, rightPadding, 0);
                mTextMonth.setPadding(leftPadding, 0, rightPadding, 0);
                // Every cell shares the adapter's listener; the listener can reach this holder
                // through the view tag set above.
                convertView.setOnClickListener(mGridListener);

            }

            @Override
            public int getmYear() {
                return mYear;
            }

            @Override
            public int getmMonth() {
                return mMonth;
            }

            @Override
            public int getmDay() {
                return mDay;
            }

            @Override
            public View getView() {
                return v;
            }

            /**
             * Recomputes the cell's date from scratch each time, so a recycled row can be rebound
             * to any position.
             */
            public void update() {
                // mItemCalendar is one scratch calendar shared by all holders, so it is reset to
                // the start Monday before the offset is applied.
                mItemCalendar.setTime(mStartCalendar.getTime());
                // The offset is the absolute day position: row 3, column 2 gives 23 days after the
                // start Monday.
                mItemCalendar.add(Calendar.DAY_OF_YEAR, mRowPos * 7 + mPos);

                mYear = mItemCalendar.get(Calendar.YEAR);
                mMonth = mItemCalendar.get(Calendar.MONTH);
                mDay = mItemCalendar.get(Calendar.DAY_OF_MONTH);
                // Cloned because the next holder's update overwrites mItemCalendar; the range
                // checks below read this copy.
                currentItemCalendar = (Calendar) mItemCalendar.clone();
                // mTodayRowPos is 0, so only a cell in row 0 at column mTodayPos counts as today.
                mIsToday = (mRowPos == mTodayRowPos && mPos == mTodayPos);
                // Order matters: updateTexts skips hidden texts, and its colour depends on whether
                // the tail set by updateTail exists.
                updateVisibility();
                updateTail();
                updateTexts();
            }

            /**
             * Compares the year first and then the day of year. For example, December 31 of last
             * year is before today because of its smaller year, whatever its day of year.
             */
            public boolean isDateBeforeToday(){
                boolean res = (currentItemCalendar.get(Calendar.DAY_OF_YEAR) < mTodayCalendar.get(Calendar.DAY_OF_YEAR) && currentItemCalendar.get(Calendar.YEAR) == mTodayCalendar.get(Calendar.YEAR));
                res = res || (currentItemCalendar.get(Calendar.YEAR) < mTodayCalendar.get(Calendar.YEAR));
                return res;
            }

            /**
             * Same two-part comparison as isDateBeforeToday, against the last selectable day; with
             * the one-year range that day is the day before today's date next year.
             */
            public boolean isDateAfterNextYearDate(){
                boolean res = (currentItemCalendar.get(Calendar.DAY_OF_YEAR) > mNextYearCalendar.get(Calendar.DAY_OF_YEAR) && currentItemCalendar.get(Calendar.YEAR) == mNextYearCalendar.get(Calendar.YEAR));
                res = res || (currentItemCalendar.get(Calendar.YEAR) > mNextYearCalendar.get(Calendar.YEAR));
                return res;
            }

            /**
             * getActualMaximum follows the real month length, for example 29 for a leap-year
             * February.
             */
            boolean isDateLastDayOfMounth() {
                int day = currentItemCalendar.get(Calendar.DAY_OF_MONTH);
                int lastDay = currentItemCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                return day == lastDay;
            }

            boolean isDateFirsDayOfMounth() {
                int day = currentItemCalendar.get(Calendar.DAY_OF_MONTH);
                int firstDay = currentItemCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                return day == firstDay;
            }

            /**
             * Texts are refreshed only while the day number is visible, so a selected date keeps
             * its hidden text.
             */
            public void updateTexts() {
                if (mTextDay.getVisibility() == View.VISIBLE) {
                    final boolean dateShouldBeWhite = mCalendarView.isEnabledForDrag(mRowPos, mPos);
                    // A draggable day takes the tail colour when a tail is drawn under it, and the
                    // day colour otherwise; a day that is not draggable takes the disabled colour.
                    int dayTextColor = dateShouldBeWhite ?
                            mSelectedDateTailView.isTailExists() ? mTextDayInTailColor :
                                    mTextDayColor : mTextDayDisabledColor;
                    mTextDay.setText(String.valueOf(mDay));
                    mTextDay.setTextColor(dayTextColor);

                    // отображается не всегда
                    if (mTextMonth.getVisibility() == View.VISIBLE) {
                        mTextMonth.setText(TimeUtils.getMonthName(mMonth, true));
                        mTextMonth.setTextColor(dayTextColor);
                    }

                }
            }

            public void updateVisibility() {
                // если дата уже была выбрана скрываем или показываем номер дня
                // тоесть пустое вью показывается
                int visibility = mCalendarView.isSelectedDateExists(mRowPos, mPos) ? View.GONE : View.VISIBLE;
                mTextDay.setVisibility(visibility);

                // Because update() calls this before updateTexts, the month label stays hidden and
                // its text branch is skipped on that path.
                mTextMonth.setVisibility(View.GONE);
            }

            @Override
            public void updateTail() {
                // The tail gets the month-boundary flags so it can shape its ends on the first and
                // last day of a month.
                mSelectedDateTailView.update(mRowPos, mPos, isDateFirsDayOfMounth(), isDateLastDayOfMounth());
            }


            public int getRowPos(){
                return mRowPos;
            }

            public int getPos(){
                return mPos;
            }

        }

        // текущий ряд дней
        private int mRowPos;

        // позиция первого дня месяца
        private int positionOfFirstDayOfMonth = -1;

        // в ряду всегда 7 дней
        private final IRowItem mHolders[] = new IRowItem[7];

        /**
         * Inflates the seven cells once; later bindings only move these same views between the two
         * sub-rows.
         */
        private CalendarRow() {
            super(mCalendarView.getContext());
            setOrientation(LinearLayout.VERTICAL);

            mainRow = new LinearLayout(mCalendarView.getContext());
            mainRow.setOrientation(LinearLayout.HORIZONTAL);

            nextMonthRow = new LinearLayout(mCalendarView.getContext());
            nextMonthRow.setOrientation(LinearLayout.HORIZONTAL);

            // инициализируем 7 дней
            for (int i = 0; i < 7; i++) {
                // Инфлатим и погнали.
                View v = mInflater.inflate(R.layout.calendar_item, this, false);
                // Cells start in mainRow; updateViews redistributes them on every bind.
                mHolders[i] = (IRowItem) new CalendarRowItemViewHolder((RelativeLayout) v, i);
                mainRow.addView(v);
            }
            // The header and the month-start row start hidden until a row containing a month start
            // is bound.
            header = new MonthRow();
            header.setVisibility(View.GONE);

            // некст месяц на старте приходит в гон
            nextMonthRow.setVisibility(View.GONE);

            // Child order fixes the vertical layout: days before the 1st, then the month header,
            // then days from the 1st on.
            this.addView(mainRow);
            this.addView(header);
            this.addView(nextMonthRow);
        }

        /**
         * Gives the top of the sub-row that holds column pos, measured within the list; getRow
         * picks which sub-row that is.
         */
        public int getTopWithoutHeader(int pos){
            int extraTop = this.getRow(pos).getTop();
            return  getTop() + extraTop;
        }

        /**
         * Row 0 always uses nextMonthRow; a row with no month start uses mainRow; otherwise
         * columns before the 1st use mainRow and the rest use nextMonthRow.
         */
        public LinearLayout getRow(int pos){
            return
                 this.mRowPos == FIRST_POSITION
                 ? nextMonthRow :
                         positionOfFirstDayOfMonth == -1
                                 ? mainRow :
                            pos < positionOfFirstDayOfMonth
                                 ? mainRow : nextMonthRow;
        }

        /**
         * Binding entry point from getView; the row index must be set before the holders update,
         * because they read mRowPos.
         */
        private void setContent(int rowPos) {
            mRowPos = rowPos;
            updateViews();
        }

        /**
         * Refreshes the cells' dates, texts and tails without moving views between sub-rows; the
         * adapter's updateViews uses this.
         */
        private void updateHolders() {
            for (int i = 0; i < 7; i++) {
                IRowItem holder = mHolders[i];
                holder.update();
            }
        }

        private void updateViews() {
            // Cleared first because each cell view can have only one parent and is re-added below.
            mainRow.removeAllViews();
            nextMonthRow.removeAllViews();
            // это автомат с двумя положениями (перешел в другое положение (перешел на следующий месяц, этот флаг будет поднят)
            boolean newMonthBegan = false;
            // Reset so getRow and the visibility choice below do not keep a month start from the
            // previous binding of this recycled row.
            positionOfFirstDayOfMonth = -1;
            for (int i = 0; i < 7; i++) {
                IRowItem holder = mHolders[i];
                holder.update();

                // Once day 1 is seen, that column and all later ones go to nextMonthRow. For
                // example, if the 1st falls in column 2, columns 0 and 1 stay in mainRow and
                // columns 2 to 6 move below the header.
                if (holder.getmDay() == 1) {
                    newMonthBegan = true;
                    positionOfFirstDayOfMonth = i;
                }

                // In each column the cell goes into one sub-row and an EmptyView into the other,
                // so both sub-rows keep seven aligned slots.
                View v = holder.getView();
                // до первого числа месяца дни идут в верхнюю строку
                if(!newMonthBegan && mRowPos != FIRST_POSITION) {
                    // дни вне доступного диапазона заменяем пустыми
                    if(holder.isDateBeforeToday() || holder.isDateAfterNextYearDate()) {
                        mainRow.addView(new EmptyView(mCalendarView.getContext(), i));
                    } else {
                        mainRow.addView(v);
                    }
                    // The placeholder keeps the hidden nextMonthRow aligned with mainRow.
                    nextMonthRow.addView(new EmptyView(mCalendarView.getContext(), i));
                } else {
                    // Row 0 takes this branch even without a month start, so the first week is
                    // shown under a header.
                    mainRow.addView(new EmptyView(mCalendarView.getContext(), i));

                    if(holder.isDateBeforeToday() || holder.isDateAfterNextYearDate()) {
                        nextMonthRow.addView(new EmptyView(mCalendarView.getContext(), i));
                    } else {
                        nextMonthRow.addView(v);
                    }
                }
            }

            if (newMonthBegan || mRowPos == FIRST_POSITION) {
                // mainRow is hidden when it has no days to show: in row 0, or when the 1st is a
                // Monday.
                mainRow.setVisibility(mRowPos == FIRST_POSITION || positionOfFirstDayOfMonth == 0 ? View.GONE : View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                header.setText(getMonthName());
                nextMonthRow.setVisibility(View.VISIBLE);
            } else {
                mainRow.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                nextMonthRow.setVisibility(View.GONE);
            }
        }

        int getRowPos() {
            return mRowPos;
        }

        /**
         * Reads the month from column 6, which always lies in the new month when day 1 falls in
         * this row, and in row 0 the week's last day. The year is prepended only for January and
         * December, giving a label such as the year, a space, then the upper-case month name.
         */
        String getMonthName() {
            StringBuilder sb = new StringBuilder();
            Set<Integer> monthWithYear = new HashSet<>();
            monthWithYear.add(Calendar.JANUARY);
            monthWithYear.add(Calendar.DECEMBER);
            if (monthWithYear.contains(mHolders[6].getmMonth())) {
                sb.append(mHolders[6].getmYear()).append(" ");
            }
            sb.append(TimeUtils.getMonthName(mHolders[6].getmMonth(), true).toUpperCase());
            return sb.toString();
        }

    }

    // строка с названием месяца
    private class MonthRow extends LinearLayout {
        TextView monthTextView;

        /**
         * Inflates the month label into a horizontal row built on the CalendarView's context.
         */
        public MonthRow() {
            super(mCalendarView.getContext());
            setOrientation(LinearLayout.HORIZONTAL);
            monthTextView = (TextView) LayoutInflater.from(mCalendarView.getContext())
                    .inflate(R.layout.calendar_month_item, this, false);
            addView(monthTextView);
        }

        public void setText(String text) {
            monthTextView.setText(text);
        }
    }

    // дополнительные строки которые надо вставлять между дней месяца что бы не было пустого места
    // пустое место возникает когда первое число начинает месяц не с понедельничной строки
    private int extraLinesCount = 0;
    private int MONTH_ROW_VIEW_TYPE = 0xB;
    private int CALENDAR_ROW_VIEW_TYPE = 0x16;
    private int VIEW_TYPE_COUNT = 0x2;
    /**
     * Row index that always shows a month header, whether or not a month begins in it.
     */
    private int FIRST_POSITION = 0;

    // календарик
    private Calendar mTodayCalendar;

    // строим с начала недели
    private Calendar mStartCalendar;

    // вешаем листнер на каждый элемент
    private final View.OnClickListener mGridListener;

    private final LayoutInflater mInflater;

    // последний видимый день в календарике (конец недели последнего доступного дня)
    private Calendar mEndCalendar;
    /**
     * mEndCalendar's position; getCount derives the number of rows from it.
     */
    private int mEndDayPos;

    /**
     * Position of the last selectable day; getDayPosForCalendar rejects anything after it.
     */
    private int mNextYearDayPos;
    /**
     * Despite its name, holds the last selectable day: today plus one year minus a day, or today
     * plus daysCount minus one.
     */
    private Calendar mNextYearCalendar;

    // календарь для расчета даты элемента
    private Calendar mItemCalendar;

    // сегодняшний день
    private int mTodayRowPos;
    /**
     * Column of today in row 0, between 0 and 6.
     */
    private int mTodayPos;

    // цвета текста дня
    private final int mTextDayColor;
    private final int mTextDayInTailColor;
    private final int mTextDayDisabledColor;

    /**
     * Uses a one-year range with grey disabled days; the colours and inflater are set before
     * updateCalendar, since building the range may trigger rebinding.
     */
    CalendarAdapter(CalendarView view, View.OnClickListener gridListener) {
        final Context context = view.getContext();
        mCalendarView = view;
        mGridListener = gridListener;
        mInflater = LayoutInflater.from(context);
        mTextDayColor = context.getResources().getColor(R.color.white);
        mTextDayInTailColor = context.getResources().getColor(R.color.white);
        mTextDayDisabledColor = context.getResources().getColor(R.color.gray5);
        updateCalendar();
    }

    /**
     * Uses a range of daysCount days starting today, with transparent disabled days, so
     * unavailable dates show no number.
     */
    CalendarAdapter(CalendarView view, View.OnClickListener gridListener, int daysCount) {
        final Context context = view.getContext();
        mCalendarView = view;
        mGridListener = gridListener;
        mInflater = LayoutInflater.from(context);
        mTextDayColor = context.getResources().getColor(R.color.white);
        mTextDayInTailColor = context.getResources().getColor(R.color.white);
        mTextDayDisabledColor = context.getResources().getColor(R.color.transparent);
        updateCalendar(daysCount);
    }

    /**
     * Must run in this order: mStartCalendar first, because every position is counted from it, and
     * mNextYearCalendar before any position lookup, because the two-years-ahead branch of
     * getDayPosForCalendarWithoutChecks reads it.
     */
    void updateCalendar() {
        mTodayCalendar = Calendar.getInstance();

        // начало будет в понедельник
        mStartCalendar = TimeUtils.cloneCalendar(mTodayCalendar);

        // The days since Monday; rewinding by this amount makes position 0 the Monday of the
        // current week.
        int weekDayPos = TimeUtils.getWeekDayPos(mStartCalendar);

        // перотматываем чтобы каледарь начинался с понедельника
        mStartCalendar.add(Calendar.DAY_OF_YEAR, -weekDayPos);

        // следующий год ( в mEndCalendar идет расчет)
        mNextYearCalendar = TimeUtils.cloneCalendar(mTodayCalendar);
        // Adding a year and then subtracting a day gives a range of exactly one year, including
        // today.
        mNextYearCalendar.add(Calendar.YEAR, 1);
        mNextYearCalendar.add(Calendar.DAY_OF_YEAR, -1);

        mNextYearDayPos = getDayPosForCalendarWithoutChecks(mNextYearCalendar);

        mEndCalendar = TimeUtils.cloneCalendar(mNextYearCalendar);
        weekDayPos = TimeUtils.getWeekDayPos(mNextYearCalendar);

        // равняем по воскресенью 7 - текущий день - 1
        int daysDiff = 7 - weekDayPos - 1;
        // Moves forward 6 minus the weekday index, for example 4 days from a Wednesday (index 2),
        // so the last row is a full week.
        mEndCalendar.add(Calendar.DAY_OF_YEAR, daysDiff);
        mEndDayPos = getDayPosForCalendarWithoutChecks(mEndCalendar);


        // Only the calendar type and time zone matter here; update() overwrites the date before
        // each use.
        mItemCalendar = TimeUtils.cloneCalendar(mTodayCalendar);

        // находим текущий день
        mTodayRowPos = 0;
        // Today's column within row 0, found as the number of days from the start Monday to
        // today.
        mTodayPos = getDayPosForCalendarWithoutChecks(mTodayCalendar);
        // Makes the ListView rebuild its rows from the new range.
        notifyDataSetChanged();
    }

    /**
     * The absolute position of today, which is also the lowest valid position.
     */
    int getTodayPos() {
        return mTodayRowPos * 7 + mTodayPos;
    }

    /**
     * Last position for a range of numberOfActiveDays starting today; for example, today at column
     * 3 with 30 days gives 32.
     */
    int getRailwayMaxPos(int numberOfActiveDays){
        return mTodayPos + numberOfActiveDays - 1;
    }

    int getNextYearDayPos(){
        return mNextYearDayPos;
    }

    void updateCalendar(int daysCount) {
        mTodayCalendar = Calendar.getInstance();

        // начало будет в понедельник
        mStartCalendar = TimeUtils.cloneCalendar(mTodayCalendar);

        int weekDayPos = TimeUtils.getWeekDayPos(mStartCalendar);

        // перотматываем чтобы каледарь начинался с понедельника
        mStartCalendar.add(Calendar.DAY_OF_YEAR, -weekDayPos);

        // последний доступный день ( в mEndCalendar идет расчет)
        mNextYearCalendar = TimeUtils.cloneCalendar(mTodayCalendar);
        // Subtracting one keeps today inside the count: daysCount 90 ends 89 days after today.
        mNextYearCalendar.add(Calendar.DAY_OF_YEAR, daysCount - 1);

        mNextYearDayPos = getDayPosForCalendarWithoutChecks(mNextYearCalendar);

        mEndCalendar = TimeUtils.cloneCalendar(mNextYearCalendar);
        weekDayPos = TimeUtils.getWeekDayPos(mNextYearCalendar);

        // равняем по воскресенью 7 - текущий день - 1
        int daysDiff = 7 - weekDayPos - 1;
        // Same alignment to Sunday as in updateCalendar().
        mEndCalendar.add(Calendar.DAY_OF_YEAR, daysDiff);
        mEndDayPos = getDayPosForCalendarWithoutChecks(mEndCalendar);


        mItemCalendar = TimeUtils.cloneCalendar(mTodayCalendar);

        // находим текущий день
        mTodayRowPos = 0;
        // Today's column; rows 0 to 6 days before it fall before today and are replaced by
        // EmptyView.
        mTodayPos = getDayPosForCalendarWithoutChecks(mTodayCalendar);
        notifyDataSetChanged();
    }

    /**
     * Counts days from the start Monday using year and day-of-year values only. It handles targets
     * in the start year and in the two following years.
     */
    private int getDayPosForCalendarWithoutChecks(Calendar day) {
        int dayOfYearForStartCalendar = mStartCalendar.get(Calendar.YEAR);
        int dayOfYearForCalendarToFindPos = day.get(Calendar.YEAR);

        int dayOfYearPosForStartCalendar = mStartCalendar.get(Calendar.DAY_OF_YEAR);
        int dayOfYearPosToFindPos = day.get(Calendar.DAY_OF_YEAR);

        // Returned unchanged for a year before the start year or more than two years after it.
        int posToReturn = -1;
        if(dayOfYearForCalendarToFindPos - dayOfYearForStartCalendar == 1) {
            // следующий год
            int endPosOfFirstCalendar = mStartCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            // Counts the days left in the start year plus the target's day of year. For example,
            // with a start of December 29 (day 363 of 365), January 2 gives 365 - 363 + 2 = 4.
            posToReturn = endPosOfFirstCalendar - dayOfYearPosForStartCalendar + dayOfYearPosToFindPos;
        } else if(dayOfYearForCalendarToFindPos - dayOfYearForStartCalendar == 2) {
            // следуйщий год после следующего
            int endPosOfFirstCalendar = mStartCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            // The length of the middle year is taken from mNextYearCalendar.
            int endPosOfSecondCalendar = mNextYearCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            posToReturn = endPosOfFirstCalendar - dayOfYearPosForStartCalendar + endPosOfSecondCalendar + dayOfYearPosToFindPos;
        }
        else if(dayOfYearForStartCalendar == dayOfYearForCalendarToFindPos) {
            // в одних рамках
            posToReturn = dayOfYearPosToFindPos - dayOfYearPosForStartCalendar;
        }
        // Positions are not checked against the visible range here; getDayPosForCalendar does
        // that.
        return posToReturn;
    }

    // мы будем иметь дело только с первыми двумя годами. на 2 года вперед мы не можем указать дату
    int getDayPosForCalendar(Calendar day) {

        // Returns -1 for any date before today or after the last selectable day, as well as for
        // years outside the counting window.
        int posToReturn = getDayPosForCalendarWithoutChecks(day);
        if(posToReturn != -1){
            // The lower bound is today's position, not the start Monday, so the past days of the
            // first week are rejected.
            if(posToReturn < mTodayRowPos * 7 + mTodayPos || posToReturn > mNextYearDayPos) {
                posToReturn = -1;
            }
        }
        return posToReturn;
    }

    /**
     * Inverse of the position lookup: position 10 gives the start Monday plus 10 days, the
     * Thursday of the next week.
     */
    public Calendar getCalendarForDay(int dayPosition){
        Calendar calendar = TimeUtils.cloneCalendar(mStartCalendar);
        calendar.add(Calendar.DAY_OF_YEAR, dayPosition);
        return calendar;
    }

    /**
     * Returns the adapter's own instance, which updateCalendar replaces on each rebuild.
     */
    public Calendar getTodayCalendar() {
        return mTodayCalendar;
    }

    // количество недель до конца видимого периода
    @Override
    public int getCount() {
        // Because mEndCalendar is a Sunday, mEndDayPos + 1 is a whole number of weeks; for
        // example, 371 / 7 gives 53 rows, plus any extra lines.
        return (mEndDayPos + 1) / 7 + extraLinesCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its stable id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // заглушка на будущее
        return CALENDAR_ROW_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are only ever CalendarRow here, so a recycled convertView can be cast directly.
        if (getItemViewType(position) == CALENDAR_ROW_VIEW_TYPE) {
            CalendarRow holder;
            if (convertView == null) {
                convertView = holder = new CalendarRow();
            } else {
                holder = (CalendarRow) convertView;
            }
            // Rebinds all seven cells and the split layout for this week; recycled rows depend on
            // this full reset.
            holder.setContent(position);
        } else  {
            MonthRow holder;
            if (convertView == null) {
                convertView = holder = (new MonthRow());
            } else {
                holder = (MonthRow) convertView;
            }
            holder.setText("TEST");
        }
        return convertView;
    }
    // юпдейт не меняет данные в адаптере он только обновляет вьюшки
    void updateViews() {
        // Only attached children are refreshed; rows off screen are rebound by getView when they
        // scroll in.
        final ListView listView = mCalendarView.getListView();

        // обновляем холдеры видимых строк
        for(int i = 0; i < listView.getChildCount(); i++){
            // Assumes that every child of the list is a CalendarRow created by getView.
            CalendarRow calendarRow = (CalendarRow) listView.getChildAt(i);
            calendarRow.updateHolders();
        }


    }

}
