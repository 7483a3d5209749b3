/*
 * Builds the support form in onCreateView, from the saved state or from a fresh state holding the
 * profile's e-mail. It fills the category spinner and chains a category choice into a subject
 * choice, which in turn shows the help text and the order number field. The attach button opens a
 * file picker, and the picked Uris go into the state. send checks the fields and posts through
 * Profile; onStateChanged, as the Profile listener, reports the result once the request ends and
 * clears the message part. mState is the only store of form values, and readForm copies the edit
 * texts into it before saving or sending.
 */
package travel.ozon.mobile.view.start;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.dto.SupportRequestType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.dto.CathegoryType;
import travel.ozon.mobile.model.common.dto.SubjectType;
import travel.ozon.mobile.network.OnlyResponseCodeHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.view.common.ProgressBarFragment;
import travel.ozon.mobile.view.utils.SupportFragmentHelper;

/**
 * Message to support: category and subject (from the settings, through SupportFragmentHelper),
 * the order number when the subject asks for one, name, e-mail, message and attached files. The
 * send item in the action bar posts it through Profile; the form is kept in a
 * SupportFragmentSavedState across recreation.
 */
public class SupportFragment extends ProgressBarFragment implements ModelBase.Listener, View.OnClickListener {
    public static final String TAG = "SupportFragment";
    private static final String STATE = "state";
    /**
     * Request code checked in onActivityResult to tell the file picker's result from others.
     */
    private static final int REQUEST_ATTACHMENT = 1;

    private Profile mProfile;
    private SupportFragmentSavedState mState;
    /**
     * Follows the category spinner's index order; mSubjects likewise follows the subject spinner
     * and is replaced on each category change.
     */
    private List<CathegoryType> mCategories;
    private List<SubjectType> mSubjects = new ArrayList<>();
    /**
     * Set while this form's request runs, so that other Profile requests are not taken for it.
     */
    private boolean mIsSending;

    private Spinner mSpinnerCategory;
    private Spinner mSpinnerSubject;
    private TextView mTextHelp;
    private View mOrderNumberContainer;
    private EditText mEditOrderNumber;
    private EditText mEditName;
    private EditText mEditEmail;
    private EditText mEditMessage;
    private TextView mTextAttachments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfile = getModel().profile;
        // Registered in onCreate so Profile state changes reach onStateChanged.
        registerModelListener(mProfile, this);
        setFragmentUsedToSent(true);
        setProgressMassage(R.string.common_loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.support_fragment, container, false);

        mSpinnerCategory = (Spinner) view.findViewById(R.id.support_category_spinner);
        mSpinnerSubject = (Spinner) view.findViewById(R.id.support_subject_spinner);
        mTextHelp = (TextView) view.findViewById(R.id.support_help_text);
        mOrderNumberContainer = view.findViewById(R.id.support_order_number_container);
        mEditOrderNumber = (EditText) view.findViewById(R.id.support_order_number_edit);
        mEditName = (EditText) view.findViewById(R.id.support_name_edit);
        mEditEmail = (EditText) view.findViewById(R.id.support_email_edit);
        mEditMessage = (EditText) view.findViewById(R.id.support_message_edit);
        mTextAttachments = (TextView) view.findViewById(R.id.support_attachments_text);
        Button buttonAttach = (Button) view.findViewById(R.id.support_attach_button);
        buttonAttach.setOnClickListener(this);

