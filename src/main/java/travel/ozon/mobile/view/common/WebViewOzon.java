/*
 * A web view that exposes the horizontal scroll range of its content as a width.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewOzon extends WebView {

    public WebViewOzon(Context context) {
        super(context);
    }

    public WebViewOzon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewOzon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the full scrollable content width, which can exceed the view's own on-screen width.
     */
    public int getInnerWidth() {
        return computeHorizontalScrollRange();
    }
}
