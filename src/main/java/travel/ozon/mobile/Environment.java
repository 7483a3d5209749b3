/*
 * Static helpers about the running build and device. They choose the API host by build type, with
 * debug builds following the DevActivity choice. They also report app version, device id and
 * model, and sort screens into size classes by smallest width in dp. unauthorize tears down the
 * signed-in state held by the shared Model in a fixed order.
 */
package travel.ozon.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.DevActivity;

public class Environment {
    public static final String TAG = "Environment";

    public static final String PRODUCTION_HOST = "https://mobileapi.booking.example";
    public static final String DEVELOPMENT_HOST = "http://dev.api.booking.example";
    public static final String STAGE_HOST = "http://stage.api.booking.example";

    /**
     * Maps the option to a host: 0 is stage, 1 is development, and 2 or any other value is
     * production. For example, a debug build with the DevActivity position set to 1 gets the
     * development host.
     */
    public static String getHost() {
        String host;
        switch (getHostOption()) {
            case 0:
                host = STAGE_HOST;
                break;
            case 1:
                host = DEVELOPMENT_HOST;
                break;
            case 2:
                host = PRODUCTION_HOST;
                break;
            default:
                host = PRODUCTION_HOST;
        }
        return host;
    }

    // Выбирает url для запросов в зависимости от сборки
    public static int getHostOption() {
        // Only debug builds honor the runtime choice. Stage builds are fixed to 0, and every other
        // build type is fixed to 2.
        if ("debug".equals(BuildConfig.BUILD_TYPE)) {
            return DevActivity.HOST_OPTION.getPosition();
        } else if ("stage".equals(BuildConfig.BUILD_TYPE)) {
            return 0; // stage
        } else {
            return 2; // production
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns an empty string when the package lookup fails; getVersionCode returns 0 in the same
     * case.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
        return versionCode;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports true when the Model class name no longer ends with "Model", which is what happens
     * when the class has been renamed by shrinking.
     */
    public static boolean isProguardEnabled() {
        return !Model.class.getName().endsWith("Model");
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPhone(Context context) {
        // True for any smallest width below 600 dp, covering both phone classes.
        return getScreenType(context) == ScreenType.NormalPhone || getScreenType(context) == ScreenType.SmallPhone;
    }

    /**
     * Each value is a lower bound on the smallest screen width in dp.
     */
    public static enum ScreenType {
        Tablet10(720),
        Tablet7(600),
        NormalPhone(360),
        SmallPhone(0);

        public final int smallestWidth;
        ScreenType(int smallestWidthArg) { smallestWidth = smallestWidthArg; }
    }

    /**
     * Checked from the widest class down. For example, 720 gives Tablet10, 600 gives Tablet7, 411
     * gives NormalPhone and 359 gives SmallPhone.
     */
    public static ScreenType getScreenType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config.smallestScreenWidthDp >= ScreenType.Tablet10.smallestWidth)
            return ScreenType.Tablet10;
        else if (config.smallestScreenWidthDp >= ScreenType.Tablet7.smallestWidth)
            return ScreenType.Tablet7;
        else if (config.smallestScreenWidthDp < ScreenType.NormalPhone.smallestWidth)
            return ScreenType.SmallPhone;
        else
            return ScreenType.NormalPhone;
    }

    /**
     * Requires App.onCreate to have created the model. It first aborts in-flight requests on five
     * models, then clears stored state on four of them (railway is only aborted), then fires the
     * not-authorized error on three. The manual flag is passed to each clear, and the background
     * requests model is told only on manual sign-out.
     */
    public static void unauthorize(boolean manual) {
        Model model = App.getInstance().model;
        model.refreshToken.abortRequest();
        model.account.abortRequest();
        model.profile.abortRequest();
        model.orders.abortRequest();
        model.railway.abortRequest();

        model.refreshToken.clearOnUnauthorization(manual);
        model.profile.clearOnUnauthorization(manual);
        model.account.clearOnUnauthorization(manual);
        model.orders.clearOnUnauthorization(manual);

        model.profile.fireNotAuthorizedError();
        model.account.fireNotAuthorizedError();
        model.orders.fireNotAuthorizedError();

        if (manual)
            model.backgroundRequestsModel.onUnauthorizedManual();
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
