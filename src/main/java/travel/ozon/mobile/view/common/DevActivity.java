/*
 * A developer settings screen. Tab headers choose which of several panels is shown. The panels
 * hold editors for static debug properties, buttons that trigger model and background-request
 * actions, a browser for app directories and files, and an in-memory log. Every click path ends in
 * updateView, which sets panel visibility, list contents, text and menu items from mCurrentTab and
 * mCurrentFile. Property values live in the static fields near the end. loadAll finds those fields
 * by reflection and loads them, and onStop writes the on-screen values back unless a preferences
 * reset is under way. appendLog feeds the bounded LOG list that the log tab renders.
 */
package travel.ozon.mobile.view.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.BuildConfig;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.preferences.BasePreference;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.buy.RatingView;
import travel.ozon.mobile.view.common.preferences.PropertyBase;
import travel.ozon.mobile.view.common.preferences.PropertyFlag;
import travel.ozon.mobile.view.common.preferences.PropertyRadioGroup;
import travel.ozon.mobile.view.common.preferences.PropertyText;

public class DevActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "DevActivity";
    /**
     * Holds the view id of the last clicked tab header, not a tab index. Every visibility test in
     * updateView compares against these ids, so the screen opens on the common panel.
     */
    private int mCurrentTab = R.id.text_common;
    private ViewGroup mViewCommon, mViewAvia, mViewRailway, mViewPutToInternalStorage, mViewBackgroundTasks;
    private TextView mText;
    private EditText mEditFile, mEditFileName, mEditOrderId;
    private Button mButtonPutToInternalStorage;
    private ListView mListFiles;
    private ArrayAdapter<File> mAdapter;
    /**
     * Set just before preferences are cleared so that onStop does not write the on-screen values
     * back over the cleared store.
     */
    private boolean mDoNotSave = false;
    /**
     * Current node of the storage browser. Null means the root list is shown; a directory shows
     * its children; a regular file shows its text.
     */
    private File mCurrentFile = null;

    public static final String BUILD_TYPE_STAGE = "stage";
    public static final String BUILD_TYPE_DEBUG = "debug";

    public static final int STAGE_HOST_POSITION = 0;
    public static final int DEVELOPMENT_HOST_POSITION = 1;
    public static final int PRODUCTION_HOST_POSITION = 2;

    /**
     * Maps the build type to the default host radio position. For example, a "debug" build gives
     * DEVELOPMENT_HOST_POSITION (1), and any type other than "stage" or "debug" gives
     * PRODUCTION_HOST_POSITION (2). It reads only compile-time constants, so it is safe to call
     * while HOST_OPTION is initialised during class initialisation.
     */
    private static int getHost() {
        int res;
        switch (BuildConfig.BUILD_TYPE) {
            case BUILD_TYPE_STAGE:
                res = STAGE_HOST_POSITION;
                break;
            case BUILD_TYPE_DEBUG:
                res = DEVELOPMENT_HOST_POSITION;
                break;
            default:
                res = PRODUCTION_HOST_POSITION;
                break;
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.dev);
        // Reset on each creation because the field is per instance; only the reset menu action
        // sets it to true.
        mDoNotSave = false;
        mViewCommon = (ViewGroup) findViewById(R.id.view_common);
        mViewAvia = (ViewGroup) findViewById(R.id.view_avia);
        mViewRailway = (ViewGroup) findViewById(R.id.view_railway);
        mViewPutToInternalStorage = (ViewGroup) findViewById(R.id.view_put_to_internal_storage);
        mViewBackgroundTasks = (ViewGroup) findViewById(R.id.view_background_requests);
        mEditOrderId = (EditText) findViewById(R.id.edit_order_id);

        // The adapter starts empty; updateFileList fills it only while the storage tab is active.
        mAdapter = new FileAdapter(this, android.R.layout.test_list_item, new ArrayList<File>());
        mListFiles = (ListView) findViewById(R.id.list_files);
        mListFiles.setOnItemClickListener(this);
        mListFiles.setOnItemLongClickListener(this);
        mListFiles.setAdapter(mAdapter);

        mText = (TextView) findViewById(R.id.text);
        mEditFile = (EditText) findViewById(R.id.edit_file);
        mEditFileName = (EditText) findViewById(R.id.edit_file_name);
        mButtonPutToInternalStorage = (Button) findViewById(R.id.button_put);
        mButtonPutToInternalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the second edit field's contents under the name typed in the first, each
                // read at click time.
                App.getInstance().model.storage.writeStringToInternalStorage(CommonUtils.getTextViewText(mEditFileName), CommonUtils.getTextViewText(mEditFile));
            }
        });

        final TextView text = new TextView(this);
        // Read-only info line; it carries no property tag, so saveAll skips it.
        text.setText("ProGuard " + (Environment.isProguardEnabled() ? "on" : "off") + "\nScreen type " + Environment.getScreenType(this).name());
        mViewCommon.addView(text);

        // Common-panel property views are added in this order; saveAll later walks the same
        // children and saves those tagged with a PropertyBase.
        mViewCommon.addView(HOST_OPTION.getView(this, new String[]{"stage host", "development host", "production host"}, PRODUCTION_HOST_POSITION));
        mViewCommon.addView(DROP_URL.getView(this, "drop if url contains", 16));
        mViewCommon.addView(URL_REPLACE.getView(this, "url replace (find=replace)", 16));
        mViewCommon.addView(CONNECTION_DELAY.getView(this, "connection delay in seconds", 2));
        mViewCommon.addView(DEVICE_BRAND.getView(this, "device brand", 16));
        mViewCommon.addView(DEVICE_MODEL.getView(this, "device model", 16));
        mViewCommon.addView(DEVICE_IMEI.getView(this, "device imei", 2));
        mViewCommon.addView(MOCK_WEBCLIENT.getView(this, "mock web client"));
        mViewCommon.addView(BAD_CONNECTION.getView(this, "33% connection drop"));
        mViewCommon.addView(WRITE_WEB_RESPONCES_TO_LOG.getView(this, "write web responces to log"));
        mViewCommon.addView(NOT_CHECK_FIRST_COPY_DATABASE.getView(this, "not check first copy database"));
        mViewCommon.addView(ALWAYS_REQUEST_FULL_SYNCHRONIZATION.getView(this, "always request full synchronization"));
        mViewCommon.addView(ALWAYS_ALLOW_ORDER_BUY_BUTTON.getView(this, "always allow order buy button"));
        mViewCommon.addView(EMULATE_NOT_AUTHORIZED_RESPONSE.getView(this, "emulate not authorized response"));

        // Action buttons carry no property tag and are therefore ignored by saveAll.
        Button buttonUnauthorize = new Button(this);
        buttonUnauthorize.setText("unauthorize");
        buttonUnauthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Environment.unauthorize(true);
            }
        });
        mViewCommon.addView(buttonUnauthorize);

        Button buttonClearPassengers = new Button(this);
        buttonClearPassengers.setText("clear passengers");
        buttonClearPassengers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModel().passengers.requestRemoveAllPassengersSync();
            }
        });
        mViewCommon.addView(buttonClearPassengers);

        Button buttonClearRatingPreferences = new Button(this);
        buttonClearRatingPreferences.setText("clear rating preferences");
        buttonClearRatingPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingView.clear();
            }
        });
        mViewCommon.addView(buttonClearRatingPreferences);

        mViewAvia.addView(FARES_DRAW_RECTANGLE.getView(this, "fares draw test rectangle"));
        mViewAvia.addView(FARES_RESULTS_NOT_ALLOW_OUTDATE.getView(this, "fares results not allow outdate"));
        mViewAvia.addView(BUY_CHECK_AVAILABILITY_NOT_ALLOW_OUTDATE.getView(this, "buy check availability not allow outdate"));
        mViewAvia.addView(BUY_CHECK_AVAILABILITY_LESS_PRICE.getView(this, "buy check availability less price"));
        mViewAvia.addView(BUY_CHECK_AVAILABILITY_MORE_PRICE.getView(this, "buy check availability more price"));

        mViewRailway.addView(RAILWAY_SEAT_TEXT_RECT_VISIBLE.getView(this, "carriage seat text rect visible"));


        // The cast assumes this flag's getView returns a CheckBox. The listener saves the flag on
        // every toggle, not only when the screen stops.
        final CheckBox checkBackgroundRequestsCheckTokenSuccessful = (CheckBox) BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL.getView(this, "background requests check token successful");
        checkBackgroundRequestsCheckTokenSuccessful.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL.save(checkBackgroundRequestsCheckTokenSuccessful);
            }
        });
        mViewBackgroundTasks.addView(checkBackgroundRequestsCheckTokenSuccessful);

        Button buttonPushNotApprovedCard = new Button(this);
        buttonPushNotApprovedCard.setText("push not approved save card");
        buttonPushNotApprovedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three save-card buttons share the order id typed into mEditOrderId, read at
                // the moment of the click.
                getModel().backgroundRequestsModel.pushNotApprovedSaveCardRequest(CommonUtils.getTextViewText(mEditOrderId));
            }
        });
        mViewBackgroundTasks.addView(buttonPushNotApprovedCard);

        Button buttonPushApproveSaveCardRequest = new Button(this);
        buttonPushApproveSaveCardRequest.setText("push approve save card request");
        buttonPushApproveSaveCardRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModel().backgroundRequestsModel.pushApproveSaveCardRequest(CommonUtils.getTextViewText(mEditOrderId));
            }
        });
        mViewBackgroundTasks.addView(buttonPushApproveSaveCardRequest);

        Button buttonPushRemoveNotApprovedSaveCardRequest = new Button(this);
        buttonPushRemoveNotApprovedSaveCardRequest.setText("push remove not approved save card request");
        buttonPushRemoveNotApprovedSaveCardRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModel().backgroundRequestsModel.pushRemoveNotApprovedSaveCardRequest(CommonUtils.getTextViewText(mEditOrderId));
            }
        });
        mViewBackgroundTasks.addView(buttonPushRemoveNotApprovedSaveCardRequest);

        Button buttonOnAuthorized = new Button(this);
        buttonOnAuthorized.setText("on authorized");
        buttonOnAuthorized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModel().backgroundRequestsModel.onAuthorized();
            }
        });
        mViewBackgroundTasks.addView(buttonOnAuthorized);

        Button buttonOnAppStarted = new Button(this);
        buttonOnAppStarted.setText("on app started");
        buttonOnAppStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModel().backgroundRequestsModel.onAppStarted();
            }
        });
        mViewBackgroundTasks.addView(buttonOnAppStarted);

        // All tab headers route to onClick below, which uses the clicked view's id as the new tab.
        findViewById(R.id.text_common).setOnClickListener(this);
        findViewById(R.id.text_avia).setOnClickListener(this);
        findViewById(R.id.text_railway).setOnClickListener(this);
        findViewById(R.id.text_storage).setOnClickListener(this);
        findViewById(R.id.text_log).setOnClickListener(this);
        findViewById(R.id.text_put_to_storage).setOnClickListener(this);
        findViewById(R.id.text_background_requests).setOnClickListener(this);
        // Closes the screen at once when the UI is driven by the platform's automated monkey
        // tester.
        if (ActivityManager.isUserAMonkey())
            finish();
    }

    @Override
    public void onClick(View view) {
        // Switching tabs always returns the storage browser to its root list.
        mCurrentTab = view.getId();
        mCurrentFile = null;
        updateView();
        switch (view.getId()) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource ids double as menu item ids, and onOptionsItemSelected switches on
        // those same ids.
        menu.add(0, R.string.common_reset, 0, "Clear preferences");
        menu.add(0, R.string.common_delete, 0, "Delete all files");
        menu.add(0, R.string.common_close, 0, "Clear");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The two file actions are visible only on the storage tab and "Clear" only on the log
        // tab. updateView calls invalidateOptionsMenu, so this runs again after every change.
        menu.findItem(R.string.common_reset).setVisible(R.id.text_storage == mCurrentTab);
        menu.findItem(R.string.common_delete).setVisible(R.id.text_storage == mCurrentTab);
        menu.findItem(R.string.common_close).setVisible(R.id.text_log == mCurrentTab);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_close:
                // Empties the in-memory log and redraws, so an open log tab shows no entries.
                LOG.clear();
                updateView();
                break;
            case R.string.common_delete:
                // Deletes the direct children of the current node. When the node is a regular
                // file, listFiles returns null and nothing is deleted.
                if (mCurrentFile != null) {
                    final File[] list = mCurrentFile.listFiles();
                    if (list != null)
                        for (final File file : list)
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                    updateView();
                }
                break;
            case R.string.common_reset:
                // The flag must be set before the process exits so that a pending onStop does not
                // re-save the widget values. The clear is committed synchronously, so it is stored
                // before System.exit ends the process.
                mDoNotSave = true;
                BasePreference.getPrefs().edit().clear().commit();
                System.exit(0);
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the four property panels are saved; the put-to-storage panel holds no property
        // views.
        if (!mDoNotSave) {
            saveAll(mViewCommon);
            saveAll(mViewAvia);
            saveAll(mViewRailway);
            saveAll(mViewBackgroundTasks);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selecting an entry descends into it; updateView then lists a directory or shows a file's
        // text.
        mCurrentFile = mAdapter.getItem(position);
        updateView();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final File file = mAdapter.getItem(position);
        // The app's cache and files directories cannot be deleted from here. Returning false
        // leaves the long click unconsumed for them.
        boolean result = !getCacheDir().equals(file) && !getFilesDir().equals(file);
        if (result) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            updateView();
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFile != null) {
            // Back walks up one level. From the files or cache directory it goes straight to the
            // root list. Only when nothing is selected does back leave the screen.
            mCurrentFile = mCurrentFile.equals(getFilesDir()) || mCurrentFile.equals(getCacheDir()) ? null : mCurrentFile.getParentFile();
            updateView();
        } else
            super.onBackPressed();
    }

    @Override
    public void updateView() {
        // The subtitle shows the selected path only on the storage tab; it is cleared in every
        // other case.
        getSupportActionBar().setSubtitle(R.id.text_storage == mCurrentTab && mCurrentFile != null ? mCurrentFile.getAbsolutePath() : null);
        if (R.id.text_storage == mCurrentTab) {
            updateFileList();
        }
        // The list is shown on the storage tab for the root list or a directory, and hidden when a
        // regular file is selected so that mText can take its place.
        final boolean showListFiles = R.id.text_storage == mCurrentTab && (mCurrentFile == null || mCurrentFile.isDirectory());
        mViewCommon.setVisibility(R.id.text_common == mCurrentTab ? View.VISIBLE : View.GONE);
        mViewAvia.setVisibility(R.id.text_avia == mCurrentTab ? View.VISIBLE : View.GONE);
        mViewRailway.setVisibility(R.id.text_railway == mCurrentTab ? View.VISIBLE : View.GONE);
        mViewPutToInternalStorage.setVisibility(R.id.text_put_to_storage == mCurrentTab ? View.VISIBLE : View.GONE);
        mViewBackgroundTasks.setVisibility(R.id.text_background_requests == mCurrentTab ? View.VISIBLE : View.GONE);
        mListFiles.setVisibility(showListFiles ? View.VISIBLE : View.GONE);
        // Because && binds tighter than ||, the text is visible on the log tab, or on the storage
        // tab with a regular file selected.
        mText.setVisibility(R.id.text_log == mCurrentTab || R.id.text_storage == mCurrentTab && mCurrentFile != null && mCurrentFile.isFile() ? View.VISIBLE : View.GONE);
        if (R.id.text_storage == mCurrentTab && mCurrentFile != null && mCurrentFile.isFile()) {
            // The file is read back by its name alone through the storage model, not by its full
            // path.
            mText.setText(App.getInstance().model.storage.readStringFromInternalStorage(mCurrentFile.getName()));
        } else if (R.id.text_log == mCurrentTab) {
            // Log entries are joined with a blank line between them, in insertion order, oldest
            // first.
            final StringBuilder sb = new StringBuilder();
            for (final String s : LOG)
                sb.append(s).append("\n\n");
            mText.setText(sb.toString());
        }
        invalidateOptionsMenu();
    }

    private void updateFileList() {
        // At the root the list holds one entry, a fixed data directory path, from which the user
        // browses down.
        if (mCurrentFile == null) {
            mAdapter.clear();
            mAdapter.add(new File("/data/data/travel.ozon.mobile.dev/"));
        } else if (mCurrentFile.isDirectory()) {
            mAdapter.clear();
            // listFiles() returns null for directories that cannot be read
            final File[] files = mCurrentFile.listFiles();
            if (files != null)
                mAdapter.addAll(files);
        }
    }

    /**
     * Shows each file by name rather than by the full path that ArrayAdapter would take from
     * toString.
     */
    private class FileAdapter extends ArrayAdapter<File> {

        public FileAdapter(final Context context, final int resource, final List<File> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The cast relies on the row layout passed to the adapter having a TextView as its
            // root, as ArrayAdapter requires for resource-only construction.
            final TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getName());
            final int padding = CommonUtils.getStandardGap(DevActivity.this);
            view.setPadding(padding, padding, padding, padding);
            return view;
        }
    }

    /**
     * Property definitions found by getAllControls. URL_REPLACE, DROP_URL, BAD_CONNECTION and
     * WRITE_WEB_RESPONCES_TO_LOG use the plain constructors with only a default. The others use
     * the Persistent variants with a key string.
     */
    public static final PropertyRadioGroup HOST_OPTION = new PropertyRadioGroup.Persistent(getHost(), "hostOptions");
    public static final PropertyText DEVICE_BRAND = new PropertyText.Persistent("", "deviceBrand");
    public static final PropertyText DEVICE_MODEL = new PropertyText.Persistent("", "deviceModel");
    public static final PropertyText DEVICE_IMEI = new PropertyText.Persistent("", "deviceImei");
    public static final PropertyText URL_REPLACE = new PropertyText("");
    public static final PropertyText CONNECTION_DELAY = new PropertyText.Persistent("", "connectionDelay");
    public static final PropertyText DROP_URL = new PropertyText("");
    public static final PropertyFlag MOCK_WEBCLIENT = new PropertyFlag.Persistent(false, "mockWebClient");
    public static final PropertyFlag BAD_CONNECTION = new PropertyFlag(false);
    public static final PropertyFlag WRITE_WEB_RESPONCES_TO_LOG = new PropertyFlag(false);
    public static final PropertyFlag NOT_CHECK_FIRST_COPY_DATABASE = new PropertyFlag.Persistent(false, "notCheckFirstCopyDatabase");
    public static final PropertyFlag ALWAYS_REQUEST_FULL_SYNCHRONIZATION = new PropertyFlag.Persistent(false, "alwaysRequestFullSynchronization");
    public static final PropertyFlag ALWAYS_ALLOW_ORDER_BUY_BUTTON = new PropertyFlag.Persistent(false, "alwaysAllowOrderBuyButton");
    public static final PropertyFlag EMULATE_NOT_AUTHORIZED_RESPONSE = new PropertyFlag.Persistent(false, "emulateNotAuthorizedResponse");
    public static final PropertyFlag FARES_DRAW_RECTANGLE = new PropertyFlag.Persistent(false, "faresDrawRectangle");
    public static final PropertyFlag FARES_RESULTS_NOT_ALLOW_OUTDATE = new PropertyFlag.Persistent(false, "faresResultsNotAllowOutdate");
    public static final PropertyFlag BUY_CHECK_AVAILABILITY_NOT_ALLOW_OUTDATE = new PropertyFlag.Persistent(false, "buyCheckAvailabilityNotAllowOutdate");
    public static final PropertyFlag BUY_CHECK_AVAILABILITY_LESS_PRICE = new PropertyFlag.Persistent(false, "buyCheckAvailabilityLessPrice");
    public static final PropertyFlag BUY_CHECK_AVAILABILITY_MORE_PRICE = new PropertyFlag.Persistent(false, "buyCheckAvailabilityMorePrice");
    public static final PropertyFlag RAILWAY_SEAT_TEXT_RECT_VISIBLE = new PropertyFlag.Persistent(false, "railwaySeatTextRectVisible");
    public static final PropertyFlag BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL = new PropertyFlag.Persistent(false, "backgroundRequestsCheckTokenSuccessful");

    /**
     * Static, so it can be called without this screen being open. It loads every property field
     * that getAllControls finds.
     */
    public static void loadAll() {
        final List<PropertyBase> controls = getAllControls();
        for (final PropertyBase c : controls)
            c.load();
    }

    /**
     * Looks only at direct children. Each child whose tag is a PropertyBase saves itself from that
     * view; nested views and untagged buttons are skipped.
     */
    private void saveAll(final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View view = viewGroup.getChildAt(i);
            if (view.getTag() instanceof PropertyBase) {
                final PropertyBase prop = (PropertyBase) viewGroup.getChildAt(i).getTag();
                prop.save(view);
            }
        }
    }

    private static List<PropertyBase> getAllControls() {
        final List<PropertyBase> result = new ArrayList<>();
        // getFields returns only public fields, so a property declared non-public would be missed
        // by loadAll. A new public static PropertyBase field is picked up with no other change.
        for (final Field f : DevActivity.class.getFields()) {
            if ((f.getModifiers() & Modifier.STATIC) != 0 && PropertyBase.class.isAssignableFrom(f.getType()))
                try {
                    // For a static field the argument to Field.get is ignored. A field that cannot
                    // be read is logged and left out of the result.
                    final PropertyBase ctrl = (PropertyBase) f.get(DevActivity.class);
                    result.add(ctrl);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

    /**
     * A bounded, in-memory history of log text that does not survive a process restart; only
     * appendLog and the "Clear" menu action change it.
     */
    private static final LinkedList<String> LOG = new LinkedList<>();

    public static void appendLog(String text) {
        // Each entry is cut to at most 508 characters, so a 600-character text keeps its first
        // 508. Once the list exceeds 508 entries, the oldest are dropped; adding the 509th entry
        // evicts the first one.
        LOG.add(text.length() > 508 ? text.substring(0, 508) : text);
        while (LOG.size() > 508)
            LOG.removeFirst();
    }

}
