/*
 * Fragment that holds one view model object of any type and calls setRetainInstance, so the object
 * set here survives the host's recreation across configuration changes.
 */
package travel.ozon.mobile.model.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ViewModelFragment<ViewModel> extends Fragment {

    public static final String TAG = "ViewModelFragment";

    private ViewModel mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    public void setViewModel(ViewModel viewModel) {
        mViewModel = viewModel;
    }

    public ViewModel getViewModel() {
        return mViewModel;
    }
}
