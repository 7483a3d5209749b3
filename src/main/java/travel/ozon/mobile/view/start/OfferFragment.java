/*
 * Shows an offer page from the app's bundled HTML assets in a WebView. On first creation only, it
 * also increments the analytics checkout count. It reads form offer data from the settings
 * database and logs it; any exception there gives an empty string.
 */
package travel.ozon.mobile.view.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseFragment;

public class OfferFragment extends BaseFragment
{
   public static final String TAG = "OfferFragment";

   private WebView mWebView;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.web, container, false);

      mWebView = (WebView)view.findViewById(R.id.web);

      CommonUtils.prepareWebView(mWebView, true);
      mWebView.loadUrl("file:///android_asset/htmls/ru_offer.html");

      // Skipped when the fragment is recreated, so a rotation does not count the checkout twice.
      if ( savedInstanceState == null)
      {
         getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
      }
      String ret = getFormOfferData();
      CommonUtils.logD(TAG,"FormOfferData: " + ret);
      return view;
   }

   /**
    * Returns the stored value, or an empty string if the lookup throws; IllegalStateException is
    * logged separately from every other exception.
    */
   private String getFormOfferData()
   {
      try
      {
         String val = App.getInstance().model.settingsDatabaseModel.geFormOfferData();
         return  val;
      }
      catch (IllegalStateException e)
      {
         CommonUtils.logE(TAG,"IllegalStateException during json convert " + e);
      }
      catch (Exception e)
      {
         CommonUtils.logE(TAG,"Exception during json convert " + e);
      }
      return "";
   }

}
