/*
 * Manages the signed-in user's profile by sending authorization, registration, email-check and
 * support requests through the web client and keeping the token, user id and contact data that
 * come back. A successful login or registration posts an AuthorizationResult on EventBus. Profile
 * receives it on a background thread, stores the token and user id, and resets per-user data when
 * the user changes. It then fetches the profile on the main thread, and the reply is posted back
 * and saved. Purchase email and phone fall back from buy preferences to profile preferences to
 * registration data.
 */
package travel.ozon.mobile.model.common;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.SupportRequestType;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsModel;
import travel.ozon.mobile.model.common.dto.AuthorizationType;
import travel.ozon.mobile.model.common.dto.CheckEmailType;
import travel.ozon.mobile.model.common.dto.ProfileInfoType;
import travel.ozon.mobile.model.common.dto.RegistrationType;
import travel.ozon.mobile.model.common.dto.TokenType;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.common.preferences.StringPreference;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.WebResponseHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;

public class Profile extends RefreshTokenPerformerModel<Profile.Error, Void> {

    /**
     * Carries a login outcome over EventBus; profileInfoType is set only by registration, so the
     * receiver can store the entered contact data.
     */
    public static class AuthorizationResult {

        public TokenType getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        public ProfileInfoType getProfileInfoType() {
            return profileInfoType;
        }

        final TokenType token;
        final String userId;
        final ProfileInfoType profileInfoType;

        AuthorizationResult(TokenType token, String userId, ProfileInfoType profileInfoType) {
            this.token = token;
            this.userId = userId;
            this.profileInfoType = profileInfoType;
        }
    }

    /**
     * Posted after an email check; success is true when the server confirmed the email or returned
     * no body.
     */
    public static class EmailCheckEvent {

        public boolean success;

        public EmailCheckEvent(boolean success) {
            this.success = success;
        }
    }

    private final ProfileInfoDatabaseModel mProfileInfoDatabaseModel;
    private final ProfileInfoFromRegistrationDatabaseModel mProfileInfoFromRegistrationDatabaseModel;
    private final BackgroundRequestsModel mBackgroundRequestsModel;

    private final RefreshToken mRefreshToken;
    private final Passengers mPassengers;

    /**
     * All four default to null. The profile pair mirrors the last fetched profile; the buy pair
     * holds purchase contacts and takes priority in getBuyEmail and getBuyPhone.
     */
    private final StringPreference mProfileEmailPreference = new StringPreference("profileEmail", null);
    private final StringPreference mProfilePhonePreference = new StringPreference("profilePhone", null);
    private final StringPreference mBuyEmailPreference = new StringPreference("buyEmail", null);
    private final StringPreference mBuyPhonePreference = new StringPreference("buyPhone", null);

    public Profile(RefreshToken refreshToken, ProfileInfoDatabaseModel profileInfoDatabaseModel, ProfileInfoFromRegistrationDatabaseModel profileInfoFromRegistrationDatabaseModel, Passengers passengers, BackgroundRequestsModel backgroundRequestsModel) {
        super(refreshToken, Error.NotAuthorized);

        mRefreshToken = refreshToken;
        mProfileInfoDatabaseModel = profileInfoDatabaseModel;
        mProfileInfoFromRegistrationDatabaseModel = profileInfoFromRegistrationDatabaseModel;
        mPassengers = passengers;
        mBackgroundRequestsModel = backgroundRequestsModel;

        // Registration lets the two onEventBackgroundThread methods receive posted
        // AuthorizationResult and ProfileInfoType objects.
        EventBus.getDefault().register(this);
    }

    @Override
    public void clear() {
        super.clear();

        mProfileInfoDatabaseModel.clear();
        mProfileInfoFromRegistrationDatabaseModel.clear();
    }

    /**
     * With force, everything is wiped, including the user id and all four contact preferences.
     * Otherwise only request state and the fetched profile are dropped; registration data, user id
     * and contacts are kept and reset later only if a different user id logs in.
     */
    @Override
    public void clearOnUnauthorization(boolean force) {
        if (force) {
            clear();

            Preferences.INSTANCE.userId.set(null);
            Crashlytics.setUserIdentifier(null);

            mProfileEmailPreference.set(null);
            mProfilePhonePreference.set(null);
            mBuyEmailPreference.set(null);
            mBuyPhonePreference.set(null);
        }
        else {
            super.clear();

            mProfileInfoDatabaseModel.clear();
        }

    }

