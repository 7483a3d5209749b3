/*
 * Base activity for the app's screens that wires lifecycle callbacks to the application's
 * analytics, to registered model listeners and to an optional cursor model, and keeps shared UI
 * helpers in one place. Subclasses build their layout through setContentViewWithToolbar, get a
 * view model that outlives recreation from restoreOrCreateViewModel, and register listeners that
 * are attached in onResume and detached in onPause. A pending-dialog queue and a set of shown
 * fragment tags go into the saved state and come back in onCreate. Launch helpers block double
 * starts until the next onResume, and apply paired transition animations on start and on finish.
 */
package travel.ozon.mobile.view.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.common.Creator;
import travel.ozon.mobile.model.common.CursorModel;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.ModelError;
import travel.ozon.mobile.model.common.ViewModelFragment;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.MenuColorizer;
import travel.ozon.mobile.view.utils.MessageStringId;
import travel.ozon.mobile.view.utils.UpdatableView;

/**
 * Implements the alert listener with an empty body and UpdatableView with an empty updateView, so
 * subclasses override only what they need.
 */
public abstract class BaseActivity  extends AppCompatActivity implements AlertDialogFragment.AlertDialogListener, UpdatableView {

    public static final String	            TAG						        = BaseActivity.class.getSimpleName();



    /** Задержка анимированного запуска дочерей. */
    public static final int                 START_ANIMATION_DELAY_AFTER_ACTIVITY_STARTED    = 200;

    /**
     * Static, so it is shared by every BaseActivity in the process: it starts true when the class
     * loads and becomes false once any instance reaches onDestroy, and nothing here sets it back
     * to true.
     */
    private static boolean                 sIsAfterKilling      = true;
    protected static final String	        EXTRA_RETURN			        = "return";


    protected Toolbar mToolbar;
    /**
     * Each pair holds a model and its listener in registration order; entries are added by
     * registerModelListener and nothing here ever removes them, so one listener registered twice
     * is attached twice on each resume.
     */
    private final List<Pair<ModelBase, ModelBase.Listener>> mModelListeners = new ArrayList<>();
    private ProgressDialog	                mProgress;
    private ProgressDialog	                mProgressInitialize;
    /**
     * Optional; when it is null, onStart and onStop skip the cursor calls.
     */
    private CursorModel mCursorModel;

    private Toast	                        mToast;
    private Toast	                        mToastFullScreen;

    /**
     * Set by the one-instance launch helpers and cleared in onResume, so only the first launch
     * request between two resumes goes through.
     */
    private boolean                         mStartActivityClicked;
    public static final String              STATE_DIALOG_QUEUE      = "dialogQueue";
    public static final String              STATE_EXISTS_FRAGMENTS  = "existsFragments";


