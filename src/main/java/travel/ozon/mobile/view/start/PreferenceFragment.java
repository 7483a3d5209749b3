/*
 * Settings screen that shows the current app language and switches it between Russian and English
 * when the language row is tapped. Views are bound in onCreateView, the LocaleManager singleton is
 * fetched by init from onViewCreated, and the bindings are released in onDestroy. The language
 * label is refreshed after each switch.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.BaseFragment;

public class PreferenceFragment extends BaseFragment {


  public static final String TAG = "PreferenceFragment";

  @Bind(R.id.text_locale)
  TextView textLocale;
  @Bind(R.id.text_title_locale)
  TextView textTitleLocale;

  private Context mContext;
  private LocaleManager manager;


  public static PreferenceFragment getInstance() {

    PreferenceFragment fragment = new PreferenceFragment();

    return fragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.preference_fragment, container, false);
    // Kept so later label updates can read string resources.
    mContext = v.getContext();
    ButterKnife.bind(this, v);
    return v;
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    init();
  }

  @OnClick(R.id.ll_item_language)
  void onLanguageItemClick() {
    // Only "ru" switches to English; any other language, for example "de", switches to Russian.
    if (manager.getLocale().getLanguage().toLowerCase().equals("ru")) {
      manager.changeLocale("en");
    } else {
      manager.changeLocale("ru");
    }
    // Refreshes the labels for the new locale, then asks the host BaseActivity to update its own
    // views.
    invalidateCurrentLanguage();
    ((BaseActivity) getActivity()).updateView();

  }


  private void init() {
    manager = LocaleManager.getInstance();
    invalidateCurrentLanguage();
  }

  private void invalidateCurrentLanguage() {
    // The title is read from resources on each call instead of being fixed at inflation.
    textTitleLocale.setText(mContext.getResources().getString(R.string.preference_language));
    // The language code is shown upper-cased, for example "ru" becomes "RU".
    final String languageStr = manager.getLocale().getLanguage().toUpperCase();
    textLocale.setText(languageStr);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    ButterKnife.unbind(this);
  }
}