        // The instanceof check also covers a missing key, which gives a fresh state.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE) instanceof SupportFragmentSavedState) {
            mState = (SupportFragmentSavedState) savedInstanceState.getSerializable(STATE);
        } else {
            mState = new SupportFragmentSavedState();
            // A new form starts with the profile's e-mail filled in.
            mState.email = mProfile.getProfileEmail();
        }
        mEditOrderNumber.setText(mState.orderId);
        mEditName.setText(mState.name);
        mEditEmail.setText(mState.email);
        mEditMessage.setText(mState.message);
        // Runs only after mState is set, because it reads the attached Uris from it.
        updateAttachments();

        // The helper leaves its lists null when the settings could not be read.
        mCategories = new SupportFragmentHelper(this).getCurrentCathegories();
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
        List<String> labels = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            CathegoryType category = mCategories.get(i);
            // A category with no label shows its key instead.
            labels.add(category.label != null ? category.label : category.cathegoryKey);
            // Picks the category whose key matches the one kept in the state; when none matches,
            // index 0 stays selected.
            if (category.cathegoryKey.equals(mState.category)) {
                selected = i;
            }
        }
        mSpinnerCategory.setAdapter(newAdapter(labels));
        // Set before the listener is attached; if the spinner still reports this selection after
        // layout, onCategorySelected runs again with the same category, and the kept subject
        // survives.
        mSpinnerCategory.setSelection(selected);
        mSpinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCategorySelected(mCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSubjectSelected(mSubjects.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fills the subjects at once so the form is complete without waiting for a spinner
        // callback; with no categories, the subject spinner keeps no adapter.
        if (!mCategories.isEmpty()) {
            onCategorySelected(mCategories.get(selected));
        }
        return view;
    }

    private ArrayAdapter<String> newAdapter(List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Fills the subjects of the category; the subject kept in the state stays selected if the
     * category has it, otherwise its first subject is taken.
     */
    private void onCategorySelected(CathegoryType category) {
        mState.category = category.cathegoryKey;
        // Keeps the category's own list, and the subject spinner's positions index into it.
        mSubjects = category.subjects;
        List<String> labels = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < mSubjects.size(); i++) {
            labels.add(mSubjects.get(i).label);
            // With kept subject key b and subjects a, b, c, the selection is index 1; with no
            // match it is 0.
            if (mSubjects.get(i).subjectKey.equals(mState.subject)) {
                selected = i;
            }
        }
        mSpinnerSubject.setAdapter(newAdapter(labels));
        if (mSubjects.isEmpty()) {
            // With no subjects, no subject key is sent, and the help and order number views are
            // hidden.
            mState.subject = null;
            mTextHelp.setVisibility(View.GONE);
            mOrderNumberContainer.setVisibility(View.GONE);
        } else {
            mSpinnerSubject.setSelection(selected);
            onSubjectSelected(mSubjects.get(selected));
        }
    }

    /**
     * Shows the subject's help (HTML) and the order number field when the subject asks for it.
     */
    private void onSubjectSelected(SubjectType subject) {
        mState.subject = subject.subjectKey;
        // Stored in the state too, so the help is kept with the other form values.
        mState.helpTxt = subject.help;
        mTextHelp.setVisibility(CommonUtils.isStringEmpty(subject.help) ? View.GONE : View.VISIBLE);
        // Html.fromHtml renders the help's markup; an empty help sets no text and hides the view.
        mTextHelp.setText(CommonUtils.isStringEmpty(subject.help) ? null : Html.fromHtml(subject.help));
        mOrderNumberContainer.setVisibility(subject.withOrderNumber ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skips saving when the view was never created, since readForm needs the edit texts.
        if (mState != null && mEditMessage != null) {
            readForm();
            outState.putSerializable(STATE, mState);
        }
    }

    private void readForm() {
        mState.orderId = CommonUtils.getTextViewTextTrimmed(mEditOrderNumber);
        mState.name = CommonUtils.getTextViewTextTrimmed(mEditName);
        mState.email = CommonUtils.getTextViewTextTrimmed(mEditEmail);
        mState.message = CommonUtils.getTextViewTextTrimmed(mEditMessage);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.support_attach_button) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is allowed, limited to content that can be opened as a stream.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResultOneInstance(intent, REQUEST_ATTACHMENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and results without a Uri.
        if (requestCode == REQUEST_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            mState.addUri(data.getData());
            updateAttachments();
        }
    }

    private void updateAttachments() {
        List<String> names = new ArrayList<>();
        // Names are read again from the content resolver on every update, by index into the
        // state's Uris.
        for (int i = 0; i < mState.getRecentUris().size(); i++) {
            names.add(getFileName(mState.getUri(i)));
        }
        mTextAttachments.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        // The text is set even while hidden; the names are joined with a comma separator into the
        // format resource.
        mTextAttachments.setText(String.format(getString(R.string.support_attachments), CommonUtils.smartJoinStrings(", ", names.toArray(new String[names.size()]))));
    }

    /**
     * The name the providing app gives the file, or else the last part of its Uri.
     */
    private String getFileName(Uri uri) {
        String name = null;
        // Asks only for the display-name column; the provider may return no cursor or no row,
        // hence the checks below.
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            // Closed right after reading so the cursor is not left open on any path that got one.
            cursor.close();
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.support_sent) {
            send();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refuses an empty message or an e-mail that does not look valid, marking the field; otherwise
     * posts the form. Attachments go as file name to Uri.
     */
    private void send() {
        // The fields are copied into mState first, so the checks and the request use the current
        // text.
        readForm();
        // The checks run in order: message present, e-mail present, e-mail well formed. The first
        // failure sets an error on its field, focuses it and stops the send.
        if (CommonUtils.isStringEmpty(mState.message)) {
            mEditMessage.setError(getString(R.string.support_error_fill_message));
            mEditMessage.requestFocus();
            return;
        }
        if (CommonUtils.isStringEmpty(mState.email)) {
            mEditEmail.setError(getString(R.string.buy_error_fill_email));
            mEditEmail.requestFocus();
            return;
        }
        if (!OzonUtils.isEmailValidSimple(mState.email, null)) {
            mEditEmail.setError(getString(R.string.buy_error_wrong_email));
            mEditEmail.requestFocus();
            return;
        }
        // Keyed by file name, so two files with the same name leave only the later Uri.
        HashMap<String, String> nameAndPath = new HashMap<>();
        for (int i = 0; i < mState.getRecentUris().size(); i++) {
            Uri uri = mState.getUri(i);
            nameAndPath.put(getFileName(uri), uri.toString());
        }
        // An order number typed for an earlier subject is left out once its field is hidden.
        String orderNumber = mOrderNumberContainer.getVisibility() == View.VISIBLE ? mState.orderId : null;
        CommonUtils.hideKeyboard(getActivity());
        // Set before the request starts, so onStateChanged takes the next idle Profile state as
        // the end of this send.
        mIsSending = true;
        mProfile.requestSentSupportInfo(new SupportRequestType(mState.category, mState.subject, mState.message, orderNumber,
                mState.name, mState.email, nameAndPath), new OnlyResponseCodeHandler(mProfile) {
            @Override
            public void onReceiveResult(boolean result) {
                // The handler only ends or fails the model request; the user sees the outcome
                // through onStateChanged.
                if (result) {
                    mModel.stopRequest();
                } else {
                    mModel.fireUnknownError();
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        // Only the end of this form's own request is acted on: no error means it was sent.
        if (mIsSending && !mProfile.isUpdating()) {
            // Cleared first so that later Profile changes do not report this send again.
            mIsSending = false;
            if (mProfile.getError() == null) {
                getBaseActivity().showAlert(R.string.support_sent_success);
                // Clearing happens only on success, so after an error the message is still there
                // to retry.
                clearForm();
            } else if (mProfile.getError().isNetworkError()) {
                getBaseActivity().showWarningInternetAlert();
            } else if (mProfile.getError().isServerError()) {
                getBaseActivity().showWarningServerAlert();
            } else {
                getBaseActivity().showErrorUnknownAlert();
            }
        }
        updateView();
    }

    /**
     * Name, e-mail, category and subject stay for the next message.
     */
    private void clearForm() {
        mEditMessage.setText(null);
        mEditOrderNumber.setText(null);
        mState.message = null;
        mState.orderId = null;
        mState.clearUris();
        updateAttachments();
    }

    @Override
    public void updateView() {
        // Progress shows only while this form's own request is running, not for other Profile
        // work.
        setProgressVisibility(mIsSending && mProfile.isUpdating());
    }
}
