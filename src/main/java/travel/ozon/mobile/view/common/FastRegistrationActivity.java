/*
 * Collects an email and a news-subscription choice, then registers a profile from them plus the
 * phone passed in the intent and the names and gender of the first selected passenger. The profile
 * model is observed through ProfileListener: once it stops updating, success finishes with
 * RESULT_OK and an error shows an alert chosen by error kind. With no selected passenger, the full
 * registration screen is opened instead. The login link shows a login fragment, whose successful
 * authorization also finishes with RESULT_OK. The entered email and checkbox state are saved and
 * restored across recreation.
 */
package travel.ozon.mobile.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.dto.ProfileType;
import travel.ozon.mobile.utils.CommonUtils;

public class FastRegistrationActivity extends BaseActivity implements View.OnClickListener, AuthorizedListener {

    /**
     * Optional intent extras that prefill the email field and supply the phone used for
     * registration.
     */
    public static final String EXTRA_EMAIL = "extraEmail";
    public static final String EXTRA_PHONE = "extraPhone";

    private Button registerButton;
    private CheckBox checkBoxEmail;
    private TextView textLogin;
    private EditTextEx emailEtxt;

    private boolean mailDelivery;

    protected static final String STATE_EMAIL = "emailState";
    protected static final String STATE_CHECKBOX = "checkboxState";

    private ProfileType profileType;
    private String phone;
    private String email;
    private Profile mProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.fast_profile_registration);

        emailEtxt = (EditTextEx)findViewById(R.id.edit_login_email);
        registerButton = (Button)findViewById(R.id.button_register);
        checkBoxEmail = (CheckBox)findViewById(R.id.check_news);
        textLogin = (TextView)findViewById(R.id.text_login);

        textLogin.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        checkBoxEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Mirrors the checkbox into mailDelivery, which is what gets saved and sent
                    // with the request.
                    mailDelivery = true;
                } else {
                    mailDelivery = false;
                }
            }
        });
        // Checked by default, so a new screen opts into mail delivery; the listener above is
        // already attached and sets the field.
        checkBoxEmail.setChecked(true);
        // Saved state wins over the intent extras. Phone is always read from the intent.
        if (savedInstanceState != null) {
            phone = getIntent().getStringExtra(EXTRA_PHONE);
            email = savedInstanceState.getString(STATE_EMAIL);
            emailEtxt.setText(email);

            mailDelivery = savedInstanceState.getBoolean(STATE_CHECKBOX);
            checkBoxEmail.setChecked(mailDelivery);
        } else {
            if (getIntent().getStringExtra(EXTRA_EMAIL) != null) {
                email = getIntent().getStringExtra(EXTRA_EMAIL);
                emailEtxt.setText(email);
            }
            if (getIntent().getStringExtra(EXTRA_PHONE) != null) {
                phone = getIntent().getStringExtra(EXTRA_PHONE);
            }
        }

        mProfile = getModel().profile;
        registerModelListener(mProfile, new ProfileListener());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.text_login:
                // Clears the profile model before the login fragment opens, passing it the trimmed
                // email and the phone.
                mProfile.clear();
                showLoginFragment(R.id.view_content, true, CommonUtils.getTextViewTextTrimmed(emailEtxt), phone);
                break;

            case R.id.button_register:
                // Registers another ProfileListener on the model before sending the request.
                registerModelListener(mProfile, new ProfileListener());
                Passenger[] selectedPassengers = getModel().passengers.getSelectedPassengers();
                if ((selectedPassengers != null) && (selectedPassengers.length > 0)) {
                    Passenger passenger = selectedPassengers[0];

                    // Unlike the login path, the email is taken untrimmed here.
                    String email = emailEtxt.getText().toString();
                    // Each name prefers the Russian form and falls back to the English one only
                    // when the Russian is null; an empty Russian string is kept.
                    String fName = (passenger.firstNameRu != null) ? passenger.firstNameRu : passenger.firstNameEn;
                    String lName = (passenger.lastNameRu != null) ? passenger.lastNameRu : passenger.lastNameEn;
                    String mName = (passenger.middleNameRu != null) ? passenger.middleNameRu : passenger.middleNameEn;

                    profileType = new ProfileType(email, phone, fName, lName, mName, passenger.gender, mailDelivery);
                    // If the check fails, no request is sent and nothing is shown to the user.
                    if (checkData(profileType)) {
                        mProfile.requestRegisterProfile(profileType.email, profileType.phone, profileType.firstName,
                                                        profileType.lastName, profileType.middleName,
                                                        passenger.gender, mailDelivery);
                    }
                } else {
                    startRegistrationActIfFailure();
                }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBack();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean needHandleOnHome() {
        return true;
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @DebugLog
    private void onBack() {
        // A single back-stack entry means this press pops the login fragment and returns to the
        // form, so the form's title is restored first.
        if((getSupportFragmentManager().getBackStackEntryCount() == 1) && (getSupportActionBar() != null)) {
            getSupportActionBar().setTitle(R.string.profile_fast_register);
        }
        super.onBackPressed();
    }

    /**
     * Requires non-empty email, phone, first and last name and a non-null gender; the middle name
     * may be null or empty.
     */
    private boolean checkData(ProfileType profile) {
        return  ((profile.email != null) && !profile.email.isEmpty() &&
                (profile.phone != null) && !profile.phone.isEmpty() &&
                (profile.lastName != null) && !profile.lastName.isEmpty() &&
                (profile.firstName != null) && !profile.firstName.isEmpty()) &&
                profile.gender != null;
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
    }

    @Override
    public void onAuthorized() {
        // Authorization through the login fragment ends this screen the same way as a successful
        // registration.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_EMAIL, emailEtxt.getText().toString());
        outState.putBoolean(STATE_CHECKBOX, mailDelivery);
    }

    private void startRegistrationActIfFailure() {
        Intent intent = new Intent(this, ProfileRegistrationActivity.class);
        // Hands the typed email and the phone over to the full registration screen.
        intent.putExtra("profileEmail", emailEtxt.getText().toString())
                .putExtra("phone", phone);

        startActivityOneInstance(intent);
    }

    private class ProfileListener implements ModelBase.Listener {

        @Override
        public void onStateChanged() {

            // Nothing is decided while a request is still running; only the view is refreshed.
            if (!mProfile.isUpdating()) {

                if (mProfile.getError() == null) {

                    setResult(RESULT_OK);
                    finish();
                    // Returns before updateView because the activity is finishing.
                    return;

                } else {

                    // Error kinds are checked in the order network, server, duplicate email; any
                    // other error gets the generic alert.
                    if (mProfile.getError().isNetworkError()) {

                        showWarningInternetAlert();

                    } else if (mProfile.getError().isServerError()) {

                        showWarningServerAlert();

                    } else if(mProfile.getError().getErrorType() == Profile.Error.EmailAlreadyExists) {

                        showWarningAlert(R.string.profile_register_error_email_already_exists);

                    } else {
                        showErrorUnknownAlert();
                    }
                }
            }

            updateView();
        }
    }
}
