package travel.ozon.mobile.view.common;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;

import travel.ozon.mobile.R;

/**
 * Базовый фрагмент для использования в самом простом случае:
 * стандартный ProgressBar в ActionBar
 * 
 */
public class ProgressBarFragment extends BaseFragment {
	private ProgressBar mProgress;
	private boolean mIsProgressVisible = false;
	private int mProgressMenuItemOrder = 0; // для панели в ActionBar
    private int messageToSent; // id пункта меню с ProgressBar, если фрагмент отправляет сообщение
    private boolean usedToSent = false;          //использует фрагмент отправку сообщения на сервер или нет

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setHasOptionsMenu is needed so that onCreateOptionsMenu is called for this fragment.
		mProgress = new ProgressBar(getSupportActionBar().getThemedContext());
		setHasOptionsMenu(true);
	}

	/**
	 * Добавлять ли к ProgressBar еще кнопку Update для принудительного обновления данных.
	 */
    protected boolean addUpdateIcon() {
        return true;
    }

    /**
     * Menu item id used for the progress item in send mode. Set it before the menu is built.
     */
    public void setProgressMassage(int stringRes) {
        messageToSent = stringRes;
    }

    public void setFragmentUsedToSent(boolean sentMessage) {
        usedToSent = sentMessage;
    }

    /**
     * Событие от нажатия иконки "Принудительное обновление".
     * Если наследники возвращают true в addUpdateIcon(), то желательно перепределять этот метод, дабы что-то происходило
     */
    protected void onUpdateClick() {
    }

	protected void setProgressMenuItemOrder(int mProgressMenuItemOrder) {
		this.mProgressMenuItemOrder = mProgressMenuItemOrder;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItemProgress;
        // In send mode, the progress item takes messageToSent as its id. The Update item is
        // replaced by a send item shown only if there is room. Clicks on the send item are not
        // handled here.
        if (usedToSent) {
            menuItemProgress = menu.add(0, messageToSent, mProgressMenuItemOrder, "");
        } else {
            menuItemProgress = menu.add(0, R.string.common_loading, mProgressMenuItemOrder, "");
        }
		MenuItemCompat.setActionView(menuItemProgress, mProgress);
		MenuItemCompat.setShowAsAction(menuItemProgress, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		menuItemProgress.setVisible(mIsProgressVisible);
		if (addUpdateIcon() && !usedToSent) {
			MenuItem menuItemUpdate = menu.add(0, R.string.common_update, mProgressMenuItemOrder, R.string.common_update);
			menuItemUpdate.setIcon(R.drawable.ic_action_refresh);
			MenuItemCompat.setShowAsAction(menuItemUpdate, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menuItemUpdate.setVisible(!mIsProgressVisible);
		}
        if (usedToSent) {
            MenuItem menuItemUpdate = menu.add(0, R.string.support_sent, mProgressMenuItemOrder, R.string.support_sent);
            MenuItemCompat.setShowAsAction(menuItemUpdate, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            // The send item is hidden while progress is shown, so a second send cannot start.
            menuItemUpdate.setVisible(!mIsProgressVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_update:
                onUpdateClick();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
	 * Значение видимости ProgressBar
	 */
	public boolean isProgressVisible() {
		return mIsProgressVisible;
	}

	/**
	 * Установить видимость ProgressBar для ActionBar
	 *
	 */
	public void setProgressVisibility(boolean visible) {
		if (mIsProgressVisible != visible) {
			mIsProgressVisible = visible;
			// A fragment has no menu of its own, so the activity's menu is rebuilt.
			getBaseActivity().invalidateOptionsMenu();
		}
	}
}
