/*
 * Launch screen that plays a splash animation while the app updates or initialises, then opens
 * MainActivity and finishes. On a fresh launch, onCreate logs the start event. It listens to the
 * update model and starts either an asynchronous update or an init request. onResume, the end of
 * the animation and the update listener all try the move to MainActivity, but it is posted only
 * when no update is running and isAnimationStarted is false. onPause cancels any pending post.
 */
package travel.ozon.mobile.view.start;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.UpdateApplicationModel;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.splash_animation.SplashAnimationView;

public class SplashActivity extends BaseActivity implements SplashAnimationView.AnimationEndListener {

    public final static String TAG = "SplashActivity";

    //The model
    private UpdateApplicationModel mUpdateApplicationModel;

    //Views
    private SplashAnimationView mViewSplashAnimation;

    //The Runnables
    private StartMainActivityRunnable mStartMainActivityRunnable;

    //Other
    private boolean mIsPaused = true;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it. The deep link itself is read only
        // in onCreate.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        Intent intent = getIntent();
        Uri deepLink = intent.getData();

        //Views
        mViewSplashAnimation = (SplashAnimationView) findViewById(R.id.view_animation);
        mViewSplashAnimation.setListener(this);

        if (savedInstanceState == null) {
            getApp().getAnalytics().getAnalyticDataHelper().clearAll();
            getApp().getAnalytics().getGAAnalytics().onEvent(IAnalytics.EventType.AppStarted, getApp().getAnalytics().getGAAnalytics().getAppInstalledEventMap(deepLink));
        }

        //The model
        mUpdateApplicationModel = getModel().updateApplicationModel;
        registerModelListener(mUpdateApplicationModel, new UpdateApplicationModelListener());

        //Let's update app, init etc. if we start app first time

        if ((savedInstanceState == null) || (isAfterKilling(savedInstanceState))) {
            if (getApp().model.isAppUpdating(this)) {
                mUpdateApplicationModel.updateApplicationAsync();
            }  else {
                getModel().init.requestInit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        startMainActivityIfRequired();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        abortStartMainActivityRunnable();
        // Animators are stopped only when the activity is finishing or being recreated. A plain
        // pause leaves them running.
        if (isFinishing() || isChangingConfigurations()) {
            mViewSplashAnimation.stopAnimators();
        }
    }

    @Override
    public void onAnimationEnd() {
        if (mIsPaused == false) {
            startMainActivityIfRequired();
        }
    }

    private void startMainActivityIfRequired() {
        if (!mUpdateApplicationModel.isUpdating() && !mViewSplashAnimation.isAnimationStarted()) {
            // Any earlier pending runnable is cancelled first, so at most one launch is queued.
            abortStartMainActivityRunnable();
            mStartMainActivityRunnable = new StartMainActivityRunnable();
            CommonUtils.postOnMainThread(mStartMainActivityRunnable);
        }
    }

    @Override
    protected boolean isStartTransitionAnimationsEnabled() {
        return false;
    }

    @Override
    protected boolean isFinishTransitionAnimationsEnabled() {
        return false;
    }

    private void abortStartMainActivityRunnable() {
        if (mStartMainActivityRunnable != null) {
            CommonUtils.removeCallbacksOnMainThread(mStartMainActivityRunnable);
            mStartMainActivityRunnable.abort();
            mStartMainActivityRunnable = null;
        }
    }

    //Models listeners
    private class UpdateApplicationModelListener implements ModelBase.Listener {

        @Override
        public void onStateChanged() {
            if (!mUpdateApplicationModel.isUpdating()) {
                startMainActivityIfRequired();
                // onCreate skipped the init request while an update ran, so it is requested here
                // once updating stops.
                getModel().init.requestInit();
            }
        }
    }

    //MainActivity starting
    private class StartMainActivityRunnable extends AbortableRunnable {
        @Override
        protected void execute() {
            // Listeners are removed before leaving, so model changes no longer reach this
            // finishing activity.
            removeModelsListeners(false);
            startActivityOneInstance(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

}
