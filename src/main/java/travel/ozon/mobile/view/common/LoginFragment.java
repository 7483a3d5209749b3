/*
 * Shows an email and password sign-in form, sends the credentials to the shared profile model and
 * reacts to that model's state changes. onCreate attaches a ProfileListener to the profile, and
 * onCreateView fills the email field. The login button or the keyboard's Go action runs authorize,
 * which checks the fields before calling requestAuthorize. When the profile stops updating, the
 * listener either hides the fragment and tells the host activity, through AuthorizedListener, that
 * the user is authorized, or it reports the error. A registration activity that returns an OK
 * result ends the same way.
 */
package travel.ozon.mobile.view.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.StringMessage;
import travel.ozon.mobile.utils.CommonUtils;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "LoginFragment";
	public static final int REQUEST_REGISTRATION = 1;
	public static final String EXTRA_EMAIL = "profileEmail";
	public static final String EXTRA_PHONE = "phone";

	private EditTextEx mEditEmail;
	private EditTextEx mEditPassword;
	private Button mButtonLogin;
	private TextView mTextLoginForgot;
	private TextView mTextRegisterNewUser;
	private Profile mProfile;
	private Animation mAnimShake;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is attached here, before any view exists, so it stays attached across view
		// recreation.
		mProfile = getModel().profile;
		registerModelListener(mProfile, new ProfileListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.login, container, false);

		mEditEmail = (EditTextEx) root.findViewById(R.id.edit_login_email);
		mEditPassword = (EditTextEx) root.findViewById(R.id.edit_login_password);
		mButtonLogin = (Button) root.findViewById(R.id.button_login);
		mTextLoginForgot = (TextView) root.findViewById(R.id.text_login_forgot);
		mTextRegisterNewUser = (TextView) root
				.findViewById(R.id.text_register_newuser);

		mAnimShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

		// Runs only on first creation, so a recreated fragment neither overwrites the email field
		// nor increments the checkout counter again.
		if (savedInstanceState == null) {
			// The argument email is used only when the profile has no stored email; with no
			// arguments the profile email is used even if it is null.
			if (getArguments() != null
					&& getModel().profile.getProfileEmail() == null)
				mEditEmail.setText(getArguments().getString(EXTRA_EMAIL));
			else
				mEditEmail.setText(getModel().profile.getProfileEmail());
			getApp().getAnalytics().getAnalyticDataHelper()
					.incrementCheckoutCount();
		}

		mEditEmail.setListener(new EditTextEx.ClearableListener(mEditEmail));
		mEditPassword.setListener(new EditPasswordListener());

		mButtonLogin.setOnClickListener(this);
		mTextLoginForgot.setOnClickListener(this);
		mTextRegisterNewUser.setOnClickListener(this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		// The guard stops a second registration if this runs again for the same instance;
		// unregistering happens only in onDestroy.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Drops every item in menu group 0 that earlier menu inflation added, so those actions are
		// hidden while logging in.
		menu.removeGroup(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the same registration flow as the register link in onClick.
		case R.string.profile_register:
			removeModelsListeners(false);
			Intent intent = new Intent(getBaseActivity(),
					ProfileRegistrationActivity.class);
			if (getArguments() != null)
				intent.putExtra(EXTRA_EMAIL, getArguments().getString(EXTRA_EMAIL)).putExtra(EXTRA_PHONE,
						getArguments().getString(EXTRA_PHONE));
			// The outcome comes back to onActivityResult under REQUEST_REGISTRATION.
			startActivityForResultOneInstance(intent,
					REQUEST_REGISTRATION);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only on real removal does the host restore the title and menu that updateView and
		// onCreateOptionsMenu changed.
		if (isRemoving()) {
			getBaseActivity().updateTitle();
			getBaseActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(StringMessage stringMessage) {
		// Only EMAIL_FOR_LOGIN messages fill the email field; other message types are ignored.
		if (stringMessage.getTypeMessage() == StringMessage.TypeMessage.EMAIL_FOR_LOGIN) {
			mEditEmail.setText(stringMessage.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login:
			authorize();
			break;
		case R.id.text_register_newuser:
			removeModelsListeners(false);
			Intent intent = new Intent(getBaseActivity(),
					ProfileRegistrationActivity.class);
			if (getArguments() != null)
				intent.putExtra(EXTRA_EMAIL, getArguments().getString(EXTRA_EMAIL)).putExtra(EXTRA_PHONE,
						getArguments().getString(EXTRA_PHONE));
			startActivityForResultOneInstance(intent,
					REQUEST_REGISTRATION);
			break;
		}
	}

	private void authorize() {
		boolean isErrorExist = false;

		// Both fields are checked before returning, so both shake when both are blank.
		if (CommonUtils.isEditTextEmptyTrimmed(mEditEmail)) {
			isErrorExist = true;
			mEditEmail.startAnimation(mAnimShake);
		}

		if (CommonUtils.isEditTextEmptyTrimmed(mEditPassword)) {
			isErrorExist = true;
			mEditPassword.startAnimation(mAnimShake);
		}

		// Nothing is sent while any field is blank; the outcome of the request arrives through
		// ProfileListener.
		if (!isErrorExist) {
			CommonUtils.hideKeyboard(getActivity());
			mProfile.requestAuthorize(
					CommonUtils.getTextViewText(mEditEmail),
					CommonUtils.getTextViewText(mEditPassword));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled registration leaves the login form shown. The host activity must implement
		// AuthorizedListener, or the cast fails.
		if (requestCode == REQUEST_REGISTRATION
				&& resultCode == Activity.RESULT_OK) {
			hide();
			((AuthorizedListener) getBaseActivity()).onAuthorized();
		}
	}

	@Override
	public void updateView() {
		getSupportActionBar().setTitle(R.string.profile_login_title);
		// The progress dialog stays visible exactly while the profile reports that it is updating.
		getBaseActivity().setProgressDialogVisibility(mProfile.isUpdating(),
				R.string.profile_authorization);
	}

	private class ProfileListener implements ModelBase.Listener {

		@Override
		public void onStateChanged() {
			// Errors are checked in order: no error means success, then network, server, wrong
			// credentials (shake only), and anything else as unknown.
			if (!mProfile.isUpdating()) {
				updateView();
				if (mProfile.getError() == null) {
					hide();
					((AuthorizedListener) getBaseActivity()).onAuthorized();
				} else if (mProfile.getError().isNetworkError())
					getBaseActivity().showWarningInternetAlert();
				else if (mProfile.getError().isServerError())
					getBaseActivity().showWarningServerAlert();
				else if (mProfile.getError().getErrorType() == Profile.Error.NotAuthorized)
					mEditPassword.startAnimation(mAnimShake);
				else
					getBaseActivity().showErrorUnknownAlert();
			} else
				updateView();
		}
	}

	private class EditPasswordListener extends EditTextEx.PasswordListener {

		EditPasswordListener() {
			super(mEditPassword);
		}

		@Override
		public boolean onEditorAction(EditTextEx editTextEx, int actionId) {
			// Only the Go action submits, yet returning true consumes every editor action.
			if (actionId == EditorInfo.IME_ACTION_GO)
				authorize();
			return true;
		}
	}
}
