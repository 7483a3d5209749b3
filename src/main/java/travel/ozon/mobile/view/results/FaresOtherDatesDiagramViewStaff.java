/*
 * Draws the bars of the owning FaresOtherDatesDiagramView: one equal-width bar per column from a
 * price-dependent top down to the bottom, white for the current column and a separate colour for
 * the others, plus a 1dp white line from the top edge to the current bar's top. All data comes
 * through the back-reference set by setFaresOtherDatesDiagramView, so it has to be set before
 * drawing.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

/**
 * "Рабочая сила" {@link FaresOtherDatesDiagramView} - рисует диаграму
 */
public class FaresOtherDatesDiagramViewStaff extends View {

	private FaresOtherDatesDiagramView mFaresOtherDatesDiagramView;

	private Paint mPaintColumn;
	private Paint mPaintColumnOther;

	private int mLineWidth;
	private int mColumnFromTopMargin;
	private int mColumnHeightBottomAddition;

	public FaresOtherDatesDiagramViewStaff(Context context) {
		super(context);
		init();
	}

	public FaresOtherDatesDiagramViewStaff(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FaresOtherDatesDiagramViewStaff(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mPaintColumn = new Paint();
		mPaintColumn.setAntiAlias(true);
		mPaintColumn.setColor(getResources().getColor(R.color.white));
		mPaintColumn.setStyle(Paint.Style.FILL);

		mPaintColumnOther = new Paint(mPaintColumn);
		mPaintColumnOther.setColor(getResources().getColor(R.color.fares_other_dates_diagram));

		mColumnFromTopMargin = CommonUtils.dpToPx(getContext(), 16);
		mColumnHeightBottomAddition = CommonUtils.dpToPx(getContext(), 16);
		mLineWidth = CommonUtils.dpToPx(getContext(), 1);
	}

	void setFaresOtherDatesDiagramView(FaresOtherDatesDiagramView faresOtherDatesDiagramView) {
		mFaresOtherDatesDiagramView = faresOtherDatesDiagramView;
	}

	private int getColumnTop(int pos) {
		double price = mFaresOtherDatesDiagramView.getPriceForColumn(pos);
		// The dearest price reaches the top margin and the cheapest ends the bottom addition above
		// the bottom edge; e.g. height 200, both margins 16px, min 1000, delta 500, price 1250
		// gives 16 + 0.5 * 168 = 100.
		return
				mColumnFromTopMargin +
				(int) (
						(1 - (price - mFaresOtherDatesDiagramView.getMinPrice()) / mFaresOtherDatesDiagramView.getPricesDelta())
						*
						(getHeight() - mColumnFromTopMargin - mColumnHeightBottomAddition)
				);
	}

	@Override
	public void draw(Canvas canvas) {
		int h = getHeight();
		int p = mFaresOtherDatesDiagramView.getCurrentColumnPos();
		int colCount = mFaresOtherDatesDiagramView.getColumnCount();
		// Integer division leaves any leftover pixels empty on the right.
		int colW = getWidth() / colCount;

		int x = 0;
		for (int i = 0; i < colCount; i++) {
			canvas.drawRect(x, getColumnTop(i), x + colW, h - 1, i == p ? mPaintColumn : mPaintColumnOther);
			x += colW;
		}
		// Centres the line inside the current column.
		int lineLeft = p * colW + (colW - mLineWidth) / 2;
		canvas.drawRect(lineLeft, 0, lineLeft + mLineWidth, getColumnTop(p), mPaintColumn);
	}
}
