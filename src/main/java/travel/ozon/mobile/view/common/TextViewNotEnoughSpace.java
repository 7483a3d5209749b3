package travel.ozon.mobile.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Этот класс - надстройка над TextView. Расширяет его тем, что он умеет менять свой текст
 * при недостатке ему ширины.
 * <p/>
 * В коде надо задать текст в setTextSingleLine и текст для nonSingleLine
 * в setTextNotEnoughSpace. После этого при измерении (внутри onMeasure)
 * будет вызвано setText c требуемым текстом.
 */
public class TextViewNotEnoughSpace extends TextView {

	/**
	 * Проверка на место. FALSE - провекра окончена, или проверка не нужна.
	 */
	private boolean mIsSpaceCheckAllowed;

	/**
	 * The text shown when it fits on one line.
	 */
	private String mTextSingleLine;
	/**
	 * The fallback text, shown on several lines.
	 */
	private String mTextNotEnoughSpace;


	public TextViewNotEnoughSpace(Context context) {
		super(context);
	}

	public TextViewNotEnoughSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewNotEnoughSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Текст для однострочной версии. Если он помещается в одну строку,
	 * показывается он.
	 *
	 * @param text однострочный текст
	 */
	public void setTextSingleLine(String text) {
		mTextSingleLine = text;
		// Each setter re-arms the check and requests layout, so the next measure picks the text.
		mIsSpaceCheckAllowed = true;
		requestLayout();
	}

	/**
	 * Текст который мы пихаем, если однострочно не отрисовалось.
	 *
	 * @param text что пихаем
	 */
	public void setTextNotEnoughSpace(String text) {
		mTextNotEnoughSpace = text;
		mIsSpaceCheckAllowed = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mIsSpaceCheckAllowed && mTextSingleLine != null && mTextNotEnoughSpace != null) {
			// Text exactly as wide as the view's inner area counts as not fitting: 200px of text
			// in a 200px-wide inner area switches to the fallback.
			if (getPaint().measureText(mTextSingleLine)
					>= getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) {
				setText(mTextNotEnoughSpace);
				setSingleLine(false);
			} else {
				setText(mTextSingleLine);
				setSingleLine(true);
			}
			// Disarmed after choosing, so the layout that setText triggers does not run the check
			// again.
			mIsSpaceCheckAllowed = false;
		}
	}
}
