/*
 * Hosts a left navigation drawer and a content frame that shows one fragment per drawer tag. The
 * selected tag in mDrawerSelectedTag is the shared state. onCreate picks it from the saved bundle,
 * from a railway saved state in the launch intent, or falls back to the air-search default.
 * showFragment then swaps the fragments, marks the drawer item as selected and updates the toolbar
 * title. A toolbar badge shows the count of active cards; it is refreshed on resume, when the air
 * tab's title is shown, and on successful card-update events. Authorization, login analytics and
 * location permission results are handled here too.
 */
package travel.ozon.mobile.view.start;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.StringMessage;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonConstants;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.GcmHelper;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.HideCustomTitleEvent;
import travel.ozon.mobile.view.common.NotificationActivity;

/**
 * Acts as its own drawer-item, toolbar-click and authorization listener, so one instance handles
 * drawer picks, taps on the notification badge and login completion.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, AuthorizedListener, View.OnClickListener
{
   /**
    * Source of drawer items. Each item's tag selects a content fragment, and its textRes gives the
    * toolbar title for that tag.
    */
   private DrawerAdapter mDrawerAdapter;

   /**
    * Intent extra key read in onCreate. A RailwayFragmentSavedState stored under it forces the
    * railway tab, and the whole extras bundle becomes the arguments of any newly created content
    * fragment.
    */
   public static final String EXTRA_STATE = "state";

   public static final String TAG = "MainActivity";

   public static final String STATE_DRAWER_SELECTED_TAG = "drawerSelectedTag";

   /**
    * Tag of the fragment currently shown in content_frame. It is also the fragment-manager tag
    * used to look that fragment up, so it must match the tag passed to replace in showFragment.
    */
   private String mDrawerSelectedTag;

   private DrawerLayout mDrawerLayout;
   private ActionBarDrawerToggle mDrawerToggle;
   private ListView mListDrawer;
   private TextView mTextAppVersion;

   /**
    * Toolbar views: the custom title is visible only on the air tab, and the badge container is
    * hidden while there are no active cards.
    */
   private View customTitleContainer;
   private TextView customTitleText;
   private Button notificationNumberButton;
   private View notificationLabelContainer;

   public static final String MENU = "Menu";

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Enabled before the layout is inflated, so vector drawables referenced from resources can
      // be loaded through the support library.
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
      setContentViewWithToolbar(R.layout.main);
      customTitleContainer = mToolbar.findViewById(R.id.custom_title_container);
      customTitleText = (TextView) customTitleContainer.findViewById(R.id.text_custom_title);
      notificationNumberButton = (Button) mToolbar.findViewById(R.id.notification_number);
      // The number and its container both open the notifications screen through onClick.
      notificationNumberButton.setOnClickListener(this);
      notificationLabelContainer = mToolbar.findViewById(R.id.notification_label_container);
      notificationLabelContainer.setOnClickListener(this);
      getSupportActionBar().setHomeButtonEnabled(true);

      // Registered here and unregistered in onDestroy, so the onEvent methods receive events only
      // while the activity exists.
      EventBus.getDefault().register(this);
      // A fresh start defaults to the air tab, and a recreated activity restores the tag written
      // in onSaveInstanceState.
      mDrawerSelectedTag = savedInstanceState == null ?
            "AviaFragment" :
            savedInstanceState.getString(STATE_DRAWER_SELECTED_TAG);

      Serializable savedState = null;
      if (getIntent() != null && getIntent().getExtras() != null)
         savedState = getIntent().getExtras().getSerializable(EXTRA_STATE);
      // A railway state in the intent overrides even a restored tag, so the railway fragment is
      // the one that receives those extras as arguments.
      if (savedState != null && savedState instanceof RailwayFragmentSavedState)
         mDrawerSelectedTag = "RailwayFragment";

      mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

         @Override
         public void onDrawerClosed(View view)
         {
            super.onDrawerClosed(view);
         }

         @Override
         public void onDrawerOpened(View drawerView)
         {
            super.onDrawerOpened(drawerView);
            // Sends a Menu analytics event each time the drawer finishes opening.
            MainActivity.this.getApp().getAnalytics().onEvent(IAnalytics.EventType.Menu, null);
         }

         @Override
         public void onDrawerStateChanged(int newState)
         {
            // Runs on every drawer state transition, so dragging the drawer at all aborts an air
            // search, hides toasts and closes the keyboard.
            super.onDrawerStateChanged(newState);
            // abort running search
            stopSearch();
            // hide toasts
            hideTosts();
            // Close keyboard
            CommonUtils.hideKeyboard(MainActivity.this);
         }
      };
      // The tinted theme indicator is used when the drawer indicator is disabled; getUpIndicator
      // returns null if it cannot be built.
      mDrawerToggle.setHomeAsUpIndicator(getUpIndicator());
      mDrawerLayout.setDrawerListener(mDrawerToggle);

      mListDrawer = (ListView) findViewById(R.id.list_drawer);
      mTextAppVersion = (TextView) findViewById(R.id.text_app_version);

      mDrawerAdapter = new DrawerAdapter();
      // Sizes the list to fit every item without scrolling: item height times item count, for
      // example 5 items at 48 px give 240 px.
      mListDrawer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.drawer_item_height) * mDrawerAdapter.getCount();
      mListDrawer.setAdapter(mDrawerAdapter);
      mListDrawer.setOnItemClickListener(this);
      setAppVersion();


      // oldDrawerSelectedTag equals the new tag on this call, so nothing is detached; the fragment
      // is only created, or reattached if it is detached.
      showFragment(mDrawerSelectedTag);

      // GCM registration is attempted only when Play Services are available.
      if (GcmHelper.getInstance().checkPlayServices(this))
      {
         GcmHelper.getInstance().register(this);
      }
   }

   private void setAppVersion()
   {
      // Shows the label, the version name and the version code in the form "label name (code)".
      mTextAppVersion.setText(getString(R.string.drawer_version)+" "+Environment.getVersionName(this)+" ("+Environment.getVersionCode(this)+")");
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // The card count may have changed while the activity was paused, so the badge is recounted
      // on every resume. The Play Services check is repeated with its result ignored.
      updateNotificationButton();
      GcmHelper.getInstance().checkPlayServices(this);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      EventBus.getDefault().unregister(this);
      // Clears all LocaleManager listeners, not only those added by this activity.
      LocaleManager.getInstance().removeListeners();
   }

   @Override
   public void onClick(View v)
   {
      // Any running air search is aborted before the notifications screen opens.
      stopSearch();
      startActivity(new Intent(this, NotificationActivity.class));
   }

   private Drawable getUpIndicator()
   {
      try
      {
         TypedArray a = getSupportActionBar().getThemedContext().obtainStyledAttributes(new int[] {R.attr.homeAsUpIndicator});
         // mutate gives this copy its own state, so the colour filter does not tint other users of
         // the same theme drawable.
         Drawable upIndicator = a.getDrawable(0).mutate();
         upIndicator.setColorFilter(getResources().getColor(R.color.actionbar_item_color), PorterDuff.Mode.SRC_ATOP);
         a.recycle();
         return  upIndicator;
      }
      catch (Throwable e)
      {
         // Any failure, such as the attribute having no drawable, makes getDrawable return null
         // and mutate throw; it is swallowed here and null is returned.
         return null;
      }
   }

   boolean isDrawerVisible()
   {
      // True whenever any part of the drawer shows, including mid-drag, not only when it is fully
      // open.
      return mDrawerLayout.isDrawerVisible(Gravity.LEFT);

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The toggle gets the home button first and opens or closes the drawer; other items fall
      // through to the base class.
      if (mDrawerToggle.onOptionsItemSelected(item))
         return true;

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected boolean needHandleOnHome()
   {
      return false;
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
      // Syncs the indicator with the drawer's restored open or closed state once the view state is
      // restored.
      mDrawerToggle.syncState();
   }

   public void setDrawerIndicatorVisibility(boolean visible)
   {
      mDrawerToggle.setDrawerIndicatorEnabled(visible);

      // Hiding the indicator also locks the drawer closed so it cannot be swiped open; showing it
      // unlocks the drawer again.
      mDrawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
   }

   @Override
   public void onBackPressed()
   {
      // Back first closes the drawer. From a secondary tab such as orders, it returns to the air
      // tab. Only from the air or railway tab does it leave the activity.
      if (mDrawerLayout.isDrawerVisible(Gravity.LEFT))
         mDrawerLayout.closeDrawer(Gravity.LEFT);

      else if (!mDrawerSelectedTag.equals("AviaFragment") && !mDrawerSelectedTag.equals("RailwayFragment"))
         showFragment("AviaFragment");

      else
         super.onBackPressed();
   }

   public void updateDrawer()
   {
      // Invalidation forces the list to rebuild every row, so changed texts and the selected
      // highlight are redrawn.
      mDrawerAdapter.notifyDataSetInvalidated();
   }

   @Override
   public void updateView()
   {
      super.updateView();
      // Refreshes the drawer rows, the title and the version text together so all of them show the
      // current resources.
      updateDrawer();
      updateTitle();
      setAppVersion();
   }

   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
   {
      // showFragment runs only when the clicked tag differs from the current one; the drawer
      // closes either way.
      final String selectedTag = mDrawerAdapter.getItem(position).tag;
      if ( mDrawerSelectedTag != selectedTag)
         showFragment(selectedTag);
      // The drawer closes 500 ms after the tap, not at once.
      view.postDelayed
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
         }
         , 500
      );
   }

   @Override
   public void onAuthorized()
   {
      // Authorization is forwarded only to the current tab's fragment, and only if it implements
      // AuthorizedListener.
      final Fragment fragment = getSupportFragmentManager().findFragmentByTag(mDrawerSelectedTag);
      if (fragment instanceof AuthorizedListener)
         ((AuthorizedListener)fragment).onAuthorized();
   }

   private void stopSearch()
   {
      // Only the air fragment has a search to abort, so on other tabs this does nothing.
      if (mDrawerSelectedTag.equals("AviaFragment"))
      {
         AviaFragment aviaFragment = (AviaFragment) getSupportFragmentManager().findFragmentByTag("AviaFragment");
         if (aviaFragment != null)
            aviaFragment.abortSearch();
      }
   }


   private void updateNotificationButton()
   {
      // Starts at zero, so a database failure hides the badge instead of showing a stale number.
      long active_cards = 0;
      try
      {
         // Counts the cards that are active at the current time.
         active_cards = DbUtils.countActiveCards(getBaseContext(), System.currentTimeMillis());
      }
      catch (SQLiteException ex)
      {
         Log.e(TAG, "exception during count active cards" + ex.getMessage());
      }

      // For example, a count of 3 shows the container with the text "3"; a count of 0 or a failed
      // count hides it.
      if ( active_cards <= 0)
         notificationLabelContainer.setVisibility(View.GONE);
      else
      {
         notificationLabelContainer.setVisibility(View.VISIBLE);
         final String labelText = String.valueOf(active_cards);
         notificationNumberButton.setText(labelText);
      }
   }



   public void onEvent(HideCustomTitleEvent event)
   {
      // Stays hidden until updateTitle runs for the air tab and shows it again.
      customTitleContainer.setVisibility(View.GONE);
   }

   public void onEvent(OrdersUpdateManager.InfoCardsUpdatedEvent event)
   {
      // Only error-free updates recount; after an error the badge keeps its previous number.
      if (!event.isWithError())
         updateNotificationButton();
   }

   /**
    * Switches the content in one transaction. When the tag changes, it detaches the previous tab's
    * fragment, which keeps it in the manager for later reattach, and removes any LoginFragment. It
    * then creates the new tab's fragment or reattaches it. The field and the drawer selection
    * change before the commit, so updateTitle already sees the new tag.
    */
   private void showFragment(String tag)
   {
      final String oldDrawerSelectedTag = mDrawerSelectedTag;
      mDrawerSelectedTag = tag;

      mDrawerAdapter.setSelectedTag(tag);

      FragmentManager mFragmentManager = getSupportFragmentManager();

      FragmentTransaction ft = mFragmentManager.beginTransaction();
      Fragment oldFragment = mFragmentManager.findFragmentByTag(oldDrawerSelectedTag);
      Fragment newFragment = mFragmentManager.findFragmentByTag(mDrawerSelectedTag);
      // Detaching only when the tag changes keeps the current fragment in place when the same tag
      // is shown again.
      if (oldFragment != null && !tag.equals(oldDrawerSelectedTag))
      {
         ft.detach(oldFragment);
         Fragment fragment = mFragmentManager.findFragmentByTag("LoginFragment");
         if (fragment != null)
            ft.remove(fragment);
      }

      if (newFragment == null)
      {
         // On a first visit the fragment is built with the intent extras as arguments and added
         // under its tag, so later findFragmentByTag calls find it.
         newFragment = getContentFragment(tag);
         newFragment.setArguments(getIntent().getExtras());
         ft.replace(R.id.content_frame, newFragment, tag);
      }
      else if (newFragment.isDetached())
      {
         // A fragment detached by an earlier switch is reattached rather than rebuilt, which keeps
         // its instance.
         ft.attach(newFragment);
      }

      ft.commit();

      updateTitle();

      CommonUtils.hideKeyboard(this);
   }

   public void showLoginFragment()
   {
      showLoginFragment(R.id.content_frame, false);
   }

   @Override
   public void updateTitle()
   {
      // Non-air tabs use the plain action-bar title from the matching drawer item's textRes. The
      // air tab clears that title, shows the custom title view and refreshes the badge.
      if (!mDrawerSelectedTag.equals("AviaFragment"))
      {
         customTitleContainer.setVisibility(View.GONE);
         // Linear search over the drawer items; a tag with no matching item leaves the title
         // unchanged.
         for (int i = 0; i < mDrawerAdapter.getCount(); i++)
         {
            if (mDrawerSelectedTag.equals(mDrawerAdapter.getItem(i).tag))
            {
               getSupportActionBar().setTitle(mDrawerAdapter.getItem(i).textRes);
               break;
            }
         }
      }
      else
      {
         getSupportActionBar().setTitle(null);
         customTitleContainer.setVisibility(View.VISIBLE);
         customTitleText.setText(getResources().getString(R.string.avia_title));
         updateNotificationButton();
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // The toggle needs configuration changes to update its indicator.
      mDrawerToggle.onConfigurationChanged(newConfig);
   }

   /**
    * Maps each drawer tag to a new fragment instance; the preferences tag uses that fragment's
    * getInstance instead of a constructor.
    */
   private Fragment getContentFragment(String tag)
   {
      Fragment fragment = null;
      if ("AviaFragment".equals(tag))
      {
         fragment = new AviaFragment();
      }
      else
         if ("OrdersFragment".equals(tag))
         {
            fragment = new OrdersFragment();
         }
         else
            if ("AccountFragment".equals(tag))
            {
               fragment = new AccountFragment();
            }
            else
               if ("ProfileFragment".equals(tag))
               {
                  fragment = new ProfileFragment();
               }
               else
                  if (OfferFragment.TAG.equals(tag))
                  {
                     fragment = new OfferFragment();
                  }
                  else
                     if ("SupportFragment".equals(tag))
                     {
                        fragment = new SupportFragment();
                     }
                     else
                        if ("RailwayFragment".equals(tag))
                        {
                           fragment = new RailwayFragment();
                        }
                        else
                           if ("PreferenceFragment01".equals(tag))
                           {
                              fragment = PreferenceFragment01.getInstance();
                           }

      return fragment;
   }

   /** {@inheritDoc} */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Saved so onCreate can restore the same tab after recreation.
      outState.putString(STATE_DRAWER_SELECTED_TAG, mDrawerSelectedTag);
   }

   @Override
   protected boolean isStartTransitionAnimationsEnabled()
   {
      return  true;
   }

   @Override
   protected boolean isFinishTransitionAnimationsEnabled()
   {
      return  false;
   }

   @Subscribe
   public void onEvent(Profile.AuthorizationResult event)
   {
      // Logs the user id and sends a UserAuth analytics event carrying the id under "eventValue".
      Map<String, Object> values = new HashMap<>();
      CommonUtils.logI(TAG,"Profile.AuthorizationResult userId: " + event.getUserId());
      values.put("eventValue", event.getUserId());
      getApp().getAnalytics().onEvent(IAnalytics.EventType.UserAuth, values);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
         // coarse location request
         case CommonConstants.OZON_PERMISSION_ACCESS_COARSE_LOCATION: {
            // Both location cases record that the permission was asked, whether it was granted or
            // denied.
            Preferences.INSTANCE.locationPermissionAsked.set(true);
            // An empty grantResults array, as Android returns for an interrupted request, counts
            // as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               CommonUtils.logD(TAG, "PERMISSION_ACCESS_COARSE_LOCATION  granted...");
            } else {
               CommonUtils.logD(TAG, "PERMISSION_ACCESS_COARSE_LOCATION  denied...");
            }
            break;
         }

         // fine location request
         case CommonConstants.OZON_PERMISSION_ACCESS_FINE_LOCATION: {
            Preferences.INSTANCE.locationPermissionAsked.set(true);
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // A fine-location grant posts an UPDATE_LOCATION_IN_BUBBLE message with empty text
               // for EventBus subscribers.
               EventBus.getDefault().post(new StringMessage(StringMessage.TypeMessage.UPDATE_LOCATION_IN_BUBBLE, ""));
               CommonUtils.logD(TAG, "PERMISSION_ACCESS_FINE_LOCATION  granted...");
            } else {
               CommonUtils.logD(TAG, "PERMISSION_ACCESS_FINE_LOCATION  denied...");
            }
            break;
         }
      }
   }

}
