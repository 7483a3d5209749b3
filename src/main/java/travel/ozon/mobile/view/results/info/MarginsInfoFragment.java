/*
 * Shows a static info screen: it inflates its layout, sets the action bar title when its view is
 * created, and notifies the hosting activity on destroy. getInstance takes no arguments, so the
 * fragment carries no arguments or state of its own.
 */
package travel.ozon.mobile.view.results.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.BaseFragment;

/**
 * Tells about the service fee included in train prices. Opened from UFSView's info icon over the
 * host's content; it sets its own title, and the host restores its title in
 * {@link IMarginsInfo#onMarginsInfoFragmentDestroyed()}.
 */
public class MarginsInfoFragment extends BaseFragment {
    public static final String TAG = "MarginsInfoFragment";

    public static MarginsInfoFragment getInstance() {
        return new MarginsInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // framework adds the returned view itself.
        return inflater.inflate(R.layout.margins_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no support action bar, the title is simply left unchanged.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.margins_info_title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // instanceof is false for null, so the callback is skipped when the fragment is no longer
        // attached to an activity.
        if (getActivity() instanceof IMarginsInfo) {
            ((IMarginsInfo) getActivity()).onMarginsInfoFragmentDestroyed();
        }
    }

    /**
     * Implemented by the activities that show this fragment.
     */
    public interface IMarginsInfo {
        /**
         * Called from the fragment's onDestroy, after its own super.onDestroy has run.
         */
        void onMarginsInfoFragmentDestroyed();
    }
}