    public void clearProfileInfo() {
        mProfileInfoDatabaseModel.clear();
    }

    public void requestAuthorize(String email, String password) {
        // The token and user id travel through EventBus rather than being stored here, so storing
        // happens in onEventBackgroundThread(AuthorizationResult); an orders update is also
        // scheduled through OrdersUpdateManager.
        startRequest(mWebClient.requestAuthorize(email, password, new ModelHandler<AuthorizationType>(AuthorizationType.class, this) {
            @Override
            public void onReceiveValidResult(AuthorizationType authorizationType) {
                EventBus.getDefault().post(
                        new AuthorizationResult(authorizationType.token, authorizationType.userId, null));

                OrdersUpdateManager.getInstance().setUpdateAlarm(
                        App.getInstance(),
                        1000L,
                        null);
            }

            // A parseable body on the error stream is reported as NotAuthorized.
            @Override
            public void onReceiveValidResultFromErrorStream(AuthorizationType result) {
                fireError(Error.NotAuthorized);
            }
        }));
    }

    public void requestRegisterProfile(final String email, final String phone, final String firstName, final String lastName, final String secondName, Passenger.GenderType gender, boolean subscribeOnMailing) {
        startRequest(mWebClient.requestRegisterProfile(
                email, phone, firstName, lastName, secondName, gender, subscribeOnMailing,
                new ModelHandler<RegistrationType>(RegistrationType.class, this) {
                    @Override
                    public void onReceiveValidResult(RegistrationType data) {
                        // A successful registration also logs the user in; the entered fields ride
                        // along as ProfileInfoType and are saved as registration data.
                        if (data.succesed) {
                            EventBus.getDefault().post(
                                    new AuthorizationResult(data.token, data.userId,
                                            new ProfileInfoType(email, phone, firstName, lastName, secondName)));
                        } else {
                            // Error codes 10 or 30 map to EmailAlreadyExists; any other failure,
                            // including a null error list, is reported as unknown.
                            if (data.errors != null && (OzonUtils.containsError(data.errors, 10) || OzonUtils.containsError(data.errors, 30))) {
                                fireError(Error.EmailAlreadyExists);
                            } else {
                                fireUnknownError();
                            }
                        }
                    }
                }));

    }

    public void requestCheckEmail(String email) {
        startRequest(mWebClient.requestCheckEmail(email, new ModelHandler<CheckEmailType>(CheckEmailType.class, this) {
            @Override
            public void onReceiveValidResult(CheckEmailType data) {
                // A null body counts as success just like Success true: both clear model state and
                // post EmailCheckEvent(true). Only Success false stops the request without
                // clearing.
                if(data != null) {
                    if(data.Success)
                    {
                        clear();
                        EventBus.getDefault().post(new EmailCheckEvent(true));
                    }
                    else {
                        stopRequest();
                        EventBus.getDefault().post(new EmailCheckEvent(false));
                    }
                }
                else{
                    clear();
                    EventBus.getDefault().post(new EmailCheckEvent(true));
                }
            }

            @Override
            public void onReceiveValidResultFromErrorStream(CheckEmailType result) {
                fireUnknownError();
            }
        }));
    }

    /**
     * The caller's handler gets the response directly; this model only tracks the request as
     * active.
     */
    public void requestSentSupportInfo(SupportRequestType supportRequestType, WebResponseHandler webResponseHandler){
        startRequest(mWebClient.requestSentSupport(supportRequestType, webResponseHandler));
    }

    public ProfileInfoType getProfileInfo() {
        return mProfileInfoDatabaseModel.get();
    }

    public ProfileInfoType getProfileInfoFromRegistration() {
        return mProfileInfoFromRegistrationDatabaseModel.get();
    }

    /**
     * Prefers the email from the last fetched profile, then registration data; empty strings count
     * as missing. Example: preference "" and registration email "a@b" gives "a@b"; both empty
     * gives null.
     */
    public String getProfileEmail() {
        String email;

        if (!CommonUtils.isStringEmpty(mProfileEmailPreference.get())) {
            email = mProfileEmailPreference.get();
        } else {
            ProfileInfoType profileInfoFromRegistration = getProfileInfoFromRegistration();

            if (profileInfoFromRegistration == null || CommonUtils.isStringEmpty(profileInfoFromRegistration.email)) {
                email = null;
            } else {
                email = profileInfoFromRegistration.email;
            }
        }

        return email;
    }

