/*
 * Supplies a device location to model listeners. It first takes the best last-known fix across
 * enabled providers and otherwise asks for a single coarse-accuracy update. requestLocation drives
 * the flow: it refreshes mLocation, cancels a pending request once a cached fix appears, or
 * registers the inner listener when there is neither a fix nor a pending request. Every call then
 * notifies listeners. The inner listener stores the delivered fix, clears mLocationListener and
 * notifies again, so a non-null mLocationListener marks a request in flight. Separate checks
 * report network and GPS provider availability as a boolean or as a bit sum.
 */
package travel.ozon.mobile.model.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

public class GeoLocationModel extends ModelBase<Void, Void> {

    private static final String TAG = "GeoLocationModel";
    /**
     * Two minutes in milliseconds, compared in isBetterLocation against differences of
     * Location.getTime values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final LocationManager mLocationManager;
    /**
     * Non-null only while a single update is pending. It is cleared when a fix is delivered, on
     * abort, or when registration fails.
     */
    private LocationListener mLocationListener;
    private Location mLocation;

    public GeoLocationModel(Context context) {
        // getSystemService may yield null, so requestLocation and both provider checks test
        // mLocationManager before using it.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location requestLocation() {
        if (mLocationManager != null) {
            // mLocation is overwritten on each call, even with null, which replaces a fix
            // delivered earlier through the listener.
            mLocation = getLastKnownLocation();
            if (mLocationListener != null && mLocation != null) {
                // A fix became available while a request was pending, so the pending update is
                // cancelled. abortRequest also notifies the base model's aborted listeners.
                abortRequest();
            } else if (mLocationListener == null && mLocation == null) {
                // Reached only when no fix exists and no request is pending. A pending request
                // with no fix yet, or a found fix with nothing pending, leads to no new
                // registration.
                mLocationListener = new LocationListener();
                Criteria criteria = new Criteria();
                // Coarse accuracy allows a network-based provider to satisfy the criteria, not
                // only GPS.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                try {
                    // A null Looper makes the callback run on the calling thread's looper.
                    mLocationManager.requestSingleUpdate(criteria, mLocationListener, null);
                } catch (SecurityException e) {
                    CommonUtils.logE(TAG, e.getMessage());
                    // Registration failed, so the pending marker is cleared and a later
                    // requestLocation can try again.
                    mLocationListener = null;
                } catch (IllegalArgumentException e) {
                    CommonUtils.logE(TAG, e.getMessage());
                    mLocationListener = null;
                }
            }
        }
        notifyListeners();
        return mLocation;
    }

    @Override
    public void abortRequest() {
        // The base abort cancels the model's own Abortable and notifies aborted listeners before
        // the location listener is removed.
        super.abortRequest();
        if (mLocationListener != null) {
            // From API 23 on, removeUpdates is called only if either location permission is
            // granted at runtime. The listener reference is dropped in every case.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(App.getInstance().getBaseContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(App.getInstance().getBaseContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.removeUpdates(mLocationListener);
                }
            } else {
                mLocationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = null;
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public boolean isProviderEnabled() {
        boolean isProviderEnabled = false;
        if (mLocationManager != null) {
            boolean isNetworkProviderEnabled = null != LocationManager.NETWORK_PROVIDER
                    && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGpsProviderEnabled = null != LocationManager.GPS_PROVIDER
                    && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // True when at least one of the network or GPS providers is enabled.
            isProviderEnabled = isNetworkProviderEnabled || isGpsProviderEnabled;
        }
        return isProviderEnabled;
    }

    /**
     * Определяет доступность GPS и сотовых сетей.
     *
     * @return При выключенных обоих источниках возвращает 0;<br>
     *         При включённом "Служба геолокации от сотовых сетей" возвращает 1;<br>
     *         При включённом GPS возвращает 2;<br>
     *         При включённых обоих источниках возвращает 3.<br>
     */
    public int getProvidersEnabledState() {
        int result = 0;
        if (mLocationManager != null) {
            boolean isNetworkProviderEnabled = null != LocationManager.NETWORK_PROVIDER
                    && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGpsProviderEnabled = null != LocationManager.GPS_PROVIDER
                    && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Bits are added: network gives 1 and GPS gives 2, so both enabled gives 3.
            if (isNetworkProviderEnabled) {
                result += 1;
            }
            if (isGpsProviderEnabled) {
                result += 2;
            }
        }
        return result;
    }

    private Location getLastKnownLocation() {
        // Passing true returns only the providers that are currently enabled.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location location;
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    // A SecurityException, for example a missing permission, leaves this provider
                    // without a candidate and the loop moves on.
                    location = mLocationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    location = null;
                    CommonUtils.logE(TAG, e.getMessage());
                }
            } else {
                try {
                    location = mLocationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    location = null;
                    CommonUtils.logE(TAG, e.getMessage());
                }
            }
            // Keeps the best of all non-null fixes, judged pairwise against the best so far.
            if (location != null && isBetterLocation(location, bestLocation)) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    /**
     * Decides by time first, then accuracy. Example: a fix 3 minutes newer wins outright, and one
     * 3 minutes older loses. A fix 90 s newer with accuracy 50 against 30 (delta 20) is less
     * accurate but not by more than 200, so it wins only when both come from the same provider.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location and replace it
        // If the new location is more than two minutes older, it must be worse
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Whether the new location fix is from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                                                          currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness, accuracy, and fix relation
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers count as the same.
        return provider1 == null ?
                provider2 == null : provider1.equals(provider2);
    }

    private final class LocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Storing the fix and clearing the marker lets the next requestLocation start a fresh
            // request if no last-known fix is found.
            mLocation = location;
            mLocationListener = null;
            notifyListeners();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes notify listeners without a new location.
            notifyListeners();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

}
