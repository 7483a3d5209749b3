/*
 * Spinner subclass with no behavior of its own; its three constructors pass context, attributes
 * and default style straight to Spinner.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NothingSelectedSpinner extends Spinner {

	public NothingSelectedSpinner(Context context) {
		super(context);
	}

	public NothingSelectedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NothingSelectedSpinner(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
}