    /**
     * Same two-step lookup as getProfileEmail, for the phone.
     */
    public String getProfilePhone() {
        String phone;

        if (!CommonUtils.isStringEmpty(mProfilePhonePreference.get())) {
            phone = mProfilePhonePreference.get();
        } else {
            ProfileInfoType profileInfoFromRegistration = getProfileInfoFromRegistration();

            if (profileInfoFromRegistration == null || CommonUtils.isStringEmpty(profileInfoFromRegistration.phone)) {
                phone = null;
            } else {
                phone = profileInfoFromRegistration.phone;
            }
        }

        return phone;
    }

    /**
     * A non-empty buy email wins; otherwise the whole profile-email chain applies, so the result
     * can still be null.
     */
    public String getBuyEmail() {
        return !CommonUtils.isStringEmpty(mBuyEmailPreference.get()) ? mBuyEmailPreference.get() : getProfileEmail();
    }

    public String getBuyPhone() {
        return !CommonUtils.isStringEmpty(mBuyPhonePreference.get()) ? mBuyPhonePreference.get() : getProfilePhone();
    }

    public void setBuyEmail(String email) {
        mBuyEmailPreference.set(email);
    }

    public void setBuyPhone(String phone) {
        mBuyPhonePreference.set(phone);
    }

    /**
     * Runs on an EventBus background thread.
     */
    public void onEventBackgroundThread(AuthorizationResult event) {
        mRefreshToken.setToken(event.token);

        String oldUserId = Preferences.INSTANCE.userId.get();
        String newUserId = event.userId;

        // newUserId must be non-null or equals throws. When it differs from the stored id,
        // including a first login with no stored id, registration data and all four contact
        // preferences are reset so one user's contacts do not carry over to the next.
        if (!newUserId.equals(oldUserId)) {
            mProfileInfoFromRegistrationDatabaseModel.clear();

            mProfileEmailPreference.set(null);
            mProfilePhonePreference.set(null);
            mBuyEmailPreference.set(null);
            mBuyPhonePreference.set(null);
        }

        // Passengers is given both ids before the stored id is overwritten.
        mPassengers.onAuthorized(oldUserId, newUserId);

        Preferences.INSTANCE.userId.set(newUserId);

        Crashlytics.setUserIdentifier(newUserId);

        // Done after the reset above, so data from a fresh registration survives the user-change
        // wipe.
        if (event.profileInfoType != null) {
            mProfileInfoFromRegistrationDatabaseModel.set(event.profileInfoType);
        }

        // On the main thread, background requests are resumed and the profile is fetched with
        // newRequest true, which runs at once without a token refresh.
        CommonUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                mBackgroundRequestsModel.onAuthorized();

                requestProfile(true);
            }
        });
    }

    /**
     * With newRequest false, the token is refreshed first via requestWithRefreshToken. The reply
     * is posted on EventBus and saved in onEventBackgroundThread(ProfileInfoType), which ends the
     * request.
     */
    public void requestProfile(boolean newRequest) {
        requestWithRefreshToken(newRequest, new Runnable() {
            @Override
            public void run() {
                startRequest(mWebClient.requestProfile(new ModelHandler<ProfileInfoType>(ProfileInfoType.class, Profile.this) {
                    @Override
                    public void onReceiveValidResult(ProfileInfoType profileInfo) {
                        EventBus.getDefault().post(profileInfo);
                    }
                }));
            }
        });
    }

    /**
     * Mirrors the fetched email and phone into the preferences that getProfileEmail and
     * getProfilePhone read first. stopRequest is posted to the main thread, so the request ends
     * only after saving.
     */
    public void onEventBackgroundThread(ProfileInfoType profileInfo) {
        mProfileInfoDatabaseModel.set(profileInfo);
        mProfileEmailPreference.set(profileInfo.email);
        mProfilePhonePreference.set(profileInfo.phone);

        CommonUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                stopRequest();
            }
        });
    }

    public enum Error {
        NotAuthorized,
        EmailAlreadyExists
    }
}
