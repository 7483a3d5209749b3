/*
 * Shows the fare rules from the booking's availability check in a WebView and lets the user switch
 * between the original text and a translation fetched through TranslateModel. The original is
 * HTML-escaped at creation. The translation is requested on first demand, cached in a field and
 * kept across recreation in the saved state. A RadioGroup picks the text, and onCheckedChanged,
 * onStateChanged and updateView share the cached texts and the model's updating flag to decide
 * what to load and when to show the progress bar.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.Creator;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.TranslateModel;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class FareTermsActivity extends BaseActivity implements ModelBase.Listener,RadioGroup.OnCheckedChangeListener
{
    private static final String STATE_TEXT_TRANSLATION = "textTranslation";
    /**
     * Only this many leading characters are tested against the language rule that decides whether
     * the switcher is shown.
     */
    private static final int TEXT_ORIGINAL_LANGUAGE_PROBE_LENGTH = 500;

    /**
     * Static, and overwritten from resources in every onCreate before any load uses it.
     */
    private static int mScale = 50;

    private Fares mFares;
    private TranslateModel mTranslateModel;
    private RadioGroup mViewSwitcher;
    private ProgressBar mProgress;
    private WebView mWebView;
    private String mTextTranslation;
    private String mTextOriginal;

    private CheckAvailabilityType checkAvailability;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.fare_terms);

        mFares = getModel().fares;
        checkAvailability = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
        mTranslateModel = restoreOrCreateViewModel(new Creator<TranslateModel>()
        {
            @Override
            public TranslateModel create()
            {
                return new TranslateModel();
            }
        });

        mViewSwitcher = (RadioGroup)findViewById(R.id.view_switcher);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.web);

        CommonUtils.prepareWebView(mWebView, true);

        // Missing terms become an empty string, which hides the switcher below.
        mTextOriginal = checkAvailability.termsInfo == null ? "" : prepareTextForShowInWebView(checkAvailability.termsInfo);
        // The switcher is hidden when the text is empty or its probe matches the settings' regex.
        // String.matches needs the whole probe to match. A 1200-character text is probed on its
        // first 500 characters, a 300-character text on all of it.
        mViewSwitcher.setVisibility(CommonUtils.isStringEmpty(mTextOriginal) || mTextOriginal.substring(0, mTextOriginal.length() > TEXT_ORIGINAL_LANGUAGE_PROBE_LENGTH ? TEXT_ORIGINAL_LANGUAGE_PROBE_LENGTH : mTextOriginal.length()).matches(getModel().settingsDatabaseModel.getTermsCheckLngRules()) ? View.GONE : View.VISIBLE);
        mScale = getResources().getInteger(R.integer.scale_fare_terms);

        // The listener is attached only after the initial check, so selecting the original here
        // does not run onCheckedChanged and its analytics.
        if(savedInstanceState == null) {
            mViewSwitcher.check(R.id.radio_text_original);
            CommonUtils.loadData(mTextOriginal, mWebView, mScale);
            mViewSwitcher.setOnCheckedChangeListener(this);
        } else {
            mTextTranslation = savedInstanceState.getString(STATE_TEXT_TRANSLATION);
        }

        registerModelListener(mTranslateModel, FareTermsActivity.this);

        if (savedInstanceState == null){
          // Counted only on a fresh start, so recreation does not count the visit twice.
          getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
    }

    /**
     * The listener is attached here, after the superclass has restored the radio buttons' checked
     * state, so restoring the selection does not fire onCheckedChanged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTextTranslation = savedInstanceState.getString(STATE_TEXT_TRANSLATION);
        mViewSwitcher.setOnCheckedChangeListener(this);
        if (mViewSwitcher.getCheckedRadioButtonId() == R.id.radio_text_translated) {
            CommonUtils.loadData(mTextTranslation, mWebView, mScale);
            // When the translated tab is selected but no translation was saved and none is in
            // flight, the request is sent again; the null text loaded above leaves the page blank
            // until it arrives.
            if (mTextTranslation == null && !mTranslateModel.isUpdating()) {
                mTranslateModel.requestTranslation(checkAvailability.responseId);
            }
        } else {
            CommonUtils.loadData(mTextOriginal, mWebView, mScale);
        }
        updateView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The request is aborted only when the activity is really closing, not on a pause or a
        // recreation.
        if (isFinishing()) {
            mTranslateModel.abortRequest();
        }
    }

    /**
     * Applied to both the original and the translated terms, so both render with the same line
     * breaks and spacing.
     */
    private String prepareTextForShowInWebView(String text)
    {
        // Encoding comes first so the <br/> and &nbsp; added afterwards stay markup, e.g. "a b\nc"
        // becomes "a&nbsp;b<br/>c". "\r\n" is listed first so that a CRLF pair gives one break.
        return TextUtils.htmlEncode(text).replaceAll("\r\n|\n", "<br/>").replaceAll(" ", "&nbsp;");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A string resource id is used as the menu item id, and onOptionsItemSelected matches on
        // that same id.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.fare_terms_how_to_read, 0, R.string.fare_terms_how_to_read).setIcon(R.drawable.ic_action_info), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.fare_terms_how_to_read:
                Map<String, Object> events = new HashMap<String, Object>();
                events.put("eventCategory", "Interactions");
                events.put("eventAction", "click");
                events.put("eventLabel", "openInformationTariff");
                events.put("eventContent", "TariffRules");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, events);

                startActivityOneInstance(new Intent(this, FareTermsHowToReadActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Progress replaces the page only while a translation is loading and the translated tab is
     * selected. INVISIBLE keeps the WebView's layout space.
     */
    @Override
    public void updateView()
    {
        if (mTranslateModel.isUpdating() && mViewSwitcher.getCheckedRadioButtonId() == R.id.radio_text_translated)
        {
            mWebView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            mWebView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.radio_text_original) {
            CommonUtils.loadData(mTextOriginal, mWebView, mScale);
        } else if (!mTranslateModel.isUpdating()){
            if (mTextTranslation == null) {
                // The page is cleared before the first request so the original text is not left on
                // the translated tab.
                CommonUtils.loadData(null, mWebView, mScale);
                mTranslateModel.requestTranslation(checkAvailability.responseId);
            } else {
                CommonUtils.loadData(mTextTranslation, mWebView, mScale);
            }
        }
        Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
        // The logged value is true when the original is selected and false when the translation
        // is.
        userInfo.put("value",checkedId == R.id.radio_text_original);
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.TarifRulesTranslationSelect, userInfo);
        updateView();
        getApp().getAnalytics().onEvent(IAnalytics.EventType.FareTermsTranslate, null);
    }

    /**
     * Called by TranslateModel on each state change. Results are handled only once it has stopped
     * updating, while the progress view is refreshed every time.
     */
    @Override
    public void onStateChanged()
    {
        if (!mTranslateModel.isUpdating())
        {
            if (mTranslateModel.getError() == null)
            {
                // The translation is cached even if the user has moved back to the original tab,
                // and is shown only if the translated tab is still selected.
                mTextTranslation = prepareTextForShowInWebView(mTranslateModel.getTranslation());
                if (mViewSwitcher.getCheckedRadioButtonId() == R.id.radio_text_translated)
                {
                    CommonUtils.loadData(mTextTranslation, mWebView, mScale);
                }
            }
            else if (mTranslateModel.getError().isNetworkError())
            {
                showWarningInternetAlert();
            }
            else if (mTranslateModel.getError().isServerError())
            {
                showWarningServerAlert();
            }
            else
            {
                showErrorUnknownAlert();
            }
        }
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the translation is saved, because onCreate rebuilds the original from the booking
        // data.
        outState.putString(STATE_TEXT_TRANSLATION, mTextTranslation);
    }
}
