/*
 * Base fragment that reports each lifecycle step to the app's analytics and manages listeners on
 * model objects. Listeners registered through registerModelListener are stored in a list. They are
 * attached on every resume, after which updateView runs. They are detached on pause, temporarily
 * unless the fragment is being removed or its activity is finishing. The class also blocks
 * repeated activity launches through a flag on the host BaseActivity, and hide removes the
 * fragment, pops the back stack and hides the keyboard.
 */
package travel.ozon.mobile.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.locations.LocationsFragment;
import travel.ozon.mobile.view.utils.MenuColorizer;
import travel.ozon.mobile.view.utils.UpdatableView;

public class BaseFragment extends Fragment implements UpdatableView {
    /**
     * Entries are only appended, never removed, so the same model and listener pairs are
     * reattached on every resume.
     */
    private List<Pair<ModelBase, ModelBase.Listener>> mModelListeners = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three conditions must hold: the activity is restoring after its process was killed,
        // the subclass opts in, and a fragment with that dialog tag still exists.
        if (getBaseActivity().isAfterKilling(savedInstanceState) && needDismissAlertDialogAfterKilling()
                && getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null) {
            AlertDialogFragment.dismiss(getBaseActivity(), "AlertDialogFragment");
        }
        getApp().getAnalytics().onCreate(this);
    }
    
    /**
     * Subclasses return true to drop a leftover alert dialog after restoration; by default the
     * dialog is kept.
     */
    protected boolean needDismissAlertDialogAfterKilling() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        getApp().getAnalytics().onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().onResume(this);
        // Listeners attached here are detached again in onPause, so they are active only while the
        // fragment is resumed.
        addModelListeners();
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getAnalytics().onPause(this);
        // Passes true when the fragment is only being paused, for example on a configuration
        // change, so the model can treat the removal as temporary.
        removeModelsListeners(isTemporaryRemoving());
    }

    @Override
    public void onStop() {
        super.onStop();
        getApp().getAnalytics().onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the fragment is being removed or its activity is finishing, listeners are removed
        // again with the permanent flag.
        if (!isTemporaryRemoving()) {
            removeModelsListeners(false);
        }
    }

    /**
     * True only while neither this fragment is being removed nor its activity is finishing.
     */
    private boolean isTemporaryRemoving() {
        return !isRemoving() && !getBaseActivity().isFinishing();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getBaseActivity().onFragmentDetached(getTag());
    }

    /**
     * The activity's flag stops double taps from launching twice. The first call starts the intent
     * and sets the flag, and later calls do nothing while the flag stays set.
     */
    public void startActivityOneInstance(Intent intent) {
        if (!getBaseActivity().isStartActivityClicked()) {
            super.startActivity(intent);
            getBaseActivity().setStartActivityClicked();
            getBaseActivity().applyTransitionAnimations(false, getBaseActivity().isTransitionAnimationsHorizontal());
        }
    }

    /**
     * Same guard as startActivityOneInstance; the result comes back to this fragment through its
     * request code.
     */
    public void startActivityForResultOneInstance(Intent intent, int requestCode) {
        if (!getBaseActivity().isStartActivityClicked()) {
            super.startActivityForResult(intent, requestCode);
            getBaseActivity().setStartActivityClicked();
            getBaseActivity().applyTransitionAnimations(false, getBaseActivity().isTransitionAnimationsHorizontal());
        }
    }

    @Override
    public void updateView() {}

    public void updateTitle() {

    }

    protected ActionBar getSupportActionBar() {
        return getBaseActivity().getSupportActionBar();
    }

    protected FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /**
     * A null model or listener is ignored without error. The listener goes into the model's cache
     * at once but is attached only on the next onResume. Registering the same pair twice stores it
     * twice.
     */
    public void registerModelListener(ModelBase model, ModelBase.Listener listener) {
        if (model != null && listener != null) {
            Pair<ModelBase, ModelBase.Listener> pair = new Pair<>(model, listener);
            mModelListeners.add(pair);
            pair.first.addListenerToCache(pair.second);
        }
    }

    private void addModelListeners() {
        for (Pair<ModelBase, ModelBase.Listener> pair : mModelListeners) {
            pair.first.addListener(pair.second);
        }
    }

    public void removeModelsListeners(boolean temporarily) {
        for (Pair<ModelBase, ModelBase.Listener> pair : mModelListeners) {
            pair.first.removeListener(pair.second, temporarily);
        }
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public App getApp() {
        return App.getInstance();
    }

    public Model getModel() {
        return getApp().model;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isAdded()) {
            // The resource color is used only while the fragment is attached, because getResources
            // needs a host.
            MenuColorizer.colorMenu(menu, getResources().getColor(R.color.actionbar_item_color));
        } else {
            // Fallback color when resources are not available (fragment not attached)
            MenuColorizer.colorMenu(menu, -16865);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                if (needHideFragmentOnHome()) {
                    hide();
                }
                break;
            default:
                break;
        }
        // The item is always reported as not consumed, even after home hides the fragment.
        return false;
    }

    protected boolean needHideFragmentOnHome() {
        return true;
    }

    public void hide() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null) {
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            if (ft != null) {
                ft.remove(this);
                if (this instanceof LocationsFragment) {
                    // Committing while allowing state loss avoids the exception that commit throws
                    // after the activity has saved its state.
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
                // The count is read right after commit, which runs asynchronously, so the removal
                // may not have happened yet.
                if (supportFragmentManager.getBackStackEntryCount() > 0) {
                    supportFragmentManager.popBackStack();
                }
                CommonUtils.hideKeyboard(getActivity());
            }
        }
    }
}
