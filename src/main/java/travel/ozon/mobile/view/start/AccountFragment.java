/*
 * Shows the user's account balance and bonus figures, driven by the shared account model taken
 * from getModel(). The fragment registers as that model's listener in onCreate. In
 * onActivityCreated it starts a request when a refresh token exists, or otherwise opens the login
 * screen. Each onStateChanged shows an alert for a finished request that failed, then redraws.
 * updateView fills the text fields with formatted prices followed by the rouble string, or with
 * dashes when there is no data, and for juridic clients turns the bonus row into a credit line.
 */
package travel.ozon.mobile.view.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.Account;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.dto.AccountType;
import travel.ozon.mobile.model.common.dto.ProfileInfoType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.ProgressBarFragment;

public class AccountFragment extends ProgressBarFragment implements ModelBase.Listener, AuthorizedListener {
	public static final String TAG = "AccountFragment";

	private Account mAccount;
	/**
	 * These are found with findViewById in onCreateView. Unlike the bound fields below, they are
	 * not cleared in onDestroyView.
	 */
	private TextView mTextAccountBalance, mTextAccountInProgress, mTextAccountBlocked, mTextAccountAvailable,
			mTextAccountAvailableForRefund, mTextAccountActiveBonuses, mTextAccountNotActiveBonuses;

    @Bind(R.id.account_bonus_title) TextView mTextBonusTitle;
    @Bind(R.id.account_last_row) View mAccountLastRow;
    @Bind(R.id.text_active_bonuses_text) TextView mLastRowTitle;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here, before onActivityCreated and updateView, which use mAccount without a
		// null check.
		mAccount = getModel().account;
		registerModelListener(mAccount, this);
	}

	@Override
	protected boolean needDismissAlertDialogAfterKilling() {
		return true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.account, container, false);
        ButterKnife.bind(this, view);

		mTextAccountBalance = (TextView)view.findViewById(R.id.text_account_balance);
		mTextAccountInProgress = (TextView)view.findViewById(R.id.text_account_in_progress);
		mTextAccountBlocked = (TextView)view.findViewById(R.id.text_account_blocked);
		mTextAccountAvailable = (TextView)view.findViewById(R.id.text_account_available);
		mTextAccountAvailableForRefund = (TextView)view.findViewById(R.id.text_account_available_for_refund);
		mTextAccountActiveBonuses = (TextView)view.findViewById(R.id.text_active_bonuses);
		mTextAccountNotActiveBonuses = (TextView)view.findViewById(R.id.text_not_active_bonuses);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Old data is cleared and a new request started only when none is running, so coming back
		// to the fragment mid-request does not start a second one.
		if (!mAccount.isUpdating()) {
			mAccount.clear(); // data
			if (getModel().refreshToken.isTokenExists()) {
				mAccount.requestAccount(false);
			} else if (!getBaseActivity().isLoginFragmentExists()) {
                ((MainActivity) getBaseActivity()).showLoginFragment();
			}
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls only the three bound fields.
        ButterKnife.unbind(this);
    }

	@Override
	protected void onUpdateClick() {
		mAccount.requestAccount(false);
	}

	@Override
	public void onAuthorized() {
		// After login the account is fetched with the flag true, while the start and update-button
		// paths pass false.
		mAccount.requestAccount(true);
	}

	@Override
	public void onStateChanged() {
		// Errors are acted on only once the request has finished. Network and server errors each
		// get their own warning, NotAuthorized opens the login screen unless it is already shown,
		// and any other error gets a generic alert.
		if (!mAccount.isUpdating() && mAccount.getError() != null) {
			if (mAccount.getError().isNetworkError())
				getBaseActivity().showWarningInternetAlert();
			else if (mAccount.getError().isServerError())
				getBaseActivity().showWarningServerAlert();
			else
				if (mAccount.getError().getErrorType() == RefreshToken.Error.NotAuthorized) {
					if (!getBaseActivity().isLoginFragmentExists()) {
                        ((MainActivity) getBaseActivity()).showLoginFragment();
                    }
				}
				else {
					getBaseActivity().showErrorUnknownAlert();
				}
		}
		// The model can change while the fragment has no view, for example after onDestroyView, so
		// the redraw is skipped then.
		if (getView() != null)
			updateView();
	}

	@Override
	public void updateView() {
		setProgressVisibility(mAccount.isUpdating());
		final AccountType account = mAccount.getData();
		// Without data, every figure shows a dash.
		if (account == null) {
			mTextAccountBalance.setText("—");
			mTextAccountInProgress.setText("—");
			mTextAccountBlocked.setText("—");
			mTextAccountAvailable.setText("—");
			mTextAccountAvailableForRefund.setText("—");
			mTextAccountActiveBonuses.setText("—");
			mTextAccountNotActiveBonuses.setText("—");
		}
		else {
			final String rub = " " + getString(R.string.currency_rub);
			final AccountType.Balance balance = account.balance;
			if (balance != null) {
				// The total is available plus reserved: accountSaldo 1500 and reserved 500 give
				// the price 2000 followed by the currency.
				mTextAccountBalance.setText(CommonUtils.getPrice(balance.accountSaldo + balance.reserved) + rub);
				mTextAccountInProgress.setText(CommonUtils.getPrice(balance.reserved) + rub);
				mTextAccountBlocked.setText(CommonUtils.getPrice(balance.blocked) + rub);
				mTextAccountAvailable.setText(CommonUtils.getPrice(balance.accountSaldo) + rub);
				mTextAccountAvailableForRefund.setText(CommonUtils.getPrice(balance.clientAccountSaldo) + rub);
			}

			ProfileInfoType profileInfoType = getModel().profile.getProfileInfo();
			// Bonus rows are filled only when both profile and balance are known. Otherwise they
			// keep whatever text they had.
			if (profileInfoType != null && balance != null)
				if (profileInfoType.isClientJuridic()) {
					mAccountLastRow.setVisibility(View.GONE);
					mTextBonusTitle.setText(R.string.juridic_credit_account);

					// The credit left is the limit minus blocked funds, cast to int: a creditLimit
					// of 10000 and blocked of 2500 give 7500.
					int creditSum = (int) (balance.creditLimit - balance.blocked);
					mTextAccountActiveBonuses.setText(CommonUtils.getPrice(creditSum) + rub);
					mLastRowTitle.setText(R.string.account_user_account_available);
				}
				else {
					// Bonus figures get no currency suffix, unlike the money rows.
					mTextAccountActiveBonuses.setText(CommonUtils.getPrice(balance.bonusAccountSaldo));
					mTextAccountNotActiveBonuses.setText(CommonUtils.getPrice(balance.bonusPointsWait));
				}
		}
	}
}
