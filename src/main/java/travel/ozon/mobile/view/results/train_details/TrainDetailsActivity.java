/*
 * The host screen for train details: it shows a content layout with a toolbar, binds its fragment
 * container and adds TrainDetailsFragment once under a fixed tag. Fragments reach it through
 * ITrainDetailsActivity to open RailwayBuyActivity, and through callbacks that restore the details
 * fragment's toolbar after a route or margins-info fragment is destroyed.
 * getContainerForFragments() exposes the container id, which UFSView checks before showing
 * MarginsInfoFragment.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.buy.RailwayBuyActivity;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.results.info.MarginsInfoFragment;

public class TrainDetailsActivity extends BaseActivity implements ITrainDetailsActivity,
        TrainDetailsHeaderVH.ITrainDetailsHeader, MarginsInfoFragment.IMarginsInfo {

    public static final String TAG = "TrainDetailsActivity";

    @Bind(R.id.train_details_main_container)
    FrameLayout trainDetailsMainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turned on before the layout is set so that vector drawables referenced by views in it
        // can be inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentViewWithToolbar(R.layout.train_details_activity);
        // Must follow setContentViewWithToolbar so the container exists, and must precede
        // setFragment because addFragment reads the container's id.
        ButterKnife.bind(this);

        setFragment();
    }

    private void setMsg(String msg) {
        CommonUtils.logD(TAG, msg);
    }

    public void setFragment() {
        addFragment(TrainDetailsFragment.getInstance(), "TrainDetailsFragment", false);
    }

    private void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        // The tag check stops a duplicate being added when the fragment manager already holds the
        // fragment, such as when the activity is recreated with saved state.
        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(trainDetailsMainContainer.getId(), fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both go through onBack, so each uses the default
        // back-stack handling.
        onBack();
    }

    @Override
    protected boolean needHandleOnHome() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onBack() {
        super.onBackPressed();
    }

    @Override
    public void onRouteFragmentDestroyed() {
        // Looks the fragment up by the tag used in setFragment; the cast relies on that tag only
        // ever holding a TrainDetailsFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TrainDetailsFragment");
        if (fragment != null) {
            ((TrainDetailsFragment) fragment).setToolbar();
        }
    }

    @Override
    public void onMarginsInfoFragmentDestroyed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TrainDetailsFragment");
        if (fragment != null) {
            ((TrainDetailsFragment) fragment).setToolbar();
        }
    }

    @Override
    public void toRailwayBuyActivity(Bundle bundle) {
        Intent intent = new Intent(this, RailwayBuyActivity.class);
        // The bundle is nested under "seats_info" and not merged into the intent's extras.
        intent.putExtra("seats_info", bundle);
        startActivityOneInstance(intent);
    }

    private TrainDetailsFragmentContainer getTrainDetailsFragmentContainer() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag("TrainDetailsFragmentContainer") != null ?
                (TrainDetailsFragmentContainer) fm.findFragmentByTag("TrainDetailsFragmentContainer") : null;
    }

    @Override
    public int getContainerForFragments() {
        return trainDetailsMainContainer.getId();
    }
}
