/*
 * Copies three views from the inflated layout into an ActionWebActivity's fields by resource id in
 * bind, and clears them in unbind. The description strings are passed to findRequiredView and
 * castView for their error messages.
 */
package travel.ozon.mobile.view.common;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class ActionWebActivity$$ViewBinder<T extends ActionWebActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.action_webview, "field 'webView'");
        target.webView = finder.castView(view, R.id.action_webview, "field 'webView'");
        view = finder.findRequiredView(source, R.id.layout_with_btns, "field 'layoutbtns'");
        target.layoutbtns = finder.castView(view, R.id.layout_with_btns, "field 'layoutbtns'");
        view = finder.findRequiredView(source, R.id.content_layout, "field 'layoutbtnContent'");
        target.layoutbtnContent = finder.castView(view, R.id.content_layout, "field 'layoutbtnContent'");
    }

    /**
     * Resets the same three fields that bind set, so the activity keeps no view references once it
     * is unbound.
     */
    @Override public void unbind(T target) {
        target.webView = null;
        target.layoutbtns = null;
        target.layoutbtnContent = null;
    }
}
