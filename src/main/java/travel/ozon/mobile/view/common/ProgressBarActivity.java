package travel.ozon.mobile.view.common;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import travel.ozon.mobile.R;

/**
 * Базовое активити для использования в самом простом случае:
 * стандартный ProgressBar в ActionBar
 */
public class ProgressBarActivity extends BaseActivity {
	private ProgressBar mProgress;
	private boolean mIsProgressVisible;
    /**
     * Both items are added with this order. Set it before the menu is built.
     */
    private int mProgressMenuItemOrder = 0; // для панели в ActionBar

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The ProgressBar uses the action bar's themed context so it matches the bar's style.
		mProgress = new ProgressBar(getSupportActionBar().getThemedContext());
	}

	/**
	 *  Добавлять ли к ProgressBar еще кнопку Update для принудительного обновления данных.
	 */
    protected boolean addUpdateIcon() { return true; }

	/**
	 * Событие от нажатия иконки Принудительное обновление.
	 * Если наследники возвращают true в addUpdateIcon(), то желательно перепределять этот метод, дабы что-то происходило
	 */
	protected void onUpdateClick() {
	}

    protected void setProgressMenuItemOrder(int mProgressMenuItemOrder) {
        this.mProgressMenuItemOrder = mProgressMenuItemOrder;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids. onOptionsItemSelected matches on
		// R.string.common_update.
		MenuItem menuItemProgress = menu.add(0, R.string.common_loading, mProgressMenuItemOrder, "");
		MenuItemCompat.setActionView(menuItemProgress, mProgress);
		MenuItemCompat.setShowAsAction(menuItemProgress, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// Progress and Update swap places, so exactly one of them is visible.
		menuItemProgress.setVisible(mIsProgressVisible);
		if (addUpdateIcon()) {
			MenuItem menuItemUpdate = menu.add(0, R.string.common_update, mProgressMenuItemOrder, R.string.common_update);
			menuItemUpdate.setIcon(R.drawable.ic_action_refresh);
			MenuItemCompat.setShowAsAction(menuItemUpdate, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menuItemUpdate.setVisible(!mIsProgressVisible);
		}

		return super.onCreateOptionsMenu(menu);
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
	 *  Значение видимости ProgressBar
	 */
	public boolean isProgressVisible() {
		return mIsProgressVisible;
	}

	/**
	 * Установить видимость ProgressBar для ActionBar
	 */
	public void setProgressVisibility(boolean visible) {
		// The menu is rebuilt only when the value actually changes.
		if (mIsProgressVisible != visible) {
			mIsProgressVisible = visible;
			invalidateOptionsMenu();
		}
	}
}
