/*
 * Shows the signed-in user's first name, last name, phone and email from the shared Profile model,
 * and offers an exit button. The fragment registers as the Profile listener on creation. Once the
 * activity is ready, it either requests the profile, if a refresh token exists, or opens the login
 * screen. Each model change goes through onStateChanged, which turns a finished request's error
 * into an alert or a login redirect and then redraws the fields and progress indicator. Exit calls
 * Environment.unauthorize(true).
 */
package travel.ozon.mobile.view.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.dto.ProfileInfoType;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.ProgressBarFragment;

public class ProfileFragment extends ProgressBarFragment implements ModelBase.Listener, AuthorizedListener, View.OnClickListener
{
    public static final String TAG = "ProfileFragment";

    private Profile			mProfile;
    private TextView        mTextFirstName;
    private TextView        mTextLastName;
    private TextView        mTextPhone;
    private TextView        mTextEmail;
    private Button          mButtonExit;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here so that every change to the shared Profile, including one started before
        // the view exists, reaches onStateChanged.
        mProfile = getModel().profile;
        registerModelListener(mProfile, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.profile, container, false);

        mTextFirstName = (TextView)view.findViewById(R.id.text_first_name);
        mTextLastName = (TextView)view.findViewById(R.id.text_last_name);
        mTextPhone = (TextView)view.findViewById(R.id.text_phone);
        mTextEmail = (TextView)view.findViewById(R.id.text_email);

        mButtonExit = (Button)view.findViewById(R.id.button_exit);
        mButtonExit.setOnClickListener(this);

        return view;
    }

    @Override
    protected boolean needDismissAlertDialogAfterKilling()
    {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // If a request is already running, it is left alone. Otherwise old data is cleared first,
        // so the fields show dashes until a fresh response arrives.
        if (!mProfile.isUpdating())
        {
            mProfile.clearProfileInfo();
            if (getModel().refreshToken.isTokenExists())
            {
                mProfile.requestProfile(false);
            }
            else
            {
                // The check keeps a second login fragment from being stacked; the cast requires
                // the host activity to be MainActivity.
                if (!getBaseActivity().isLoginFragmentExists())
                {
                    ((MainActivity)getBaseActivity()).showLoginFragment();
                }
            }
        }
    }

    @Override
    protected void onUpdateClick()
    {
        // The retry action of the progress screen repeats the same profile request that
        // onActivityCreated starts.
        mProfile.requestProfile(false);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.button_exit:
                Environment.unauthorize(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onAuthorized() { }

    @Override
    public void onStateChanged()
    {
        // Errors are handled only once the request has finished.
        if (!mProfile.isUpdating() && mProfile.getError() != null)
        {
            if (mProfile.getError().isNetworkError())
            {
                getBaseActivity().showWarningInternetAlert();
            }
            else
            {
                if (mProfile.getError().isServerError())
                {
                    getBaseActivity().showWarningServerAlert();
                }
                else
                {
                    // Both an unauthorized response and an email conflict send the user to the
                    // login screen rather than showing a generic error.
                    if (mProfile.getError().getErrorType() == Profile.Error.NotAuthorized ||
                        mProfile.getError().getErrorType() == Profile.Error.EmailAlreadyExists)
                    {
                        if (!getBaseActivity().isLoginFragmentExists())
                        {
                            ((MainActivity)getBaseActivity()).showLoginFragment();
                        }
                    }
                    else
                    {
                        getBaseActivity().showErrorUnknownAlert();
                    }
                }
            }
        }
        // Runs for every state change, with or without an error, so the progress indicator and
        // fields always follow the model.
        updateView();
    }

    @Override
    public void updateView()
    {
        setProgressVisibility(mProfile.isUpdating());

        ProfileInfoType profileInfo = mProfile.getProfileInfo();
        // With no profile loaded, every field shows a dash placeholder.
        if (profileInfo == null)
        {
            mTextFirstName.setText("—");
            mTextLastName.setText("—");
            mTextPhone.setText("—");
            mTextEmail.setText("—");
        }
        else
        {
            // Each field uses the loaded profile's value and falls back to the value stored at
            // registration. For example, a null phone in profileInfo with phone "x" from
            // registration shows "x"; if both are null, or no registration data exists, the text
            // is set to null.
            ProfileInfoType profileInfoFromRegistration = mProfile.getProfileInfoFromRegistration();
            mTextFirstName.setText(profileInfo.firstName == null ? (profileInfoFromRegistration == null ? null : profileInfoFromRegistration.firstName) : profileInfo.firstName);
            mTextLastName.setText(profileInfo.lastName == null ? (profileInfoFromRegistration == null ? null : profileInfoFromRegistration.lastName) : profileInfo.lastName);
            mTextPhone.setText(profileInfo.phone == null ? (profileInfoFromRegistration == null ? null : profileInfoFromRegistration.phone) : profileInfo.phone);
            mTextEmail.setText(profileInfo.email == null ? (profileInfoFromRegistration == null ? null : profileInfoFromRegistration.email) : profileInfo.email);
        }
    }
}
