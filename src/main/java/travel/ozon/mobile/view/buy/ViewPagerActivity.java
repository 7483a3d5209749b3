/*
 * Shows a list of document URLs, passed in the launching intent, as swipeable WebView pages with a
 * dot indicator, and lets the toolbar print the page on screen. The pager's adapter builds one
 * WebView per page and, through setPrimaryItem, keeps mWebView on the visible one, which printing
 * and scrollView use. Page-change callbacks drive the indicator: it shows while pages scroll,
 * hides when a page is touched and highlights the selected page. Back steps to the previous page
 * before it leaves the activity.
 */
package travel.ozon.mobile.view.buy;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.RefreshPrintBarActivity;

public class ViewPagerActivity extends RefreshPrintBarActivity implements ViewPager.OnPageChangeListener {

  public static final String URLS_LIST_KEY = "UrlsListKey";
  public static final String TAG = "DocumentsActivity";
  private ArrayList<String> urlsList = new ArrayList<String>();
  private ViewPager mPager;
  private PagerAdapter mPagerAdapter;
  /**
   * The page on screen once the pager has set its primary item. Print and scroll act on it.
   */
  private WebView mWebView;
  private ViewPagerIndicator indicator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentViewWithToolbar(R.layout.scrolled_web);
    // The title comes from the stored current-order JSON. It uses the aeroexpress title when
    // present and a fixed string when parsing gives null; otherwise the toolbar keeps its default
    // title.
    DocumentsResponseType documentsResponseType = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class);

    if (documentsResponseType != null) {
      if (documentsResponseType.aeroexpress != null && documentsResponseType.aeroexpress.title != null)
        getSupportActionBar().setTitle(documentsResponseType.aeroexpress.title);
    } else {
      getSupportActionBar().setTitle(getString(R.string.orders_aeroexpress) + " ");
    }
    // Replaces the empty initial list; the adapter and the indicator both size themselves from it.
    urlsList = getIntent().getStringArrayListExtra(URLS_LIST_KEY);

    mPager = (ViewPager) findViewById(R.id.pager);
    mPager.addOnPageChangeListener(this);
    mPagerAdapter = new ScreenSlidePagerAdapter();
    mPager.setAdapter(mPagerAdapter);
    indicator = (ViewPagerIndicator) findViewById(R.id.indicator_dots);
    // setDotsCount also highlights the first dot, so the indicator starts on page 0.
    indicator.setDotsCount(urlsList.size());

    // Counts a checkout only on a fresh start, not when the activity is recreated from saved
    // state.
    if (savedInstanceState == null) {
      getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
    }
  }

  @Override
  protected void onUpdateClick() {
  }

  @Override
  protected void onPrintClick() {
    createWebPrintJob(mWebView);
  }

  public void scrollView() {
    // Scrolls the current page back to its top after 100 ms. mWebView is read when the delay ends,
    // so if the page changes meanwhile, the new page is the one scrolled.
    mWebView.postDelayed(new Runnable() {
      @Override
      public void run() {
        mWebView.scrollTo(0, 0);
      }
    }, 100);

  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void createWebPrintJob(WebView webView) {
    // Below KitKat there is no print API, so the request does nothing. The job name is the app
    // name with the document suffix appended.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
      PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
      String jobName = getString(R.string.app_name) + getResources().getString(R.string.common_print_doc_name);
      printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }
  }

  @Override
  public void onBackPressed() {
    // Back moves one page left until the first page, where it closes the activity.
    if (mPager.getCurrentItem() == 0) {
      super.onBackPressed();
    } else {
      mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Any pager scroll brings back the indicator after a touch on a page has hidden it.
    indicator.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPageSelected(int position) {
    indicator.selectPage(position);

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private class ScreenSlidePagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return urlsList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      // ViewPager also builds neighbouring pages, so this assignment can leave mWebView on an
      // off-screen page until setPrimaryItem runs.
      View v = getLayoutInflater().inflate(R.layout.web, collection, false);
      mWebView = (WebView) v.findViewById(R.id.web);
      mWebView.getSettings().setUseWideViewPort(true);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.getSettings().setBuiltInZoomControls(true);

      CommonUtils.prepareWebView(mWebView, true);

      mWebView.loadUrl(urlsList.get(position));
      mWebView.setInitialScale(1);
      // Returns false so the WebView still handles the touch for scrolling and zoom; the touch
      // only hides the indicator.
      mWebView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          indicator.setVisibility(View.GONE);
          return false;
        }
      });
      ((ViewPager) collection).addView(v, 0);

      return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
      collection.removeView((View) view);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      if (object != null) {
        mWebView = (WebView) ((View) object).findViewById(R.id.web);
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
}
