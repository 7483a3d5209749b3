/*
 * Hosts two child fragments in a pager, the train details page at position 0 and the route page at
 * position 1. Its pages are switched through selectRoutePage and selectTrainPage. The view is
 * inflated and bound in onCreateView, init builds the adapter in onViewCreated, and the binding is
 * released in onDestroyView. Page changes update the position that getSelectedPage returns and
 * show a short toast.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.ViewPagerEx;

public class TrainDetailsFragmentContainer extends BaseFragment implements ViewPager.OnPageChangeListener {
    public static final String TAG = "TrainDetailsFragmentContainer";
    /**
     * Set from the inflated view in onCreateView; showText uses it to make toasts.
     */
    private Context mContext;
    private Toast toast;
    /**
     * Updated only by onPageSelected; it starts at 0 to match the pager's first page.
     */
    private int currentPageSelected = 0;

    /**
     * Pager positions; they must match the order in which init adds the fragments.
     */
    public static final int TRAIN_DETAILS_FRAGMENT_POSITION = 0;
    public static final int TRAIN_DETAILS_ROUTE_FRAGMENT_POSITION = 1;

    @DebugLog
    public static TrainDetailsFragmentContainer getInstance(){
        TrainDetailsFragmentContainer trainDetailsFragmentContainer = new TrainDetailsFragmentContainer();
        return trainDetailsFragmentContainer;
    }

    @Bind(R.id.train_details_fragment_container)
    ViewPagerEx trainDetailsFragmentContainer;
    TrainDetailsFragmentPagerAdapter pagerAdapter;

    @DebugLog
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @DebugLog
    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_train_details_container, container, false);
        mContext = v.getContext();
        ButterKnife.bind(this, v);
        return v;
    }

    @DebugLog
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables options-menu callbacks so onCreateOptionsMenu can clear the menu while this
        // fragment is shown.
        setHasOptionsMenu(true);
        init();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @DebugLog
    private void init() {
        // List order sets the page positions the constants refer to, so reordering it changes what
        // each constant selects.
        List<Fragment> items = new ArrayList<>();
        items.add(TrainDetailsFragment.getInstance());
        items.add(TrainDetailsRouteViewFragment.getInstance());
        // The child fragment manager ties the pages to this fragment rather than to the activity.
        pagerAdapter = new TrainDetailsFragmentPagerAdapter(getChildFragmentManager(), items);
        // Scrolling is turned off on the pager, and pages are changed through the select methods.
        trainDetailsFragmentContainer.setScrollEnabled(false);
        trainDetailsFragmentContainer.setAdapter(pagerAdapter);
        trainDetailsFragmentContainer.addOnPageChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound pager field; the adapter field keeps the old adapter until init runs
        // again.
        ButterKnife.unbind(this);
    }

    public void selectRoutePage() {
        // Animated switch; when the page actually changes, onPageSelected records it and shows the
        // toast.
        trainDetailsFragmentContainer.setCurrentItem(TRAIN_DETAILS_ROUTE_FRAGMENT_POSITION, true);
    }

    public void selectTrainPage() {
        trainDetailsFragmentContainer.setCurrentItem(TRAIN_DETAILS_FRAGMENT_POSITION, true);
    }

    /***
     *
     * @return {@link TrainDetailsFragmentContainer#TRAIN_DETAILS_FRAGMENT_POSITION} or {@link TrainDetailsFragmentContainer#TRAIN_DETAILS_ROUTE_FRAGMENT_POSITION}
     */
    public int getSelectedPage() {
        return currentPageSelected;
    }

    /**
     * Inner class holding the fragments it was given, so getItem returns the same instance each
     * time. FragmentPagerAdapter calls getItem only when no fragment for that position is already
     * in the child manager.
     */
    class TrainDetailsFragmentPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> items = new ArrayList<>();

        public TrainDetailsFragmentPagerAdapter(FragmentManager fm, List<Fragment> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPageSelected = position;
        // With two pages, any position other than 0 can only be the route page at 1.
        if (position == 0) {
            showText("Выбор мест");
        } else {
            showText("Полный маршрут");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setMsg(String msg) {
        CommonUtils.logD(TAG, msg);
    }

    private void showText(String string) {
        // Cancels a still-visible earlier toast so quick page changes show only the latest
        // message.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(mContext, string, Toast.LENGTH_SHORT);
        toast.show();
    }
}
