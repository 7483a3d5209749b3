/*
 * Edits or creates one saved passenger for a booking slot. onCreate reads the required age type,
 * passenger id and edit-mode extras, builds two document-type lists from the booking's
 * availability rules, one for RU citizenship and one for all others, and fills the form from the
 * stored passenger, from saved instance state, or with defaults. The flag russiaCitChoosen is set
 * only by updateDocumentsHint and decides whether the three name fields hold Cyrillic or Latin
 * text; getPassengerFromUi, checkPassengerError and getPassengerRequestType all read it. Every
 * field change reruns checkPassengerError, which rebuilds the error banner, the document number
 * hint and the expiry row visibility from a Passenger assembled by getPassengerFromUi. Saving
 * writes the passenger locally and queues a server request inside one database transaction, and
 * leaving with changes first asks for confirmation through AlertDialogFragment and onButtonClick.
 */
package travel.ozon.mobile.view.buy;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.CitizenshipsDatabaseModel;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsModel;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Document;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.TranslitUtils;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.common.NothingSelectedSpinner;
import travel.ozon.mobile.view.common.NothingSelectedSpinnerAdapter;

/**
 * Also acts as the click listener for the date rows, the gender row and the bottom buttons, and as
 * a touch listener that hides the keyboard before a spinner opens.
 */
