/*
 * Declares two package-private abstract hooks that each concrete calendar fragment must implement
 * on top of BaseFragment.
 */
package travel.ozon.mobile.view.start.calendar;

import travel.ozon.mobile.view.common.BaseFragment;

public abstract class BaseCalendarFragment extends BaseFragment {
    abstract void hideQuickDateChoose();
    abstract void showArcsDatesClearedDialog();
}
