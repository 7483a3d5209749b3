/*
 * Shows a web page whose URL comes from the intent and fills form fields on it from a list of
 * Params, also passed in the intent. onCreate turns each entry with a non-blank title into a
 * ButtonCustom whose tag is the entry's index. copyValuesToWeb builds one JavaScript string that
 * assigns every entry's value to an element picked by class, id or name. It runs on any button
 * click and two seconds after each page finishes loading.
 */
package travel.ozon.mobile.view.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.ozon360.ButtonCustom;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DefaultWebClient;

/**
 * Используется для Web View с заполнением полей и кнопок
 *
 */
public class ActionWebActivity extends ProgressBarActivity {

    private static final String TAG = "ActionWebActivity";

    @Bind(R.id.action_webview)
    WebView webView;
    @Bind(R.id.layout_with_btns)
    LinearLayout layoutbtns;
    @Bind(R.id.content_layout)
    LinearLayout layoutbtnContent;

    public static final String PARSE_PARAMS_CODE = "parse_params";
    public static final String URL_CODE = "url";
    /**
     * Stays null when the intent has no PARSE_PARAMS_CODE extra, and both copyValuesToWeb and the
     * click handler check for that.
     */
    private List<Params> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.action_web_layout);
        ButterKnife.bind(this);
        CommonUtils.prepareWebView(webView, true, new ViewClient());

        if (getIntent().hasExtra(PARSE_PARAMS_CODE)) {
            params = getIntent().getParcelableArrayListExtra(PARSE_PARAMS_CODE);
            // An entry with a null or blank title gets no button, but copyValuesToWeb still
            // injects it, since it walks the whole list.
            if (params.size() > 0) {
                for (int m = 0; m < params.size(); m++) {
                    if (params.get(m).title != null && params.get(m).title.trim().length() > 0) {
                        ButtonCustom button = new ButtonCustom(getApplicationContext(), null);
                        button.setTitle(params.get(m).value);
                        button.setSubTitle(params.get(m).title);
                        // The index into params, which the click handler reads back to pick the
                        // value it puts on the clipboard.
                        button.setTag(m);
                        layoutbtns.addView(button);
                        setOnClickAction(button);
                    }
                }
            }
        }

        // When no entry had a title the button row is empty, so the whole content layout is
        // hidden.
        if (layoutbtns.getChildCount() < 1) {
            layoutbtnContent.setVisibility(View.GONE);
        }
        String url = getIntent().getStringExtra(URL_CODE);
        webView.loadUrl(url);
        updateTitle();
    }

    private void setOnClickAction(ButtonCustom button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyValuesToWeb();
                // The clicked entry's value goes to the clipboard only when params holds two or
                // more entries; with a single entry only the page fill runs.
                if (params != null && params.size() > 1) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Insert parameter", params.get((Integer) v.getTag()).value);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateTitle() {
        getSupportActionBar().setTitle(null);
    }

    @Override
    protected void onUpdateClick() {
        webView.reload();
    }

    /**
     * For example, an entry with type "id", name "login" and value "a'b" adds
     * document.getElementById('login').value = 'a\'b'; any other type, including null, falls back
     * to getElementsByName and its first match.
     */
    private void copyValuesToWeb() {
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            for (Params pair : params) {
                String name = escapeJs(pair.name);
                String value = escapeJs(pair.value);
                if (pair.type != null && pair.type.equals("class")) {
                    sb.append(String.format("document.getElementsByClassName('%s')[0].value = '%s';", name, value));
                } else if (pair.type != null && pair.type.equals("id")) {
                    sb.append(String.format("document.getElementById('%s').value = '%s';", name, value));
                } else {
                    sb.append(String.format("document.getElementsByName('%s')[0].value = '%s';", name, value));
                }
            }
            // On API 19 and above the script runs through evaluateJavascript; older versions load
            // it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(sb.toString(), null);
            } else {
                webView.loadUrl("javascript:" + sb.toString());
            }
        }
    }

    /**
     * Экранирует строку для вставки в JavaScript-литерал в одинарных кавычках.
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Web View client
     */
    private class ViewClient extends DefaultWebClient {

        /**
         * Delay in milliseconds between a page finishing and its fields being filled.
         */
        static final int DISPLAY_TIME = 2000;

        public ViewClient() {
            super(ActionWebActivity.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            setProgressVisibility(false);
            // Runs after every finished load, including pages reached by following links, so the
            // fields are filled again on each new page.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    copyValuesToWeb();
                }
            }, DISPLAY_TIME);
            CommonUtils.logD(TAG, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.stopLoading();
        }

    }

    /**
     * Параметры имен для заполнения
     *
     */
    static class Params implements Parcelable {
        final String type;
        final String name;
        final String value;
        final String title;

        public Params(String type, String name, String value, String title) {
            this.type = type;
            this.name = name;
            this.value = value;
            this.title = title;
        }

        /**
         * Reads the four strings in the order writeToParcel writes them: type, name, value, title.
         * Changing one order without the other swaps the fields.
         */
        private Params(Parcel in) {
            this.type = in.readString();
            this.name = in.readString();
            this.value = in.readString();
            this.title = in.readString();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeString(this.name);
            dest.writeString(this.value);
            dest.writeString(this.title);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * getParcelableArrayListExtra in onCreate uses this to rebuild the list of entries.
         */
        public static final Creator<Params> CREATOR = new Creator<Params>() {
            public Params createFromParcel(Parcel source) {
                return new Params(source);
            }

            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
    }
}