    /**
     * Stored as an ArrayList of Bundles under STATE_DIALOG_QUEUE on save and appended back in
     * onCreate.
     */
    private final LinkedList<Bundle> mDialogQueue = new LinkedList<>();
    /**
     * Replaced wholesale by the saved set in onCreate, so it must stay a HashSet to survive the
     * cast there.
     */
    private HashSet<String> mExistFragments = new HashSet<>();
    private RelativeLayout mViewContentParent;
    private ViewGroup mViewContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApp().getAnalytics().onCreate(this);
        if (savedInstanceState != null) {
            // Takes the set saved in onSaveInstanceState under STATE_EXISTS_FRAGMENTS, so fragment
            // tags recorded before recreation still count for isFragmentExists.
            mExistFragments = (HashSet<String>) savedInstanceState.getSerializable(STATE_EXISTS_FRAGMENTS);
            ArrayList<Bundle> oldQueue = savedInstanceState.getParcelableArrayList(STATE_DIALOG_QUEUE);
            // If the queue already has entries and the saved list is not empty, the first saved
            // entry is dropped before the rest are appended; with an empty queue the whole saved
            // list is appended as is.
            if(mDialogQueue.size() != 0 && oldQueue.size() != 0) {
                oldQueue.remove(0);
            }
            mDialogQueue.addAll(oldQueue);
        }
    }





    protected void setContentViewWithToolbar(int layoutResID) {
        // The real layout is empty_layout, whose view_content_staff RelativeLayout receives the
        // toolbar first and then the content, so getContentView returns null until this method has
        // run.
        super.setContentView(R.layout.empty_layout);
        mViewContentParent = (RelativeLayout) findViewById(R.id.view_content_staff);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Only the orders_passengers layout gets toolbar_custom_navigation; every other layout id
        // gets the plain toolbar layout.
        if(layoutResID != R.layout.orders_passengers) {
            mToolbar = (Toolbar) layoutInflater.inflate(R.layout.toolbar, mViewContentParent, false);
        } else {
            mToolbar = (Toolbar) layoutInflater.inflate(R.layout.toolbar_custom_navigation, mViewContentParent, false);
        }
        mViewContentParent.addView(mToolbar);
        // Inflating with the parent but attachToRoot false makes the parent generate the layout
        // params, which is why the next line can cast them to RelativeLayout.LayoutParams.
        mViewContent = (ViewGroup) layoutInflater.inflate(layoutResID, mViewContentParent, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewContent.getLayoutParams();
        // Places the content under the view with id toolbar, so both toolbar layouts must give
        // their root that id or the content overlaps the toolbar.
        params.addRule(RelativeLayout.BELOW, R.id.toolbar);
        mViewContentParent.addView(mViewContent);
        setSupportActionBar(mToolbar);
        // Relies on setSupportActionBar having just installed mToolbar, so getSupportActionBar is
        // not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    protected ViewGroup getContentView(){
        return mViewContent;
    }
    public boolean isAfterKilling(Bundle savedInstanceState) {
        // True only for a recreated activity (state bundle present) when no BaseActivity in this
        // process has yet reached onDestroy, for example after the process was restarted and the
        // screen rebuilt from saved state.
        return savedInstanceState != null && sIsAfterKilling;
    }
    public Toolbar getmToolbar() {
        return mToolbar;
    }
    public void setmToolbar(Toolbar mToolbar) {
        this.mToolbar = mToolbar;
    }

    /**
     * Looks up a headless fragment under the fixed tag ViewModelFragment and returns the view
     * model it holds; the creator runs only on first use or when the found fragment holds null.
     */
    protected <ViewModel> ViewModel restoreOrCreateViewModel(Creator<ViewModel> viewModelCreator) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        ViewModelFragment<ViewModel> viewModelFragment = (ViewModelFragment<ViewModel>) fragmentManager
                .findFragmentByTag("ViewModelFragment");
        ViewModel viewModel;
        if (viewModelFragment == null) {
            viewModel = viewModelCreator.create();
            viewModelFragment = new ViewModelFragment<>();
            viewModelFragment.setViewModel(viewModel);
            // The add is committed, not run at once, so the fragment appears in the manager only
            // after the transaction executes.
            fragmentManager.beginTransaction().add(viewModelFragment, "ViewModelFragment").commit();
        } else {
            viewModel = viewModelFragment.getViewModel();
            // Covers a fragment that is found again but whose view model is gone; a fresh model is
            // created and stored back into that same fragment.
            if (viewModel == null) {
                viewModel = viewModelCreator.create();
                viewModelFragment.setViewModel(viewModel);
            }
        }
        return viewModel;
    }
    @Override
    protected void onStart() {
        super.onStart();
        getApp().getAnalytics().onStart(this);
        getApp().onActivityStart(this);

        if (mCursorModel != null) {
            mCursorModel.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApp().getAnalytics().onStop(this);
        getApp().onActivityStop(this);

        if (mCursorModel != null) {
            // Passes whether the activity is finishing and whether this stop is part of a
            // configuration change, so the cursor model can tell a final stop from a rotation.
            mCursorModel.onStop(isFinishing(), isChangingConfigurations());
        }
    }
    /**
     * Subclasses return false to leave focus where the framework puts it on creation and on
     * restore.
     */
    protected boolean needClearFocusInOnCreate() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (needClearFocusInOnCreate() && mViewContentParent != null) {
            /** Фокус в полях ввода - это не что нам сейчас нужно(с) */
            mViewContentParent.setFocusable(true);
            mViewContentParent.setFocusableInTouchMode(true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only on a fresh start: the root container takes focus so no input field gets it first.
        if (needClearFocusInOnCreate() && savedInstanceState == null && mViewContentParent != null) {
            /** Фокус в полях ввода - это не что нам сейчас нужно(с) */
            mViewContentParent.setFocusable(true);
            mViewContentParent.setFocusableInTouchMode(true);
            mViewContentParent.requestFocus();
        }

        if (getSupportActionBar() != null) {
            // Runs only when an action bar exists, which after setContentViewWithToolbar is the
            // toolbar.
            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().getAnalytics().onResume(this);
        // Re-enables the one-instance launch helpers each time this activity comes back to the
        // front.
        mStartActivityClicked = false;
        // Attaches every listener recorded by registerModelListener; updateView then runs after
        // that, so the first refresh happens with listeners in place.
        addModelListeners();

        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApp().getAnalytics().onPause(this);
        // The init progress dialog is dismissed on every pause, so a subclass that needs it after
        // resuming must show it again.
        setInitProgressDialogVisibility(false);

        // Passes true (temporary removal) on a normal pause and false when the activity is
        // finishing, matching the cleanup in onDestroy.
        removeModelsListeners(!isFinishing());
    }

    /**
     * Обработка результата запроса на использование разрешения.
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        outState.putParcelableArrayList(STATE_DIALOG_QUEUE, new ArrayList<Bundle>(mDialogQueue));
        outState.putSerializable(STATE_EXISTS_FRAGMENTS, mExistFragments);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed and their fields set to null before the activity goes.
        setInitProgressDialogVisibility(false);
        hideProgress();

        if (isFinishing()) {
            /**
             * Если activity уничтожается, удаляем все слушатели бесповоротно.
             * Они будут очищены из кеша.
             * При изменении кофигурации- слушатели не будут очищаться из кеша.
             */
            removeModelsListeners(false);
        }
        // Any destroyed instance clears the static flag, so isAfterKilling returns false in every
        // activity from then on.
        sIsAfterKilling = false;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the finish pair of animations is applied; subclasses choose
        // the axis by overriding isTransitionAnimationsHorizontal.
        applyTransitionAnimations(true, isTransitionAnimationsHorizontal());
    }

    protected boolean isTransitionAnimationsHorizontal() {
        return true;
    }

    protected boolean isStartTransitionAnimationsEnabled() {
        return true;
    }

    protected boolean isFinishTransitionAnimationsEnabled() {
        return true;
    }

    /**
     * Picks the enter and exit animation pair; for example finishing horizontally gives left_in
     * entering and right_out_horizontal leaving, and starting vertically gives right_in_vertical
     * entering and left_out leaving.
     */
    void applyTransitionAnimations(boolean isFinishing, boolean isTransitionAnimationsHorizontal) {
        int outAnim = R.anim.left_out;
        int inAnim = R.anim.left_in;
        // Which override gates the animation depends on the direction: finish checks
        // isFinishTransitionAnimationsEnabled, start checks isStartTransitionAnimationsEnabled;
        // when it returns false nothing is overridden.
        if (isFinishing ? isFinishTransitionAnimationsEnabled() : isStartTransitionAnimationsEnabled()) {
            if (isTransitionAnimationsHorizontal) {
                overridePendingTransition((isFinishing) ? inAnim : R.anim.right_in_horizontal,
                        (isFinishing) ? R.anim.right_out_horizontal : outAnim);
            } else {
                overridePendingTransition((isFinishing) ? inAnim : R.anim.right_in_vertical,
                        (isFinishing) ? R.anim.right_out_vertical : outAnim);
            }
        }
    }

    boolean isStartActivityClicked() {
        return mStartActivityClicked;
    }

    void setStartActivityClicked() {
        mStartActivityClicked = true;
    }

    public void startActivityOneInstance(Intent intent) {
        // A second call before the next onResume is ignored, so a double tap opens one activity.
        if (!mStartActivityClicked) {
            super.startActivity(intent);
            setStartActivityClicked();
            applyTransitionAnimations(false, isTransitionAnimationsHorizontal());
        }
    }

    /**
     * Same guard as the one-argument version, but the caller picks the animation axis instead of
     * the subclass override.
     */
    public void startActivityOneInstance(Intent intent, boolean isTransitionAnimationsHorizontal) {
        if (!mStartActivityClicked) {
            super.startActivity(intent);
            setStartActivityClicked();
            applyTransitionAnimations(false, isTransitionAnimationsHorizontal);
        }
    }

    public void startActivityForResultOneInstance(Intent intent, int requestCode) {
        if (!mStartActivityClicked) {
            super.startActivityForResult(intent, requestCode);
            setStartActivityClicked();
            applyTransitionAnimations(false, isTransitionAnimationsHorizontal());
        }
    }

    public void startActivityOneInstanceClearTask(Class<?> cls) {
        // The two flags together start the activity as the root of a new task and clear the old
        // task's activities.
        startActivityOneInstance(new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Returns the live list, not a copy, so changes by callers are what onSaveInstanceState saves.
     */
    public LinkedList<Bundle> getDialogQueue() {
        return mDialogQueue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recolors menu items with actionbar_item_color each time the menu is prepared.
        MenuColorizer.colorMenu(menu, getResources().getColor(R.color.actionbar_item_color));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, including home after it is handled, so subclasses that
        // call super still see false.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home pops the fragment back stack while it has entries and finishes the activity
                // only when it is empty; for example with two entries, two taps pop both and a
                // third finishes.
                if(needHandleOnHome()) {
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        finish();
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Subclasses return false to handle the home button themselves.
     */
    protected boolean needHandleOnHome(){
        return true;
    }

    /**
     * При закрытии диалога. Нажатие на кнопку или возникновение другого события.
     *
     * @param dialogFragment - Диалог.
     * @param which          - 0, кнопка не нажата. Иначе евет
     *                       определяется в зависимости от
     *                       переданных значений в
     *                       AlertDialogFragment.show.
     */
    @Override
    public void onButtonClick(DialogFragment dialogFragment, int which) {
        // Nothing TODO override the method.
    }


    /**
     * Помечает CursorModel активити, чтобы ее корректно запускали и останавливали
     */
    public void registerCursorModel(CursorModel mCursorModel) {
        // Keeps only one cursor model; a later call replaces the earlier one, which then gets no
        // start or stop calls.
        this.mCursorModel = mCursorModel;
    }

    /**
     * Регистрирует слушатель ModelBase.
     * <p/>
     * Слушатели отключаются автоматически в onPause().
     * Если Activity уничтожается - сразу очищаются из кеша.
     *
     * @param model    - модель данных.
     * @param listener - слушатель.
     */
    public void registerModelListener(ModelBase model, ModelBase.Listener listener) {
        Pair<ModelBase, ModelBase.Listener> pair = new Pair<>(model, listener);
        mModelListeners.add(pair);
        // Puts the listener in the model's cache at once, while addListener itself waits for the
        // next onResume.
        pair.first.addListenerToCache(pair.second);
    }

    /**
     * Добавляет зарегистрированные в registerModelListener() слушатели.
     */
    private void addModelListeners() {
        for (Pair<ModelBase, ModelBase.Listener> pair : mModelListeners) {
            // Each registered pair is added again on every resume, matching the removal done in
            // onPause.
            pair.first.addListener(pair.second);
        }
    }

    /**
     * Отключает и очищает от ссылок слушатели. Ссылки на слушатели обязательно очищаются, иначе будет memory leak.
     *
     * @param temporarily - true, если слушатель нужно временно убрать.
     */
    protected void removeModelsListeners(boolean temporarily) {
        for (Pair<ModelBase, ModelBase.Listener> pair : mModelListeners) {
            // The flag is handed on to the model unchanged: true on a normal pause, false when
            // finishing.
            pair.first.removeListener(pair.second, temporarily);
        }
    }

    /**
     * Показ/скрытие информационной надписи.
     *
     * @param visibility true - показать, false - скрыть.
     */
    protected void setInitProgressDialogVisibility(final boolean visibility) {
        if (visibility) {
            // A new dialog is shown only when none is showing, so repeated true calls do not stack
            // dialogs.
            if (mProgressInitialize == null || !mProgressInitialize.isShowing()) {
                mProgressInitialize = ProgressDialog.show(this, null, getString(R.string.common_loading), false, false);
            }
        } else {
            if (mProgressInitialize != null) {
                // Setting the field to null after dismiss lets the next true call build a fresh
                // dialog.
                mProgressInitialize.dismiss();
                mProgressInitialize = null;
            }
        }
    }

    /**
     * показать ProgressDialog c текстом
     *
     * @param b   true - показать, false - скрыть.
     * @param str текст
     */
    public void setProgressDialogVisibility(boolean b, String str) {
        if (b) {
            // When a dialog is already showing, only its text changes instead of opening a second
            // dialog.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.setMessage(str);
            } else {
                mProgress = ProgressDialog.show(this, null, str, false, false);
            }
        } else {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * показать ProgressDialog c текстом из ресурсов
     *
     * @param b   true - показать, false - скрыть.
     * @param res id ресурса
     */
    public void setProgressDialogVisibility(boolean b, @StringRes int res) {
        // When hiding, the string is not looked up and null is passed, since the hide branch never
        // reads it.
        setProgressDialogVisibility(b, b ? getString(res) : null);
    }

    /**
     * Отображение/сокрытие стандартного pregressDialog, в зависимости от переданного
     * значения
     *
     * @param visible true - отоброзить, false - скрыть.
     */
    public void setProgressDialogVisibility(boolean visible) {
        // Uses the shared common_loading text, the same text as showProgress with no arguments.
        setProgressDialogVisibility(visible, R.string.common_loading);
    }

    /**
     * Clears only mProgress; the init dialog is handled separately by
     * setInitProgressDialogVisibility.
     */
    public void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public Dialog showProgress(int stringId) {
        // Shares mProgress with setProgressDialogVisibility, so either API can update or hide a
        // dialog opened by the other.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage(getString(stringId));
        } else {
            mProgress = ProgressDialog.show(this, null, getString(stringId), false);
        }
        return mProgress;
    }

    public Dialog showProgress() {
        return showProgress(R.string.common_loading);
    }

    public boolean isProgressShowing() {
        return mProgress != null && mProgress.isShowing();
    }

    /**
     * Cancels both toast kinds; the fields are kept, so the next show reuses the same Toast
     * objects.
     */
    public void hideTosts() {
        if (mToast != null) {
            mToast.cancel();
        }
        if (mToastFullScreen != null) {
            mToastFullScreen.cancel();
        }
    }

    public void showToast(int stringId, boolean longDuration) {
        showToast(getString(stringId), longDuration);
    }

    /**
     * Only one toast kind is visible at a time: showing this one cancels the full-screen one
     * first, and showFullScreenToast does the reverse.
     */
    public void showToast(CharSequence cs, boolean longDuration) {
        if (mToastFullScreen != null) {
            mToastFullScreen.cancel();
        }

        if (mToast == null) {
            createToast();
        }
        mToast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The toast uses a custom view, so setText on it expects that view to hold the platform
        // message TextView.
        mToast.setText(cs);
        mToast.show();
    }

    private void createToast() {
        LayoutInflater inflater = getLayoutInflater();
        // Both toast kinds inflate the same toast_full_screen layout; they differ only in vertical
        // offset.
        View layout = inflater.inflate(R.layout.toast_full_screen, (ViewGroup) findViewById(R.id.toast_layout_root));
        mToast = new Toast(getApplicationContext());
        mToast.setView(layout);
        // Stretched across the width and placed at the bottom, lifted by
        // CommonUtils.getStandardSize for this activity.
        mToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, CommonUtils.getStandardSize(this));
    }

    public void showFullScreenToast(int stringId, boolean longDuration) {
        showFullScreenToast(getString(stringId), longDuration);
    }

    public void showFullScreenToast(CharSequence cs, boolean longDuration) {
        if (mToast != null) {
            mToast.cancel();
        }

        if (mToastFullScreen == null) {
            createFullScreenToast();
        }

        mToastFullScreen.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToastFullScreen.setText(cs);
        mToastFullScreen.show();
    }

    private void createFullScreenToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_full_screen, (ViewGroup) findViewById(R.id.toast_layout_root));
        mToastFullScreen = new Toast(getApplicationContext());
        mToastFullScreen.setView(layout);
        // The bottom offset is the sum of four dimension resources, so changing any of them moves
        // this toast.
        mToastFullScreen.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0,
                getResources().getDimensionPixelSize(R.dimen.passengers_clickable_item_height) +
                        getResources().getDimensionPixelSize(R.dimen.passengers_margin_top) +
                        getResources().getDimensionPixelSize(R.dimen.passengers_margin_bottom) +
                        getResources().getDimensionPixelSize(R.dimen.avia_fragment_search_btn_height));
    }

    public boolean isAlertVisible() {
        // Checks only the default alert tag; alerts shown with a custom tag are not seen here.
        return getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null;
    }

    public void showErrorUnknownAlert() {
        showErrorAlert(R.string.common_error_unknown, "AlertDialogFragment");
    }

    public void showWarningInternetAlert() {
        showWarningAlert(R.string.common_error_internet);
    }

    public void showWarningServerAlert() {
        showWarningAlert(R.string.common_error_unknown);
    }

    public void showErrorAlert(int messageStringId) {
        showErrorAlert(messageStringId, "AlertDialogFragment");
    }

    public void showErrorAlert(ModelError modelError) {
        showErrorAlert(modelError, "AlertDialogFragment");
    }

    public void showErrorAlert(ModelError modelError, String tag) {
        // Picks the message id: an error type implementing MessageStringId gives its own id,
        // otherwise a network error gives common_error_internet, and anything else, null included,
        // gives common_error_unknown.
        if (modelError != null && modelError.getErrorType() != null && modelError.getErrorType() instanceof MessageStringId) {
            showErrorAlert(((MessageStringId) modelError.getErrorType()).getMessageStringId(), tag);
        } else {
            showErrorAlert((modelError != null && modelError.isNetworkError()) ? R.string.common_error_internet : R.string.common_error_unknown, tag);
        }
    }

    public void showErrorAlert(int messageStringId, String tag) {
        // Every alert helper hides the progress dialog first, so an alert is never shown under a
        // progress dialog.
        hideProgress();
        // Error alerts pass common_error where warnings pass 0, and pass false for the last
        // argument, where the warning and plain alert helpers take it from the caller or pass
        // true.
        AlertDialogFragment.show(this, tag, android.R.drawable.ic_dialog_alert, R.string.common_error, messageStringId, R.string.common_ok, 0, 0, false);
    }

    public void showWarningAlert(int messageStringId) {
        showWarningAlert(messageStringId, "AlertDialogFragment");
    }

    public void showWarningAlert(int messageStringId, String tag) {
        showWarningAlert(messageStringId, tag, false);
    }

    public void showWarningAlert(int messageStringId, boolean cancelable) {
        showWarningAlert(messageStringId, "AlertDialogFragment", cancelable);
    }

    /**
     * Same as the int variant below, but takes the message as text rather than a resource id.
     */
    public void showWarningAlert(String messageStringId, String tag, boolean cancelable) {
        hideProgress();
        AlertDialogFragment.show(this, tag, android.R.drawable.ic_dialog_alert, 0, messageStringId, R.string.common_ok, 0, 0, cancelable);
    }
    public void showWarningAlert(int messageStringId, String tag, boolean cancelable) {
        hideProgress();
        AlertDialogFragment.show(this, tag, android.R.drawable.ic_dialog_alert, 0, messageStringId, R.string.common_ok, 0, 0, cancelable);
    }

    public void showAlert(int messageStringId) {
        showAlert(messageStringId, "AlertDialogFragment");
    }

    public void showAlert(String messageStringId) {
        showAlert(messageStringId, "AlertDialogFragment");
    }

    public void showAlert(String messageStringId, String tag) {
        hideProgress();
        // Plain alerts pass 0 where warnings pass the alert icon.
        AlertDialogFragment.show(this, tag, 0, 0, messageStringId, R.string.common_ok, 0, 0, true);
    }

    public void showAlert(int messageStringId, String tag) {
        hideProgress();
        AlertDialogFragment.show(this, tag, 0, 0, messageStringId, R.string.common_ok, 0, 0, true);
    }

    public void showAlert(int messageStringId, String tag, boolean cancelable) {
        hideProgress();
        AlertDialogFragment.show(this, tag, 0, 0, messageStringId, R.string.common_ok, 0, 0, cancelable);
    }

    public App getApp() {
        // Casts without a check, so the application class must be App for any lifecycle method
        // here to work.
        return (App) getApplication();
    }

    public Model getModel() {
        return getApp().model;
    }

    public void updateTitle() {
    }


    @Override
    public void updateView() {
        // Nothing to do by default
    }


    public boolean isFragmentExists(String tag){
        // Answers from the tag set, not from the FragmentManager, so a tag stays counted until
        // onFragmentDetached removes it.
        return mExistFragments.contains(tag);
    }

    public void onFragmentShow(String tag){
        // Called by showFragment before the transaction commits, so the tag is counted even before
        // the fragment is attached.
        mExistFragments.add(tag);
    }
    public void onFragmentDetached(String tag){
        mExistFragments.remove(tag);
    }
    public boolean isLoginFragmentExists(){
        return isFragmentExists("LoginFragment");
    }
    public void showLoginFragment(int frameLayout,boolean addToBackStack){
        showLoginFragmentStaff(frameLayout, addToBackStack, null, null);
    }
    protected void showLoginFragment(int frameLayout,boolean addToBackStack,String email,String phone){
        showLoginFragmentStaff(frameLayout, addToBackStack, email, phone);
    }
    private void showLoginFragmentStaff(int frameLayout,boolean addToBackStack,String email,String phone) {
        LoginFragment loginFragment = new LoginFragment();
        // Arguments are set only when an email is given; the phone is then stored even if it is
        // null.
        if(email != null) {
            Bundle bundle = new Bundle();
            bundle.putString("profileEmail", email);
            bundle.putString("phone", phone);
            loginFragment.setArguments(bundle);
        }

        // The login fragment is added without animation under the tag LoginFragment, which is what
        // isLoginFragmentExists checks.
        showFragment(frameLayout, addToBackStack, loginFragment, "LoginFragment",false,false);
    }
    public void showFragment(int frameLayout,boolean addToBackStack,Fragment fragment,String tag,boolean isTransitionAnimation,boolean isTransitionAnimationsHorizontal) {
            onFragmentShow(tag);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if(isTransitionAnimation) {
                if (isTransitionAnimationsHorizontal) {
                    // The custom animations cover enter and exit only, so popping this transaction
                    // off the back stack plays no custom animation.
                    ft.setCustomAnimations(R.anim.right_in_horizontal, R.anim.left_out);
                } else {
                    ft.setCustomAnimations(R.anim.right_in_vertical, R.anim.left_out);
                }
            }
            // Adds rather than replaces, so fragments already in the container stay beneath the
            // new one.
            ft.add(frameLayout, fragment, tag);
            if(addToBackStack) {
                // A null back stack name means home and back pop this transaction like any other
                // entry.
                ft.addToBackStack(null);
            }
            ft.commit();
    }
    /** Возвращает id контейнера, куда можно встраивать фрагменты */
    @IdRes
    public int getContainerForFragments() {
        // Returns 0 by default; subclasses that host fragments override it to return a real
        // container id.
        return 0;
    }

}
