/*
 * Supplies a fixed list of TrainDetailsCarriageView pages to a ViewPager, using each view itself
 * as the page key, so isViewFromObject is a plain identity check. Pages other than the first are
 * added to and removed from the container through posted runnables, which run later from the
 * container's message queue rather than inside the pager's call.
 */
package travel.ozon.mobile.view.results.train_details;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TrainDetailsPagerAdapter extends PagerAdapter {

    private final int FIRST_POSITION = 0;
    List<TrainDetailsCarriageView> listCarriageView = new ArrayList<>();

    public TrainDetailsPagerAdapter(List<TrainDetailsCarriageView> listCarriageView) {
        this.listCarriageView = listCarriageView;
    }

    /**
     * Does not change the pager's current page. It scrolls every page except the given one back to
     * its top; for example, position 1 of three resets pages 0 and 2.
     */
    public void setCurrentItem(int position) {
        for (int i = 0; i < listCarriageView.size(); i++) {
            if (i != position) listCarriageView.get(i).scrollToTop();
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Only the first page is attached right away; the others are attached via a posted runnable.
        if (position == FIRST_POSITION) {
            container.addView(listCarriageView.get(position));
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    container.addView(listCarriageView.get(position));
                }
            };
            container.post(r);
        }
        return listCarriageView.get(position);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Mirrors instantiateItem: the first page is removed at once and the others later via
        // post, so a page's posted add and remove run in the order they were queued.
        if (position == FIRST_POSITION) {
            container.removeView((View) object);
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    container.removeView((View) object);
                }
            };
            container.post(r);
        }
    }

    @Override
    public int getCount() {
        return listCarriageView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
