/*
 * Shows a form for registering a new profile, optionally prefilled from the first adult passenger
 * selected in the purchase flow, and sends the entered data to the shared Profile model. onCreate
 * wires the views, prefills the form, attaches the text watchers and then subscribes
 * ProfileListener to the model. checkError drives the error panel and is called from every
 * watcher, from the gender toggle and from the register button. ProfileListener closes the screen
 * with RESULT_OK once a request ends without error, and otherwise shows an alert chosen by the
 * kind of error. Back and home go through checkNeedShowDialog, which asks before discarding
 * entered data unless mAskShowDialogDataLoss is false.
 */
package travel.ozon.mobile.view.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.StringMessage;
import travel.ozon.mobile.model.common.dto.ProfileType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TranslitUtils;
import travel.ozon.mobile.view.buy.IPassengersValidator;

/** Активити для регистрации нового пользователя */
public class ProfileRegistrationActivity extends BaseActivity implements View.OnClickListener {
    /** Intent-extra String параметр: e-mail для автозаполнения, опциональный */
    public static final String EXTRA_EMAIL = "profileEmail";

    /** Intent-extra String параметр: телефон для автозаполнения, опциональный */
    public static final String EXTRA_PHONE = "phone";

    /**
     * The same tag is used to show the discard dialog and to recognise it in onButtonClick.
     */
    public static final String DIALOG_ACCEPT_CANCEL_PROFILE_CHANGE = "dialogAcceptCancelProfileChange";
    /**
     * Bundle key for the gender, which is held only in a field rather than in a view, so
     * onSaveInstanceState must store it explicitly.
     */
    private static final String STATE_GENDER = "gender";

    private ScrollView mScroll;
    private View mViewError;
    private TextView mTextError;
    private EditTextEx mEditFirstName;
    private EditTextEx mEditLastName;
    private EditTextEx mEditMiddleName;
    private TextView mEditMiddleNameLabel;
    private View mViewGender;
    private TextView mTextGender;
    private EditTextEx mEditEmail;
    private EditTextEx mEditPhone;
    private Button mButtonRegister;

    private Profile mProfile;
    private boolean mFromBuy;
    private Passenger mExtraPassenger; // актуально если activity вызвана с экрана покупки билаета
    /** Email переданный в экстра, актуально если activity вызвана с экрана покупки билаета */
    private String mExtraEmail;
    /** Телефон переданный в экстра, актуально если activity вызвана с экрана покупки билаета */
    private String mExtraPhone;
    /**
     * Null means not chosen yet: it is shown as undefined and reported as an error only by a full
     * check.
     */
    private Passenger.GenderType mGender;