public class PassengerDetailsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Intent extra holding the id of a stored passenger to edit; it is absent for a new passenger.
     */
    public static final String EXTRA_PASSENGER_ID = "passengerId";
    /**
     * Intent extra for edit mode, which decides at save time whether a saved passenger is put into
     * the booking slot.
     */
    public static final String EXTRA_MODE_EDIT = "modeEdit";

    /**
     * Fragment tags that onButtonClick uses to tell the delete confirmation apart from the
     * discard-changes confirmation.
     */
    public static final String DIALOG_REMOVE_PASSENGER = "dialogDeletePassenger";
    public static final String DIALOG_ACCEPT_CANCEL_PASSENGER_CHANGE = "dialogAcceptCancelPassengerChange";
    /**
     * Bundle keys for the values that onSaveInstanceState writes and onCreate reads back.
     * Citizenship is saved as a spinner position, so it relies on mCitizenships keeping the same
     * order after recreation.
     */
    private static final String STATE_GENDER = "gender";
    private static final String STATE_CITIZENSHIP_ADAPTER_POSITION = "citizenshipAdapterPosition";
    private static final String STATE_DOCUMENT_ADAPTER_NOTHING_SELECTED_DOCUMENT_TYPE = "documentAdapterNothingSelectedDocumentType";
    private static final String STATE_BIRTH_DATE = "birthDate";
    private static final String STATE_DOCUMENT_EXPIRE_DATE = "documentExpireDate";

    /**
     * True when the name fields hold Cyrillic text. Only updateDocumentsHint writes it, as the
     * inverse of its argument. Any non-RU citizenship therefore makes it false, while RU makes it
     * the inverse of mLatinNameAllowed.
     */
    boolean russiaCitChoosen;

    private TextView mTextError;
    private TextView mTextInfo;
    private View mViewInfo;
    private View mViewError;
    private ScrollView mScroll;
    private EditTextEx mEditFirstName;
    private EditTextEx mEditLastName;
    private EditTextEx mEditMiddleName;
    private TextView mLabelMiddleName;
    private View mViewGender;
    private TextView mTextGender;
    private View mViewBirthDate;
    private TextView mTextBirthDate;
    private Spinner mSpinnerCitizenship;
    private List<Location.Country> mCitizenships;
    private NothingSelectedSpinner mSpinnerDocument;
    private EditTextEx mEditDocumentNumber;
    private View mViewDocumentExpire;
    private TextView mTextDocumentExpire;

    private TextView mTextRemove;
    private TextView mTextSave;
    /**
     * Booking slot index from the intent, passed to selectPassenger after a save. A missing key
     * reads as 0.
     */
    private int mPassengerPosition;
    /**
     * Years added to today to get the latest selectable expiry date, and the default expiry sent
     * to the server when none is set.
     */
    private int mExpireForeignPassport;
    /**
     * Years before today that set the earliest selectable birth date.
     */
    private int mMaxAgeAdult;
    /**
     * Passenger loaded from storage when an id was passed. It stays null for a new passenger and
     * is the reference for change detection and document refill.
     */
    private Passenger mExtraPassenger;
    private boolean mEditMode;
    /**
     * True when a stored passenger id came with the intent. Controls the title, the delete button
     * and which fields getPassengerFromUi copies from the original.
     */
    private boolean mIsOld;

    private BackgroundRequestsModel mBackgroundRequestsModel;
    private SettingsDatabaseModel mSettingsDatabaseModel;
    private CitizenshipsDatabaseModel mCitizenshipsDatabaseModel;
    private Passengers mPassengers;
    private CitizenshipAdapter mCitizenshipAdapter;
    private DocumentAdapter mDocumentAdapter;

    /**
     * Gender lives outside the widgets: null means unset, and the gender row toggles it.
     */
    private Passenger.GenderType mGender;
    /**
     * Last document type seen by checkDocumentType. It is set only for a stored passenger, so
     * switching documents never clears fields for a new one.
     */
    private Passenger.DocumentType mDocumentType;
    /**
     * Dates are kept as the dotted day-month-year text that DateDDMMYYYYDotSeparated produces,
     * with null meaning not set.
     */
    private String mBirthDate;
    private String mDocumentExpireDate;
    /**
     * Age category the booking slot needs, from the passengerAgeType extra. It picks which
     * allowed-document map feeds the lists and which birth-date error is shown.
     */
    private Passenger.AgeType mRequiredAgeType;
    private BookingHolder.CheckAvailability mCheckAvailability;
    /**
     * Whether the booking accepts Latin names. It only has an effect while RU citizenship is
     * selected.
     */
    private boolean mLatinNameAllowed;
    /**
     * Allowed document types with their rules per age category, taken from the availability check.
     * The rules are pattern, tip, expirable flag and age bounds.
     */
    private Map<Passenger.DocumentType, Document.Variant> mDocumentsForChild;
    private Map<Passenger.DocumentType, Document.Variant> mDocumentsForAdult;
    /**
     * A document expiry date must fall after this day to pass validation.
     */
    private Calendar mLastBookingDay;

    /**
     * Spinner contents for RU citizenship and for every other citizenship. DocumentAdapter.update
     * compares lists by reference, so these two instances are how a switch is detected.
     */
    private List<DocumentAdapterItem> mDocumentsForRussia = new ArrayList<DocumentAdapterItem>();
    private List<DocumentAdapterItem> mDocumentsForeign = new ArrayList<DocumentAdapterItem>();
    private IPassengersValidator validator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.buy_passenger_details);

        // The availability check supplies the allowed documents and the name script rules. The
        // validator supplies the age rules, patronymic rules and the last booking date.
        mCheckAvailability = getModel().bookingHolder.getCheckAvailability();
        validator = App.getInstance().model.bookingHolder.getCurrentValidator();

        mRequiredAgeType = (Passenger.AgeType) getIntent().getSerializableExtra("passengerAgeType");
        mPassengers = getModel().passengers;
        mBackgroundRequestsModel = getModel().backgroundRequestsModel;
        mSettingsDatabaseModel = getModel().settingsDatabaseModel;
        mCitizenshipsDatabaseModel = getModel().citizenshipsDatabaseModel;
        mExpireForeignPassport = mSettingsDatabaseModel.getExpireForeignPassport();
        mMaxAgeAdult = mSettingsDatabaseModel.getMaxAgeAdult();
        mEditMode = getIntent().getBooleanExtra(EXTRA_MODE_EDIT, false);
        String passengerId = getIntent().getStringExtra(EXTRA_PASSENGER_ID);
        mIsOld = passengerId != null;

        getSupportActionBar().setTitle(mIsOld ? R.string.passenger_details_edit_title : R.string.passenger_details_add_title);

        mScroll = (ScrollView) findViewById(R.id.scroll);
        mViewInfo = findViewById(R.id.view_info);
        mViewError = findViewById(R.id.view_error);
        mTextInfo = (TextView) mViewInfo.findViewById(R.id.text_info);
        mTextError = (TextView) mViewError.findViewById(R.id.text_error);
        mEditFirstName = (EditTextEx) findViewById(R.id.edit_first_name);
        mEditLastName = (EditTextEx) findViewById(R.id.edit_last_name);
        mEditMiddleName = (EditTextEx) findViewById(R.id.edit_middle_name);
        mLabelMiddleName = (TextView) findViewById(R.id.label_middle_name);
        mViewGender = findViewById(R.id.view_gender);
        mTextGender = (TextView) findViewById(R.id.text_gender);
        mViewBirthDate = findViewById(R.id.view_birth_date);
        mTextBirthDate = (TextView) findViewById(R.id.text_birth_date);
        mSpinnerCitizenship = (Spinner) findViewById(R.id.spinner_citizenship);
        mSpinnerDocument = (NothingSelectedSpinner) findViewById(R.id.spinner_document_type);
        mEditDocumentNumber = (EditTextEx) findViewById(R.id.edit_document_number);
        mViewDocumentExpire = findViewById(R.id.view_document_expire);
        mTextDocumentExpire = (TextView) findViewById(R.id.text_document_expire);

        mViewInfo.setVisibility(View.GONE);
        mTextInfo.setText(R.string.passenger_info);

        // Sets the initial hint and script from the Latin flag. The citizenship selection further
        // down may overwrite it.
        mLatinNameAllowed = mCheckAvailability.isLatinNameAllowed();
        updateDocumentsHint(mLatinNameAllowed);

        BookingHolder.CheckAvailability.DocumentTypesResult result = mCheckAvailability.getAllowedDocumentTypes();
        mDocumentsForAdult = result.documentsForAdult;
        mDocumentsForChild = result.documentsForChild;

        Set<Passenger.DocumentType> allowedDocuments;

        // Adult slots use the adult map, while Child and Infant slots both use the child map.
        if (mRequiredAgeType.equals(Passenger.AgeType.Adult)) {
            allowedDocuments = mDocumentsForAdult.keySet();
        } else {
            allowedDocuments = mDocumentsForChild.keySet();
        }

        // The RU list is built in a fixed order: passport, international passport, birth
        // certificate, each only if allowed. Its first entry becomes the default document.
        if (allowedDocuments.contains(Passenger.DocumentType.PASSPORT)) {
            mDocumentsForRussia.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.PASSPORT), Passenger.DocumentType.PASSPORT));
        }
        if (allowedDocuments.contains(Passenger.DocumentType.INTERNATIONAL_PASSPORT)) {
            mDocumentsForRussia.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.INTERNATIONAL_PASSPORT), Passenger.DocumentType.INTERNATIONAL_PASSPORT));
        }
        if (allowedDocuments.contains(Passenger.DocumentType.BIRTH_CERTIFICATE)) {
            mDocumentsForRussia.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.BIRTH_CERTIFICATE), Passenger.DocumentType.BIRTH_CERTIFICATE));
        }

        // For flight availability the foreign list holds one entry labelled with the OTHER type's
        // name but carrying FOREIGN_PASSPORT. The same entry is also offered to RU citizens when
        // it is allowed and the GDS type is not the excluded one. For railway the entry uses the
        // foreign passport's own label; for any other availability type the foreign list stays
        // empty.
        if (mCheckAvailability instanceof CheckAvailabilityType) {
            mDocumentsForeign.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.OTHER), Passenger.DocumentType.FOREIGN_PASSPORT));
            if (allowedDocuments.contains(Passenger.DocumentType.FOREIGN_PASSPORT) && ((CheckAvailabilityType) mCheckAvailability).getGdsType() != CheckAvailabilityType.GdsType.Sirena) {
                mDocumentsForRussia.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.OTHER), Passenger.DocumentType.FOREIGN_PASSPORT));
            }
        } else if (mCheckAvailability instanceof RailwayAvailabilityType) {
            mDocumentsForeign.add(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(Passenger.DocumentType.FOREIGN_PASSPORT), Passenger.DocumentType.FOREIGN_PASSPORT));
        }

        // The citizenship adapter wraps mCitizenships directly, so spinner positions index that
        // list everywhere in this class.
        mCitizenships = mCitizenshipsDatabaseModel.getCitizenships();
        mCitizenshipAdapter = new CitizenshipAdapter();
        mSpinnerCitizenship.setAdapter(mCitizenshipAdapter);

        ViewGroup viewBottomButtons = (ViewGroup) findViewById(R.id.view_bottom_buttons);
        mTextSave = (TextView) viewBottomButtons.findViewById(R.id.bottom_buttons_text2);
        mTextRemove = (TextView) viewBottomButtons.findViewById(R.id.bottom_buttons_text1);
        mTextSave.setText(R.string.common_save);

        mViewBirthDate.setOnClickListener(this);
        mViewGender.setOnClickListener(this);
        mViewDocumentExpire.setOnClickListener(this);
        mTextSave.setOnClickListener(this);

        mPassengerPosition = getIntent().getExtras().getInt("passengerPosition");

        if (mIsOld) {
            // Loaded synchronously. Its document type seeds mDocumentType, which enables the
            // refill and clear logic in checkDocumentType.
            mExtraPassenger = mPassengers.requestPassengerSync(passengerId);
            mDocumentType = mExtraPassenger.documentType;
        }

        // The delete button and its divider appear only for stored passengers.
        mTextRemove.setVisibility(mIsOld ? View.VISIBLE : View.GONE);
        viewBottomButtons.findViewById(R.id.view_divider1).setVisibility(mTextRemove.getVisibility());

        if (mTextRemove.getVisibility() == View.VISIBLE) {
            mTextRemove.setText(R.string.common_delete);
            mTextRemove.setOnClickListener(this);
        }

        mLastBookingDay = validator.getLastBookingDate();

        // mDocumentAdapter must be assigned before update runs, because setSelectedDocument works
        // through that outer field.
        mDocumentAdapter = new DocumentAdapter(mSpinnerDocument);
        if (savedInstanceState == null) {
            // Для несохранённых пассажиров используем рф паспорт.
            mDocumentAdapter.update(mIsOld ? mExtraPassenger.citizenshipCountryISO.equals("RU") ? mDocumentsForRussia : mDocumentsForeign : mDocumentsForRussia);
        } else {
            mGender = (Passenger.GenderType) savedInstanceState.getSerializable(STATE_GENDER);
            mBirthDate = savedInstanceState.getString(STATE_BIRTH_DATE);
            mDocumentExpireDate = savedInstanceState.getString(STATE_DOCUMENT_EXPIRE_DATE);

            // On recreation the document list follows the citizenship saved by position. A non-RU
            // citizenship forces Latin hints, while for RU the hint set earlier from
            // mLatinNameAllowed stays.
            boolean savedCitizenshipRussian = mCitizenshipAdapter.getItem(
                    savedInstanceState.getInt(STATE_CITIZENSHIP_ADAPTER_POSITION)).ISOCode.equals("RU");
            mDocumentAdapter.update(savedCitizenshipRussian ? mDocumentsForRussia : mDocumentsForeign);
            if (!savedCitizenshipRussian) {
                updateDocumentsHint(true);
            }
            // Restores the placeholder that is shown when the passenger's document type is not in
            // the current list.
            Passenger.DocumentType documentFromSavedInstanceState = (Passenger.DocumentType) savedInstanceState.getSerializable(STATE_DOCUMENT_ADAPTER_NOTHING_SELECTED_DOCUMENT_TYPE);
            if (documentFromSavedInstanceState != null) {
                mDocumentAdapter.setNothingSelectedDataItem(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(documentFromSavedInstanceState), documentFromSavedInstanceState));
            }
        }
        // The adapter is attached only after its list and selection are prepared.
        mSpinnerDocument.setAdapter(mDocumentAdapter);

        boolean isCitizenshipForeign;

        // Fresh start for a stored passenger: copy gender and birth date, select its document
        // type, then select its citizenship and fill its names.
        if (savedInstanceState == null && mIsOld) {
            mGender = mExtraPassenger.gender;
            mBirthDate = mExtraPassenger.birthDate.toString();

            int i;
            // Selects the stored document type if the current list offers it. Otherwise the loop
            // ends with i equal to the count, and the type is shown as the nothing-selected
            // placeholder with selection -1.
            for (i = 0; i < mDocumentAdapter.getDataItemCount(); i++) {
                if (mExtraPassenger.documentType == mDocumentAdapter.getDataItem(i).documentType) {
                    mDocumentAdapter.setSelection(i);
                    break;
                }
            }
            if (i == mDocumentAdapter.getDataItemCount()) {
                mDocumentAdapter.setNothingSelectedDataItem(new DocumentAdapterItem(mCheckAvailability.getDocumentNameString(mExtraPassenger.documentType), mExtraPassenger.documentType));
                mDocumentAdapter.setSelection(-1);
            }
            mEditDocumentNumber.setText(mExtraPassenger.documentNumber);
            if (mExtraPassenger.documentExpireDate != null) {
                mDocumentExpireDate = mExtraPassenger.documentExpireDate.toString();
            }

            // Selecting the stored citizenship also sets the name script. This must run before the
            // names are filled, because the branch below reads russiaCitChoosen. If no country
            // matches, the script stays as set from mLatinNameAllowed.
            for (i = 0; i < mCitizenships.size(); i++) {
                if (mExtraPassenger.citizenshipCountryISO.equals(mCitizenships.get(i).ISOCode)) {
                    mSpinnerCitizenship.setSelection(i);
                    isCitizenshipForeign = "RU".equals(mCitizenships.get(i).ISOCode);
                    if (isCitizenshipForeign) {
                        updateDocumentsHint(mLatinNameAllowed);
                    } else {
                        updateDocumentsHint(true);
                    }
                    break;
                }
            }


            // Fills the names in the active script. If the stored passenger has no first name in
            // that script, all three names are transliterated from the other script and the info
            // banner is shown so the user can check the result.
            if (!russiaCitChoosen) {
                if (mExtraPassenger.firstNameEn == null) {

                    mEditFirstName.setText(TranslitUtils.translitRUEN(mExtraPassenger.firstNameRu));
                    mEditLastName.setText(TranslitUtils.translitRUEN(mExtraPassenger.lastNameRu));
                    mEditMiddleName.setText(TranslitUtils.translitRUEN(mExtraPassenger.middleNameRu));

                    mViewInfo.setVisibility(View.VISIBLE);
                } else {
                    mEditFirstName.setText(mExtraPassenger.firstNameEn);
                    mEditLastName.setText(mExtraPassenger.lastNameEn);
                    mEditMiddleName.setText(mExtraPassenger.middleNameEn);
                }
            } else {
                if (mExtraPassenger.firstNameRu == null) {
                    mEditFirstName.setText(TranslitUtils.translitENRU(mExtraPassenger.firstNameEn));
                    mEditLastName.setText(TranslitUtils.translitENRU(mExtraPassenger.lastNameEn));
                    mEditMiddleName.setText(TranslitUtils.translitENRU(mExtraPassenger.middleNameEn));

                    mViewInfo.setVisibility(View.VISIBLE);
                } else {
                    mEditFirstName.setText(mExtraPassenger.firstNameRu);
                    mEditLastName.setText(mExtraPassenger.lastNameRu);
                    mEditMiddleName.setText(mExtraPassenger.middleNameRu);
                }
            }
        } else if (savedInstanceState == null) {
            // New passenger: default to the first document and to RU citizenship, whose script
            // follows mLatinNameAllowed.
            mDocumentAdapter.setSelection(0);
            for (int i = 0; i < mCitizenships.size(); i++) {
                if ("RU".equals(mCitizenships.get(i).ISOCode)) {
                    mSpinnerCitizenship.setSelection(i);
                    isCitizenshipForeign = "RU".equals(mCitizenships.get(i).ISOCode);
                    if (isCitizenshipForeign) {
                        updateDocumentsHint(mLatinNameAllowed);
                    } else {
                        updateDocumentsHint(true);
                    }
                    break;
                }
            }
        }

        // Renders gender and both dates from the fields, whichever branch set them.
        updateTextGender();
        updateTextBirthDate();
        updateTextDocumentExpireDate();

        // On a fresh start the listeners are attached now and the form is checked once; after
        // recreation onRestoreInstanceState does both instead. The checkout counter also increases
        // only on a fresh start.
        if (savedInstanceState == null) {
            setListeners();
            checkPassengerError();
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
    }

    /**
     * Attaches the text watchers and the selection listeners. Any name change hides the info
     * banner, since the transliterated suggestion has become user text.
     */
    private void setListeners() {
        EditTextEx.DefaultTextWatcher nameWatcher = new EditTextEx.DefaultTextWatcher() {
            @Override
            public void onTextChanged() {
                checkPassengerError();
                mViewInfo.setVisibility(View.GONE);
            }
        };

        EditTextEx.DefaultTextWatcher watcher = new EditTextEx.DefaultTextWatcher() {
            @Override
            public void onTextChanged() {
                checkPassengerError();
            }
        };

        // On a citizenship change, swaps to the RU or foreign document list; update resets to the
        // first entry only when the list instance actually changes. It then updates script and
        // hints, and passes the selected item (or the placeholder when none is selected) through
        // setSelectedDocument so the spinner state matches the new list. Finally it revalidates.
        AdapterView.OnItemSelectedListener spinnerCitizenshipListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDocumentAdapter.update("RU".equals(mCitizenships.get(position).ISOCode) ? mDocumentsForRussia : mDocumentsForeign);
                boolean isCitizenshipForeign = "RU".equals(mCitizenships.get(position).ISOCode);

                if (isCitizenshipForeign) {
                    updateDocumentsHint(mLatinNameAllowed);
                } else {
                    updateDocumentsHint(true);
                }

                DocumentAdapterItem currentDocumentItem = mDocumentAdapter.getSelectedDataItem() == null ? mDocumentAdapter.getNothingSelectedDataItem() : mDocumentAdapter.getSelectedDataItem();
                mDocumentAdapter.setSelectedDocument(currentDocumentItem);
                checkPassengerError();
                // Only a real list selection, never the placeholder, triggers the document-switch
                // logic.
                if (mDocumentAdapter.getSelectedDataItem() != null) {
                    checkDocumentType(mDocumentAdapter.getSelectedDataItem().documentType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // A document spinner change revalidates and may refill or clear the number and expiry date
        // through checkDocumentType.
        AdapterView.OnItemSelectedListener spinnerDocumentTypeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkPassengerError();
                if (mDocumentAdapter.getSelectedDataItem() != null) {
                    checkDocumentType(mDocumentAdapter.getSelectedDataItem().documentType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // One name watcher instance is shared by all three name fields.
        mEditFirstName.addTextChangedListener(nameWatcher);
        mEditLastName.addTextChangedListener(nameWatcher);
        mEditMiddleName.addTextChangedListener(nameWatcher);
        mEditDocumentNumber.addTextChangedListener(watcher);

        mSpinnerDocument.setOnItemSelectedListener(spinnerDocumentTypeListener);
        // The touch listeners only hide the keyboard; see onTouch.
        mSpinnerDocument.setOnTouchListener(this);
        mSpinnerCitizenship.setOnItemSelectedListener(spinnerCitizenshipListener);
        mSpinnerCitizenship.setOnTouchListener(this);
    }

    /**
     * Runs when the selected document type differs from the last one seen. Returning to the stored
     * passenger's original type restores its number and expiry date. Any other type clears both,
     * so a number entered for one document is not kept under another. mDocumentType is non-null
     * only for stored passengers, so mExtraPassenger is set whenever the body runs.
     */
    void checkDocumentType(Passenger.DocumentType documentType) {
        if (mDocumentType != null && mDocumentType != documentType) {
            if (documentType == mExtraPassenger.documentType) {
                if (mExtraPassenger.documentNumber != null)
                    mEditDocumentNumber.setText(mExtraPassenger.documentNumber);
                if (mExtraPassenger.documentExpireDate != null) {
                    mDocumentExpireDate = mExtraPassenger.documentExpireDate.toString();
                    mTextDocumentExpire.setText(mDocumentExpireDate);
                }
            } else {
                mEditDocumentNumber.setText("");
                mDocumentExpireDate = null;
                mTextDocumentExpire.setText(getString(R.string.passenger_date_undefined));
            }
            mDocumentType = documentType;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // If a stored passenger's first and last names were not edited, the info banner is shown
        // again when the names in the active script were missing. This matches what onCreate
        // showed before recreation.
        if (mIsOld && !mEditFirstName.getTextChanged() && !mEditLastName.getTextChanged()) {
            if (!russiaCitChoosen) {
                if (mExtraPassenger.firstNameEn == null) {
                    mViewInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (mExtraPassenger.firstNameRu == null) {
                    mViewInfo.setVisibility(View.VISIBLE);
                }
            }
        }

        // Listeners are attached in a posted runnable, so they are registered only after the
        // current restore pass has finished. The form is then revalidated.
        mSpinnerDocument.post(new Runnable() {
            @Override
            public void run() {
                setListeners();
                checkPassengerError();
            }
        });
    }

    /**
     * Maps each document type to its localized label; types not listed give null.
     */
    private String getDocumentNameByType(Passenger.DocumentType documentType) {
        switch (documentType) {
            case PASSPORT:
                return getString(R.string.passenger_document_type_passport);
            case INTERNATIONAL_PASSPORT:
                return getString(R.string.passenger_document_type_international_passport);
            case BIRTH_CERTIFICATE:
                return getString(R.string.passenger_document_type_birth_certificate);
            case OTHER:
                return getString(R.string.passenger_document_type_other);
            case FOREIGN_PASSPORT:
                return getString(R.string.passenger_document_type_foreign);
            default:
                return null;
        }
    }

    /**
     * Live check used by the listeners. Empty required fields are reported only after the user has
     * edited them.
     */
    private void checkPassengerError() {
        checkPassengerError(false);
    }

    /**
     * Validates the form and updates the error banner, document number hint, middle name
     * visibility and expiry row. Returns true when any error text was produced. With onSave true,
     * empty fields count as errors even if untouched, and the document number pattern is checked.
     */
    private boolean checkPassengerError(boolean onSave) {
        String errorText = "";
        Calendar calNow = Calendar.getInstance();
        String firstName;
        String lastName;
        String middleName;
        Passenger passenger = getPassengerFromUi();

        // Names are read from the En or Ru fields according to the active script, matching where
        // getPassengerFromUi stored them.
        if (!russiaCitChoosen) {
            firstName = passenger.firstNameEn;
        } else {
            firstName = passenger.firstNameRu;
        }

        if (!russiaCitChoosen) {
            lastName = passenger.lastNameEn;
        } else {
            lastName = passenger.lastNameRu;
        }

        if (!russiaCitChoosen) {
            middleName = passenger.middleNameEn;
        } else {
            middleName = passenger.middleNameRu;
        }

        // The validator decides the middle name field's visibility on every check.
        mEditMiddleName.setVisibility(validator.isPatronymicFieldMustBeVisible() ? View.VISIBLE : View.GONE);
        mLabelMiddleName.setVisibility(mEditMiddleName.getVisibility());

        // An empty name counts only on save or after the user has typed in that field, so a new
        // form does not open full of errors.
        if (firstName.isEmpty() && (onSave || mEditFirstName.getTextChanged())) {
            errorText += getString(R.string.passenger_error_fill_first_name) + "\n";
        }
        if (lastName.isEmpty() && (onSave || mEditLastName.getTextChanged())) {
            errorText += getString(R.string.passenger_error_fill_last_name) + "\n";
        }

        if (validator.isPatronymicRequired(passenger) && CommonUtils.isStringEmpty(middleName) && (onSave || mEditMiddleName.getTextChanged())) {
            errorText += getString(R.string.passenger_error_fill_middle_name) + "\n";

        }

        // Allowed characters are Latin letters, or Cyrillic letters including ё and Ё, plus spaces
        // and hyphens. For example, Smith-Jones passes only the Latin pattern and Анна passes only
        // the Cyrillic one.
        String namePattern = "";
        if (!russiaCitChoosen)
            namePattern = "^[a-zA-Z \\-]+$";
        else
            namePattern = "^[а-яёА-ЯЁ \\-]+$";

        // An empty name skips this check, because the missing-name message above covers it.
        if (!firstName.isEmpty() && !firstName.matches(namePattern) || !lastName.isEmpty() && !lastName.matches(namePattern)) {
            errorText += (!russiaCitChoosen ? getString(R.string.passenger_error_wrong_name_latin) : getString(R.string.passenger_error_wrong_name_cyrillic)) + "\n";
        }

        // The middle name is checked against the pattern only when the validator requires it.
        if (validator.isPatronymicRequired(passenger) && !CommonUtils.isStringEmpty(middleName) && !middleName.matches(namePattern)) {
            errorText += (!russiaCitChoosen ? getString(R.string.passenger_error_wrong_middle_name_latin) : getString(R.string.passenger_error_wrong_middle_name_cyrillic)) + "\n";
        }

        // Gender has no live error and is reported only on save.
        if (passenger.gender == null && onSave) {
            errorText += getString(R.string.passenger_error_fill_gender) + "\n";
        }

        boolean isBirthDateError = false;
        // The age category is computed only when a birth date is set; null means unknown.
        Passenger.AgeType passengerAgeType = passenger.birthDate.getCalendar() == null ? null : validator.getAgeType(passenger);
        if (passenger.birthDate.getCalendar() == null) {
            if (onSave) {
                errorText += getString(R.string.passenger_error_fill_birth_date) + "\n";
            }
            isBirthDateError = true;
        } else {
            // Age limits inserted into the messages below. The adult-required message also
            // receives the child limit.
            final int MAX_AGE_INFANT = validator.getMaxAgeByAgeType(Passenger.AgeType.Infant);
            final int MAX_AGE_CHILD = validator.getMaxAgeByAgeType(Passenger.AgeType.Child);
            // Ошибка даты рождения заменяет накопленный текст ошибок
            if (passengerAgeType == Passenger.AgeType.None || TimeUtils.isDateAfterIgnoreTime(passenger.birthDate.getCalendar(), calNow)) {
                errorText = getString(R.string.passenger_error_wrong_birth_date) + "\n";
                isBirthDateError = true;
            } else if (mRequiredAgeType == Passenger.AgeType.Child && passengerAgeType == Passenger.AgeType.Adult) {
                // The message template is taken from a string array at the index returned by
                // getUniqNumberValidator, then filled with the age limit.
                errorText = String.format(getResources().getStringArray(R.array.passenger_error_wrong_birth_date_child_required)[validator.getUniqNumberValidator()], MAX_AGE_CHILD) + "\n";
                isBirthDateError = true;
            } else if (mRequiredAgeType == Passenger.AgeType.Infant && passengerAgeType != Passenger.AgeType.Infant) {
                errorText = String.format(getResources().getStringArray(R.array.passenger_error_wrong_birth_date_infant_required)[validator.getUniqNumberValidator()], MAX_AGE_INFANT) + "\n";
                isBirthDateError = true;
            } else if (mRequiredAgeType == Passenger.AgeType.Adult && passengerAgeType != Passenger.AgeType.Adult) {
                errorText = String.format(getResources().getStringArray(R.array.passenger_error_wrong_birth_date_adult_required)[validator.getUniqNumberValidator()], MAX_AGE_CHILD) + "\n";
                isBirthDateError = true;
            }
        }

        // An adult age uses the adult map, while Child, Infant and None use the child map. The map
        // is null when no birth date is set.
        Map<Passenger.DocumentType, Document.Variant> documentsForAgeMap = passengerAgeType == null ? null : (passengerAgeType == Passenger.AgeType.Adult ? mDocumentsForAdult : mDocumentsForChild);
        boolean isDocumentTypeError = false;

        // A type missing from the current spinner list, for example one held only as the
        // placeholder, replaces all earlier text with the wrong-type message.
        if (!mDocumentAdapter.containsDocument(passenger.documentType)) {
            errorText = getString(R.string.passenger_error_wrong_document_type) + "\n";
            isDocumentTypeError = true;
        }

        // The type is checked against the age map only when both age and type are valid.
        // isBirthDateError is true whenever documentsForAgeMap is null, so short-circuiting keeps
        // the null map from being read.
        if (!isBirthDateError && !isDocumentTypeError && !documentsForAgeMap.containsKey(passenger.documentType)) {
            errorText = getString(R.string.passenger_error_wrong_document_type_for_age) + "\n";
            isDocumentTypeError = true;
        }

        // Rules of the selected document for this age. Null when the age is unknown or the type is
        // not allowed for it.
        Document.Variant document = documentsForAgeMap == null ? null : documentsForAgeMap.get(passenger.documentType);

        // When no rules are found, the number hint keeps its last value.
        if (document != null) {
            mEditDocumentNumber.setHint(document.tip);
        }

        // An empty number is reported on save or after editing. The format is checked only on
        // save, only when age and type are valid, and only if the document has a pattern; the
        // pattern is first stripped of boundary slashes by a helper.
        if (passenger.documentNumber.isEmpty()) {
            if (onSave || mEditDocumentNumber.getTextChanged()) {
                errorText += getString(R.string.passenger_error_fill_document_number) + "\n";
            }
        } else {
            if (onSave && !isBirthDateError && !isDocumentTypeError) {
                if (document != null && document.pattern != null) {
                    String patternWithoutSlashes = OzonUtils.getPatternWithoutBoundarySlashes(document.pattern);
                    if (!passenger.documentNumber.matches(patternWithoutSlashes)) {
                        errorText += getString(R.string.passenger_error_wrong_document_number) + " - " + document.patternErrorText + "\n";
                    }
                }
            }
        }

        // With a valid age, the expiry row follows the document's expirable flag. With an unknown
        // or invalid birth date, the row shows only when every age map that lists the type marks
        // it expirable. For example, a type listed only for adults and expirable there shows the
        // row. A type listed in both maps but expirable only for adults hides it.
        int documentExpireVisibility;
        if (isBirthDateError) {
            Document.Variant docForAdult = mDocumentsForAdult.get(passenger.documentType);
            Document.Variant docForChild = mDocumentsForChild.get(passenger.documentType);
            if (docForAdult == null && docForChild != null && docForChild.expirable ||
                    docForAdult != null && docForChild == null && docForAdult.expirable ||
                    docForAdult != null && docForChild != null && docForAdult.expirable && docForChild.expirable) {
                documentExpireVisibility = View.VISIBLE;
            } else {
                documentExpireVisibility = View.GONE;
            }
        } else if (document != null && document.expirable) {
            documentExpireVisibility = View.VISIBLE;
        } else {
            documentExpireVisibility = View.GONE;
        }
        mViewDocumentExpire.setVisibility(documentExpireVisibility);
        // A missing expiry date is an error only on save. A set date must give a birth-to-expiry
        // span within the document's min and max years and must fall after mLastBookingDay. For
        // example, if getYearsBetweenDates reports 30 and maxAgeYears is 20, the expiry error is
        // added.
        if (mViewDocumentExpire.getVisibility() == View.VISIBLE) {
            if (passenger.documentExpireDate == null || passenger.documentExpireDate.getCalendar() == null) {
                if (onSave) {
                    errorText += getString(R.string.passenger_error_fill_document_expire_date) + "\n";
                }
            } else {
                if (!isDocumentTypeError && document != null) {
                    int age = TimeUtils.getYearsBetweenDates(passenger.birthDate.getCalendar(), passenger.documentExpireDate.getCalendar());
                    if (age < document.minAgeYears || age > document.maxAgeYears || !TimeUtils.isDateAfterIgnoreTime(passenger.documentExpireDate.getCalendar(), mLastBookingDay)) {
                        errorText += getString(R.string.passenger_error_wrong_passport_exp_date) + "\n";
                    }
                }
            }
        }

        // Each message ends with a newline, and only the final one is removed before display.
        if (!errorText.isEmpty()) {
            errorText = errorText.substring(0, errorText.length() - 1);
        }

        mViewError.setVisibility(errorText.isEmpty() ? View.GONE : View.VISIBLE);
        if (mViewError.getVisibility() == View.VISIBLE) {
            mTextError.setText(errorText);
        }

        return !errorText.isEmpty();
    }

    /**
     * The home button is handled normally only when nothing would be lost. Otherwise the discard
     * dialog is shown and the default handling is skipped.
     */
    @Override
    protected boolean needHandleOnHome() {
        return !checkNeedShowDialog();
    }

    /**
     * Back leaves directly only when there are no unsaved changes.
     */
    @Override
    public void onBackPressed() {
        if (!checkNeedShowDialog()) {
            super.onBackPressed();
        }
    }

    /**
     * Compares the form with the stored passenger. For a new passenger it compares with an empty
     * passenger using the first document type of the current list, which is the form's default.
     * Any difference shows the discard dialog and returns true.
     */
    private boolean checkNeedShowDialog() {
        boolean needShowDialog;
        Passenger passenger = getPassengerFromUi();
        if (mIsOld) {
            needShowDialog = !passenger.contentEquals(mExtraPassenger);
        } else {
            needShowDialog = !passenger.contentEquals(Passenger.createEmptyPassenger(mDocumentAdapter.getDataItem(0).documentType));
        }

        if (needShowDialog) {
            AlertDialogFragment.show(this, DIALOG_ACCEPT_CANCEL_PASSENGER_CHANGE, android.R.drawable.ic_dialog_alert, 0, R.string.common_discard_accept, R.string.common_yes, R.string.common_no, 0, true);
        }

        return needShowDialog;
    }

    @Override
    public void onButtonClick(DialogFragment fragment, int button) {
        // Delete confirmed: the passenger is removed locally and, when it has a document id, a
        // server removal is queued. Both happen inside one transaction. The caller then receives
        // RESULT_OK with passengerRemoved true.
        if (DIALOG_REMOVE_PASSENGER.equals(fragment.getTag())) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                mPassengers.getPassengersDatabaseModel().beginTransaction();
                mPassengers.requestRemovePassengerSync(mExtraPassenger.id);
                if (mExtraPassenger.documentId != null)
                    mBackgroundRequestsModel.pushPassengerRemove(mExtraPassenger.getServerPassengerId(), mExtraPassenger.getServerDocumentId());
                mPassengers.getPassengersDatabaseModel().endTransactionSuccessful();
                setActivityResultOK(true);
                finish();
            }
        } else if (DIALOG_ACCEPT_CANCEL_PASSENGER_CHANGE.equals(fragment.getTag())) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
        }
    }

    /**
     * The result extra tells the caller whether the passenger was removed rather than saved.
     */
    private void setActivityResultOK(boolean removed) {
        setResult(RESULT_OK, new Intent().putExtra("passengerRemoved", removed));
    }

    /**
     * Builds a new Passenger from the form. For a stored passenger, the ids and the names in the
     * inactive script are copied from the original, so editing in one script leaves the other
     * script's names as they were. A new passenger gets the current user id instead.
     */
    private Passenger getPassengerFromUi() {
        Passenger passenger = new Passenger();
        if (mIsOld) {
            passenger.id = mExtraPassenger.id;
            passenger.userId = mExtraPassenger.userId;
            passenger.documentId = mExtraPassenger.documentId;
            if (!russiaCitChoosen) {
                passenger.firstNameRu = mExtraPassenger.firstNameRu;
                passenger.lastNameRu = mExtraPassenger.lastNameRu;
                passenger.middleNameRu = mExtraPassenger.middleNameRu;
            } else {
                passenger.firstNameEn = mExtraPassenger.firstNameEn;
                passenger.lastNameEn = mExtraPassenger.lastNameEn;
                passenger.middleNameEn = mExtraPassenger.middleNameEn;
            }
        } else {
            passenger.userId = Preferences.INSTANCE.userId.get();
        }
        passenger.gender = mGender;
        passenger.birthDate = new DateDDMMYYYYDotSeparated(mBirthDate);
        // Falls back to the placeholder's type when no list item is selected.
        passenger.documentType = mDocumentAdapter.getSelectedDataItem() == null ? mDocumentAdapter.getNothingSelectedDataItem().documentType : mDocumentAdapter.getSelectedDataItem().documentType;
        passenger.documentNumber = CommonUtils.getTextViewTextTrimmed(mEditDocumentNumber);
        // A hidden expiry row contributes no new date; a stored passenger keeps its original
        // expiry date instead.
        if (mViewDocumentExpire.getVisibility() == View.VISIBLE) {
            passenger.documentExpireDate = new DateDDMMYYYYDotSeparated(mDocumentExpireDate);
        } else if (mIsOld) {
            passenger.documentExpireDate = mExtraPassenger.documentExpireDate;
        }
        // The spinner position indexes mCitizenships, which is the adapter's backing list.
        passenger.citizenshipCountryISO = mCitizenships.get(mSpinnerCitizenship.getSelectedItemPosition()).ISOCode;
        if (!russiaCitChoosen) {
            passenger.firstNameEn = CommonUtils.getTextViewTextTrimmed(mEditFirstName);
            passenger.lastNameEn = CommonUtils.getTextViewTextTrimmed(mEditLastName);
            passenger.middleNameEn = CommonUtils.getTextViewTextTrimmed(mEditMiddleName);
        } else {
            passenger.firstNameRu = CommonUtils.getTextViewTextTrimmed(mEditFirstName);
            passenger.lastNameRu = CommonUtils.getTextViewTextTrimmed(mEditLastName);
            passenger.middleNameRu = CommonUtils.getTextViewTextTrimmed(mEditMiddleName);
        }
        return passenger;
    }

    /**
     * Sets the name hints to Latin when the argument is true and to Cyrillic when it is false, and
     * sets russiaCitChoosen to the opposite. Every script decision in this class goes through
     * here.
     */
    private void updateDocumentsHint(boolean allowedForeignPassport) {
        mEditFirstName.setHint(allowedForeignPassport ? R.string.passenger_hint_name_latin : R.string.passenger_hint_name_cyrillic);
        mEditLastName.setHint(mEditFirstName.getHint());
        mEditMiddleName.setHint(mEditFirstName.getHint());
        russiaCitChoosen = !allowedForeignPassport;
    }

    /**
     * Null shows the undefined label, M shows male, and any other value shows female.
     */
    private void updateTextGender() {
        mTextGender.setText(mGender == null ? R.string.passenger_gender_undefined : mGender == Passenger.GenderType.M ? R.string.passenger_gender_male : R.string.passenger_gender_female);
    }

    private void updateTextBirthDate() {
        mTextBirthDate.setText(mBirthDate == null ? getString(R.string.passenger_date_undefined) : mBirthDate);
    }

    private void updateTextDocumentExpireDate() {
        mTextDocumentExpire.setText(mDocumentExpireDate == null ? getString(R.string.passenger_date_undefined) : mDocumentExpireDate);
    }

    /**
     * Clears focus, then scrolls past the info banner when it is visible and to the very top
     * otherwise.
     */
    private void scrollToTop() {
        CommonUtils.clearFocus(this);
        mScroll.scrollTo(0, mViewInfo.getVisibility() == View.VISIBLE ? mViewInfo.getHeight() : 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Delete button: only asks for confirmation; the removal itself happens in
            // onButtonClick.
            case R.id.bottom_buttons_text1: {
                CommonUtils.hideKeyboard(this);
                AlertDialogFragment.show(this, DIALOG_REMOVE_PASSENGER, android.R.drawable.ic_dialog_alert, 0, R.string.passenger_delete_accept, R.string.common_ok, R.string.common_cancel, 0, true);
                break;
            }
            case R.id.bottom_buttons_text2: {
                // The save click is logged to analytics before any check runs.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("eventCategory", "Interactions");
                params.put("eventAction", "click");
                params.put("eventLabel", "savePassanger");
                params.put("eventContent", "PassengerScreen");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, params);

                CommonUtils.hideKeyboard(this);
                boolean availableForCurrentSaving = false;
                Passenger passenger = getPassengerFromUi();
                // An unchanged form closes without saving or setting a result.
                if (passenger.contentEquals(mExtraPassenger)) {
                    finish();
                } else {
                    boolean error = checkPassengerError(true);
                    if (error)
                        scrollToTop();
                    else {

                        // The local save and the queued server request share one transaction.
                        // Whether the passenger is already selected is checked before
                        // requestChangeSync runs.
                        mPassengers.getPassengersDatabaseModel().beginTransaction();

                        availableForCurrentSaving = (mIsOld && mPassengers.isPassengerSelected(passenger.id));
                        mPassengers.requestChangeSync(passenger);
                        mBackgroundRequestsModel.pushPassengerSave(getPassengerRequestType(passenger));

                        mPassengers.getPassengersDatabaseModel().endTransactionSuccessful();

                        // The saved passenger is placed into booking slot mPassengerPosition if it
                        // was already selected in the booking, or if the screen was not opened in
                        // edit mode.
                        if (availableForCurrentSaving || !mEditMode)
                            mPassengers.selectPassenger(passenger, mPassengerPosition);

                        setActivityResultOK(false);
                        finish();
                    }
                }
                break;
            }
            // Both date rows share one picker setup. Birth dates range from mMaxAgeAdult years ago
            // to today, and expiry dates from today to mExpireForeignPassport years ahead.
            case R.id.view_birth_date:
            case R.id.view_document_expire: {
                CommonUtils.hideKeyboard(this);
                boolean birthDate = v.getId() == R.id.view_birth_date;

                Calendar calNow = Calendar.getInstance();
                Calendar minDate = TimeUtils.cloneCalendar(calNow);
                Calendar maxDate;
                if (birthDate) {
                    minDate.add(Calendar.YEAR, -mMaxAgeAdult);
                    maxDate = TimeUtils.cloneCalendar(calNow);
                } else {
                    maxDate = TimeUtils.cloneCalendar(minDate);
                    maxDate.add(Calendar.YEAR, mExpireForeignPassport);
                }

                // Starts from the current value, or from today when unset. A value outside the
                // range is replaced by today in both cases, since today is the birth range's
                // maxDate and the expiry range's minDate.
                Calendar startDate;
                if (birthDate ? mBirthDate != null : mDocumentExpireDate != null) {
                    startDate = TimeUtils.stringToCalendar(birthDate ? mBirthDate : mDocumentExpireDate, TimeUtils.DATE_FORMAT_DDMMYYYY_DOT_SEPARATED, false);
                } else {
                    startDate = TimeUtils.cloneCalendar(calNow);
                }
                if (TimeUtils.isDateBeforeIgnoreTime(startDate, minDate) || TimeUtils.isDateAfterIgnoreTime(startDate, maxDate)) {
                    startDate = birthDate ? TimeUtils.cloneCalendar(maxDate) : TimeUtils.cloneCalendar(minDate);
                }

                // The chosen day is built in GMT+0, stored as dotted text, shown, and the form is
                // revalidated. When the start year equals the current year, the dialog opens 18
                // years earlier on the same month and day. For example, an unset birth date opens
                // on today's day and month 18 years back. This rule applies to the expiry picker
                // too.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar date = TimeUtils.createCalendarTimezoneGMT0(year, monthOfYear, dayOfMonth);
                        if (birthDate) {
                            mBirthDate = new DateDDMMYYYYDotSeparated(date).toString();
                            updateTextBirthDate();
                        } else {
                            mDocumentExpireDate = new DateDDMMYYYYDotSeparated(date).toString();
                            updateTextDocumentExpireDate();
                        }
                        checkPassengerError();
                    }
                }, startDate.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) ? calNow.get(Calendar.YEAR) -18 : startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

                // The range limits are applied to the picker widget itself.
                datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                datePickerDialog.show();
                break;
            }
            case R.id.view_gender:
                CommonUtils.hideKeyboard(this);
                // Unset or F becomes M, and M becomes F.
                mGender = mGender == Passenger.GenderType.M ? Passenger.GenderType.F : Passenger.GenderType.M;
                updateTextGender();
                checkPassengerError();
                break;
        }
    }

    /**
     * Converts the saved passenger into the background save request. Server ids are sent only when
     * a document id exists, and names come from the active script. Gender M maps to 1 and anything
     * else, including null, to 0. Dates use the year-month-day format with a fixed midnight UTC
     * time suffix.
     */
    private PassengerSaveRequestType getPassengerRequestType(Passenger passenger) {

        PassengerSaveRequestType passengerTypeRequest = new PassengerSaveRequestType();
        passengerTypeRequest.id = passenger.id;
        if (passenger.documentId != null) {
            passengerTypeRequest.personHumanClientId = passenger.getServerPassengerId();
            passengerTypeRequest.certificateId = passenger.getServerDocumentId();
        }
        passengerTypeRequest.firstName = !russiaCitChoosen ? passenger.firstNameEn : passenger.firstNameRu;
        passengerTypeRequest.lastName = !russiaCitChoosen ? passenger.lastNameEn : passenger.lastNameRu;
        passengerTypeRequest.gender = passenger.gender == Passenger.GenderType.M ? 1 : 0;
        passengerTypeRequest.dateOfBirth = passenger.birthDate.toString(TimeUtils.DATE_FORMAT_YYYYMMDD, false) + "T00:00:00.0000000+00:00";
        Calendar calendarData;
        // Without an expiry date, today plus mExpireForeignPassport years is sent.
        if (passenger.documentExpireDate == null || passenger.documentExpireDate.getCalendar() == null) {
            calendarData = Calendar.getInstance();
            calendarData.add(Calendar.YEAR, mExpireForeignPassport);
        } else {
            calendarData = passenger.documentExpireDate.getCalendar();
        }
        passengerTypeRequest.documentExpireDate = TimeUtils.calendarToString(calendarData, TimeUtils.DATE_FORMAT_YYYYMMDD, false) + "T00:00:00.0000000+00:00";
        passengerTypeRequest.documentNumber = passenger.documentNumber;
        passengerTypeRequest.documentType = PassengerSaveRequestType.getDocumentTypeString(passenger.documentType);
        // The country id is looked up from the citizenship ISO code.
        passengerTypeRequest.documentCountryId = getModel().locationsDatabaseModel.getCountryId(passenger.citizenshipCountryISO);

        return passengerTypeRequest;
    }


    /**
     * Hides the keyboard when a spinner is pressed. Returning false lets the spinner still handle
     * the touch and open.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            CommonUtils.hideKeyboard(this);
        }
        return false;
    }

    /**
     * Saves the values onCreate reads back: gender, citizenship position, the placeholder's
     * document type (or null), and both dates.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_GENDER, mGender);
        outState.putInt(STATE_CITIZENSHIP_ADAPTER_POSITION, mSpinnerCitizenship.getSelectedItemPosition());
        outState.putSerializable(STATE_DOCUMENT_ADAPTER_NOTHING_SELECTED_DOCUMENT_TYPE, mDocumentAdapter.getNothingSelectedDataItem() == null ? null : mDocumentAdapter.getNothingSelectedDataItem().documentType);
        outState.putString(STATE_BIRTH_DATE, mBirthDate);
        outState.putString(STATE_DOCUMENT_EXPIRE_DATE, mDocumentExpireDate);
    }

    /**
     * Citizenship spinner adapter backed by mCitizenships. Each row shows the country's short name
     * for the current locale, or NameRu when that is null.
     */
    private class CitizenshipAdapter extends ArrayAdapter<Location.Country> {

        public CitizenshipAdapter() {
            super(PassengerDetailsActivity.this, 0, mCitizenships);
        }

        private View getCustomView(int defaultResId, int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. The cast requires both row layouts to be
            // TextViews.
            TextView entry = (TextView) (convertView == null ? LayoutInflater.from(parent.getContext()).inflate(defaultResId, parent, false) : convertView);
            entry.setText(getItem(position).getShortedNameForCurrentLocale() == null ? getItem(position).NameRu : getItem(position).getShortedNameForCurrentLocale());
            return entry;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(android.R.layout.simple_spinner_item, position, convertView, parent);
        }
    }

    /**
     * Spinner entry that pairs a display label with a document type. The label can differ from the
     * type's own name, as with the foreign entry labelled as OTHER.
     */
    private static class DocumentAdapterItem {
        final String name;
        final Passenger.DocumentType documentType;

        DocumentAdapterItem(String name, Passenger.DocumentType documentType) {
            this.name = name;
            this.documentType = documentType;
        }
    }

    /**
     * Document spinner adapter over one of the two prepared lists, plus a nothing-selected
     * placeholder item managed by NothingSelectedSpinnerAdapter.
     */
    private class DocumentAdapter extends NothingSelectedSpinnerAdapter<DocumentAdapterItem> {

        private List<DocumentAdapterItem> mDocuments = new ArrayList<DocumentAdapterItem>();

        DocumentAdapter(NothingSelectedSpinner spinner) {
            super(spinner);
        }

        /**
         * Switching to a different list instance selects its first entry and notifies the spinner.
         * Passing the same list changes nothing, so the current selection survives.
         */
        void update(List<DocumentAdapterItem> documents) {
            boolean bChangeTypeDocument = false;
            if (mDocuments != documents) {
                bChangeTypeDocument = true;
            }

            mDocuments = documents;
            if (bChangeTypeDocument) {
                setSelectedDocument(getDataItem(0));
                notifyDataSetChanged();
            }
        }

        /**
         * The placeholder row shows the placeholder item's own label.
         */
        @Override
        protected String getNothingSelectedText(DocumentAdapterItem nothingSelectedDataItem) {
            return nothingSelectedDataItem.name;
        }

        @Override
        protected String getItemText(int position) {
            return getDataItem(position).name;
        }

        @Override
        protected int getDataItemCount() {
            return mDocuments.size();
        }

        @Override
        public DocumentAdapterItem getDataItem(int position) {
            return mDocuments.get(position);
        }

        /**
         * Selects the entry with the same document type. If none exists, the item becomes the
         * placeholder and the selection is cleared with -1. It works through the outer
         * mDocumentAdapter field rather than this instance.
         */
        void setSelectedDocument(DocumentAdapterItem item) {
            int i;
            for (i = 0; i < mDocumentAdapter.getDataItemCount(); i++) {
                if (item.documentType == mDocumentAdapter.getDataItem(i).documentType) {
                    mDocumentAdapter.setSelection(i);
                    break;
                }
            }
            if (i == mDocumentAdapter.getDataItemCount()) {
                mDocumentAdapter.setNothingSelectedDataItem(item);
                mDocumentAdapter.setSelection(-1);
            }
        }

        /**
         * True only for types in the current list; the placeholder item is not counted.
         */
        boolean containsDocument(Passenger.DocumentType documentType) {
            int i;
            for (i = 0; i < mDocumentAdapter.getDataItemCount(); i++) {
                if (documentType == mDocumentAdapter.getDataItem(i).documentType) {
                    return true;
                }
            }
            return false;
        }
    }
}
