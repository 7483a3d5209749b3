package travel.ozon.mobile.view.common;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import travel.ozon.mobile.R;

/**
 * Like ProgressBarActivity, but with fixed item orders and an extra Print item.
 */
public class RefreshPrintBarActivity extends BaseActivity {
	private ProgressBar mProgress;
	private boolean mIsProgressVisible;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mProgress = new ProgressBar(getSupportActionBar().getThemedContext());
	}

	/**
	 * Добавлять ли к ProgressBar еще кнопку Update для принудительного обновления данных.
	 */
    protected boolean addUpdateIcon() { return true; }

	/**
	 * Событие от нажатия иконки Принудительное обновление.
	 * Если наследники возвращают true в addUpdateIcon(), то желательно перепределять этот метод, дабы что-то происходило
	 */
	protected void onUpdateClick() {
	}

	/**
	 * Событие от нажатия иконки Печать (доступна с API 19).
	 * Наследникам желательно перепределять этот метод, дабы что-то происходило
	 */
	protected void onPrintClick() {
	}

    /**
     * Print (0) sorts before Refresh and progress (1).
     */
    private static final int PRINT_POSITION = 0;
    private static final int REFRESH_POSITION = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItemProgress = menu.add(0, R.string.common_loading, REFRESH_POSITION, "");
		MenuItemCompat.setActionView(menuItemProgress, mProgress);
		MenuItemCompat.setShowAsAction(menuItemProgress, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		menuItemProgress.setVisible(mIsProgressVisible);
		if (addUpdateIcon()) {
			MenuItem menuItemUpdate = menu.add(0, R.string.common_update, REFRESH_POSITION, R.string.common_update);
			menuItemUpdate.setIcon(R.drawable.ic_action_refresh);
			MenuItemCompat.setShowAsAction(menuItemUpdate, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menuItemUpdate.setVisible(!mIsProgressVisible);
		}
		// Print is added only on API 19 (KITKAT) and newer. Like Update, it is hidden while
		// progress is visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			MenuItem menuItemUpdate = menu.add(0, R.string.common_print, PRINT_POSITION, R.string.common_print);
			menuItemUpdate.setIcon(R.drawable.ic_print_white);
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
			case R.string.common_print:
				onPrintClick();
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
		if (mIsProgressVisible != visible) {
			mIsProgressVisible = visible;
			// The menu is rebuilt only when the value changes.
			invalidateOptionsMenu();
		}
	}
}