    /**
     * When false, back and home close the screen without the discard dialog. Only the "login"
     * choice in the email-exists alert clears it.
     */
    private boolean mAskShowDialogDataLoss = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.profile_registration);

        mScroll = (ScrollView) findViewById(R.id.scroll);
        mViewError = findViewById(R.id.view_error);
        mTextError = (TextView) findViewById(R.id.text_error);
        mEditFirstName = (EditTextEx) findViewById(R.id.edit_first_name);
        mEditLastName = (EditTextEx) findViewById(R.id.edit_last_name);
        mEditMiddleName = (EditTextEx) findViewById(R.id.edit_middle_name);
        mEditMiddleNameLabel = (TextView) findViewById(R.id.label_middle_name);
        // The middle name field is hidden, but its text is still prefilled, validated against the
        // Cyrillic pattern and sent with the registration request.
        mEditMiddleName.setVisibility(View.GONE);
        mEditMiddleNameLabel.setVisibility(View.GONE);
        mViewGender = findViewById(R.id.view_gender);
        mTextGender = (TextView) findViewById(R.id.text_gender);
        mEditEmail = (EditTextEx) findViewById(R.id.edit_email);
        mEditPhone = (EditTextEx) findViewById(R.id.edit_phone);
        mButtonRegister = (Button) findViewById(R.id.button_register);

        mEditFirstName.setHint(R.string.passenger_hint_name_cyrillic);
        mEditLastName.setHint(mEditFirstName.getHint());
        mEditMiddleName.setHint(mEditFirstName.getHint());

        mViewGender.setOnClickListener(this);
        mButtonRegister.setOnClickListener(this);

        // Any extras bundle, not only one carrying email or phone, switches the screen into the
        // purchase-flow mode.
        mFromBuy = getIntent().getExtras() != null;
        if (mFromBuy) {
            IPassengersValidator validator = App.getInstance().model.bookingHolder.getCurrentValidator();

            // Only the first adult is used. If no selected passenger is an adult, mExtraPassenger
            // stays null, the email and phone extras are never read, and the screen behaves like
            // an empty form.
            for (Passenger passenger : getModel().passengers.getSelectedPassengers()) {
                if (validator.getAgeType(passenger) == Passenger.AgeType.Adult) {

                    // Missing Russian names are filled by transliterating the Latin ones and
                    // written onto this passenger object itself. checkNeedShowDialog later
                    // compares the form against these same fields.
                    mExtraPassenger = passenger; // берем первого попавшегося взрослого пассажира

                    // подставляем русские имена
                    if (mExtraPassenger.firstNameRu == null)
                        mExtraPassenger.firstNameRu = TranslitUtils.translitENRU(mExtraPassenger.firstNameEn);
                    if (mExtraPassenger.lastNameRu == null)
                        mExtraPassenger.lastNameRu = TranslitUtils.translitENRU(mExtraPassenger.lastNameEn);
                    if (mExtraPassenger.middleNameRu == null)
                        mExtraPassenger.middleNameRu = TranslitUtils.translitENRU(mExtraPassenger.middleNameEn);

                    mExtraEmail = getIntent().getExtras().getString(EXTRA_EMAIL);
                    mExtraPhone = getIntent().getExtras().getString(EXTRA_PHONE);
                    break;
                }
            }
        }

        // Prefill happens only on a fresh start. On recreation only the gender is restored here.
        if (savedInstanceState == null) {
            if (mFromBuy && mExtraPassenger != null) {
                if (mExtraPassenger.firstNameRu != null) mEditFirstName.setText(mExtraPassenger.firstNameRu);
                if (mExtraPassenger.lastNameRu != null) mEditLastName.setText(mExtraPassenger.lastNameRu);
                if (mExtraPassenger.middleNameRu != null) mEditMiddleName.setText(mExtraPassenger.middleNameRu);
                mGender = mExtraPassenger.gender;
                mEditEmail.setText(mExtraEmail);
                mEditPhone.setText(mExtraPhone);
            }
        } else {
            mGender = (Passenger.GenderType) savedInstanceState.getSerializable(STATE_GENDER);
        }

        // Every edit reruns the light check, so fields the user has not touched report no
        // emptiness errors.
        EditTextEx.DefaultTextWatcher textWatcher = new EditTextEx.DefaultTextWatcher() {
            @Override
            public void onTextChanged() {
                checkError(false);
            }
        };
        updateTextGender();
        // The watchers are attached after the prefill above, so those setText calls do not run
        // checkError.
        mEditFirstName.addTextChangedListener(textWatcher);
        mEditLastName.addTextChangedListener(textWatcher);
        mEditMiddleName.addTextChangedListener(textWatcher);
        mEditEmail.addTextChangedListener(textWatcher);
        mEditPhone.addTextChangedListener(textWatcher);
        checkError(false);

        mProfile = getModel().profile;
        // Registration progress and results arrive through ProfileListener rather than as a return
        // value of the request.
        registerModelListener(mProfile, new ProfileListener());
    }

    private void updateTextGender() {
        // Three-way choice: null shows undefined, M shows male, and any other value shows female.
        mTextGender.setText(
            mGender == null ?
                R.string.passenger_gender_undefined :
                (mGender == Passenger.GenderType.M ? R.string.passenger_gender_male : R.string.passenger_gender_female));
    }

    /**
     * Обновить (или очистить) ошибку. Показывает ошибку еще и пользователю
     * @param fullCheck проверять все варианты ошибки, или хотя бы подсказать
     * @return true - есть ошибка, false - нет
     */
    private boolean checkError(boolean fullCheck) {
        // Messages are collected one per line, and the last newline is cut off below.
        String error = "";

        // An empty name is reported only on a full check, or when the field's getTextChanged is
        // true, so an untouched form opens without errors.
        if (CommonUtils.isEditTextEmptyTrimmed(mEditFirstName) && (fullCheck || mEditFirstName.getTextChanged()))
            error += getString(R.string.passenger_error_fill_first_name) + "\n";
        if (CommonUtils.isEditTextEmptyTrimmed(mEditLastName) && (fullCheck || mEditLastName.getTextChanged()))
            error += getString(R.string.passenger_error_fill_last_name) + "\n";

        // This check runs for any non-empty name, even on a light check. For example, "Ivan"
        // fails, while "Анна-Мария" passes because only Cyrillic letters, spaces and hyphens are
        // allowed. A single message covers all three fields.
        if (!CommonUtils.isEditTextEmptyTrimmed(mEditFirstName) && !CommonUtils.getTextViewTextTrimmed(mEditFirstName).matches("^[а-яёА-ЯЁ \\-]+$") ||
                !CommonUtils.isEditTextEmptyTrimmed(mEditLastName) && !CommonUtils.getTextViewTextTrimmed(mEditLastName).matches("^[а-яёА-ЯЁ \\-]+$") ||
                (!CommonUtils.isEditTextEmptyTrimmed(mEditMiddleName) && !CommonUtils.getTextViewTextTrimmed(mEditMiddleName).matches("^[а-яёА-ЯЁ \\-]+$")))
            error += getString(R.string.passenger_error_wrong_name_cyrillic) + "\n";

        if (mGender == null && fullCheck)
            error += getString(R.string.passenger_error_fill_gender) + "\n";

        if ((fullCheck || mEditEmail.getTextChanged()) && CommonUtils.isEditTextEmptyTrimmed(mEditEmail))
            error += getString(R.string.buy_error_fill_email) + "\n";
        // The email format is checked only on submit, so an address that is still being typed is
        // not flagged.
        if (fullCheck && !CommonUtils.isEditTextEmptyTrimmed(mEditEmail) && !OzonUtils.isEmailValidSimple(CommonUtils.getTextViewTextTrimmed(mEditEmail), null))
            error += getString(R.string.buy_error_wrong_email) + "\n";

        if ((fullCheck || mEditPhone.getTextChanged()) && CommonUtils.isEditTextEmptyTrimmed(mEditPhone))
            error += getString(R.string.buy_error_fill_phone) + "\n";

        if (!error.isEmpty())
            error = error.substring(0, error.length() - 1); // убираем последний перевод строки

        // The panel is hidden when there are no messages, so a later light check clears errors
        // left by an earlier full check.
        mViewError.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        if (mViewError.getVisibility() == View.VISIBLE)
            mTextError.setText(error);

        return !error.isEmpty();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_gender:
                // Tapping cycles the gender: null becomes M, M becomes F, and F becomes M. There
                // is no way back to null.
                mGender = mGender == Passenger.GenderType.M ? Passenger.GenderType.F : Passenger.GenderType.M;
                updateTextGender();
                checkError(false);
                break;
            case R.id.button_register:
                CommonUtils.hideKeyboard(this);
                // A full check runs before sending. On errors the form scrolls to the top instead
                // of sending.
                if (checkError(true)) {
                    scrollToTop();
                } else {
                    ProfileType profile = getProfileFromUi();
                    // Fields are taken trimmed from getProfileFromUi, so the request carries the
                    // same values that were validated.
                    mProfile.requestRegisterProfile(profile.email, profile.phone, profile.firstName, profile.lastName, profile.middleName, profile.getGender(), false);
                }
                break;
        }
    }

    private void scrollToTop() {
        CommonUtils.clearFocus(this);
        mScroll.scrollTo(0, 0);
    }

    @Override
    protected boolean needHandleOnHome() {
        // Returning true lets the base class handle home. While the discard dialog is showing,
        // home is left unhandled until the user answers.
        return !checkNeedShowDialog();
    }

    @Override
    public void onBackPressed() {
        if (!checkNeedShowDialog()) super.onBackPressed();
    }

    private boolean checkNeedShowDialog() {
        boolean needShow = false;
        if (mAskShowDialogDataLoss) {
            ProfileType profile = getProfileFromUi();
            // In the purchase flow, the form counts as unchanged only when email, phone, first
            // name, last name and gender all equal the prefilled values. The middle name is not
            // compared.
            if (mFromBuy && mExtraPassenger != null) {
                needShow = !(
               profile.email.equals(mExtraEmail) &&
               profile.phone.equals(mExtraPhone) &&
               profile.firstName.equals(mExtraPassenger.firstNameRu == null ? "" : mExtraPassenger.firstNameRu) &&
               profile.lastName.equals(mExtraPassenger.lastNameRu == null ? "" : mExtraPassenger.lastNameRu) &&
               profile.getGender() == mExtraPassenger.gender);
            } else {
                // Without a prefill, any non-empty field or a chosen gender counts as data to
                // lose. For example, entering only a phone number triggers the dialog.
                needShow = !(
                profile.email.isEmpty() &&
                profile.phone.isEmpty() &&
                profile.firstName.isEmpty() &&
                profile.lastName.isEmpty() &&
                profile.gender == null);
            }

            if (needShow) {
                AlertDialogFragment.show(
                        this,
                        DIALOG_ACCEPT_CANCEL_PROFILE_CHANGE,
                        android.R.drawable.ic_dialog_alert,
                        0,
                        R.string.common_discard_accept,
                        R.string.common_yes,
                        R.string.common_no,
                        0,
                        true);
            }
        }
        return needShow;
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        if (DIALOG_ACCEPT_CANCEL_PROFILE_CHANGE.equals(dialog.getTag())) {
            // Confirming calls finish directly rather than onBackPressed, so the discard dialog is
            // not shown a second time.
            if (which == DialogInterface.BUTTON_POSITIVE)
                finish();
        }
    }

    /** Данные из UI преобразовать в ProfileType */
    private ProfileType getProfileFromUi() {
        // Every text is trimmed, and an empty field yields an empty string, which the isEmpty
        // comparisons in checkNeedShowDialog rely on.
        ProfileType profile = new ProfileType(
            CommonUtils.getTextViewTextTrimmed(mEditEmail),
            CommonUtils.getTextViewTextTrimmed(mEditPhone),
            CommonUtils.getTextViewTextTrimmed(mEditFirstName),
            CommonUtils.getTextViewTextTrimmed(mEditLastName),
            CommonUtils.getTextViewTextTrimmed(mEditMiddleName),
            mGender,
            false);
        return profile;
    }

    @Override
    public void updateView() {
        // A blocking progress dialog is shown for as long as the profile model reports a request
        // in progress.
        setProgressDialogVisibility(mProfile.isUpdating(), R.string.profile_registration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_GENDER, mGender);
    }

    private class ProfileListener implements ModelBase.Listener {
        @Override
        public void onStateChanged() {
            // While a request is running, only updateView below takes effect.
            if (!mProfile.isUpdating()) {
                if (mProfile.getError() == null) {
                    // On success the result is set and the screen finishes. The return skips
                    // updateView because the activity is closing.
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else if (mProfile.getError().isNetworkError()) {
                    showWarningInternetAlert();
                } else if (mProfile.getError().isServerError()) {
                    showWarningServerAlert();
                } else if (mProfile.getError().getErrorType() == Profile.Error.EmailAlreadyExists) {
                    // Reset so that choosing "other email" keeps the discard prompt active for
                    // later back presses.
                    mAskShowDialogDataLoss = true;
                    AlertDialog alertDialog = new AlertDialog.Builder(mEditEmail.getContext())
                        .setNegativeButton(getResources().getString(R.string.profile_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag is cleared first, so the onBackPressed call below
                                // closes the screen without asking. The typed email is posted to
                                // EventBus subscribers as an EMAIL_FOR_LOGIN message.
                                mAskShowDialogDataLoss = false;
                                EventBus.getDefault().post(new StringMessage(StringMessage.TypeMessage.EMAIL_FOR_LOGIN, mEditEmail.getText().toString()));
                                onBackPressed();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.profile_other_email), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the rejected address and puts the focus there, so the
                                // user can type another one and press register again.
                                mEditEmail.setText("");
                                mEditEmail.requestFocus();
                            }
                        })
                        .setMessage(getResources().getString(R.string.profile_register_error_email_already_exists_options))
                    .create();
                    alertDialog.show();
                } else {
                    showErrorUnknownAlert();
                }
            }
            // Runs after each handled result, so the progress dialog is hidden once the request
            // has finished.
            updateView();
        }
    }
}
