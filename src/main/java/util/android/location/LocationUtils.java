/*
 * Finds a device location through Android's LocationManager, passes it to a LocationListener and
 * stores its latitude and longitude in NotificationPreference. loadLocation first asks
 * getLocationStrategy for a last-known fix. Only when none is found does it call requestLocation,
 * which registers the listener for live updates; the caller detaches it later with
 * removeLocationListener. Each lookup checks the location permissions first, and getCriteria
 * supplies the provider selection for both paths. readLocation returns the pair that saveLocation
 * stored.
 */
package util.android.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;

public class LocationUtils {

    private static final String PERM_FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String PERM_COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final int PERM_GRANTED = PackageManager.PERMISSION_GRANTED;

    private static final int MIN_TIME = 0;// ms
    private static final int MIN_DISTANCE = 0;// m

    /**
     * Returns true only when both fine and coarse location are granted, while the lookup methods
     * below go ahead when either one is.
     */
    public static boolean hasPermission(Context context) {
        boolean permed = false;

        int perm = ActivityCompat.checkSelfPermission(context, PERM_FINE);
        boolean fine = perm == PERM_GRANTED;
        perm = ActivityCompat.checkSelfPermission(context, PERM_COARSE);
        boolean coarse = perm == PERM_GRANTED;
        permed = fine && coarse;
        Log.i("TAG", "WEA::hasPermission " + permed);
        return permed;
    }

    /**
     * The result is the GPS provider's enabled state alone; the network provider's state is read
     * only for the log line.
     */
    public static boolean isGpsOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsp = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netp = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Log.i("TAG", "WEA::isGpsOpen " + gpsp + ", " + netp);
        return gpsp;
    }


    /**
     * 加载位置信息
     *
     * @param context
     * @param callback
     */
    public static void loadLocation(@NonNull Context context, @NonNull LocationListener callback) {
        Log.i("TAG", "WEA::loadLocation ");
        // A cached fix takes the short path: it is saved and delivered to the callback
        // synchronously. When there is none, the callback is registered with the LocationManager
        // and invoked later, and it keeps receiving updates until removeLocationListener is
        // called.
        Location loc = getLocationStrategy(context);

        if (loc == null) {
            requestLocation(context, callback);
        }else{
            LocationUtils.saveLocation(context, loc);
            if (callback != null) callback.onLocationChanged(loc);
        }
    }

    /**
     * 查找位置策略
     *
     * @param context
     */
    private static Location getLocationStrategy(Context context) {
        Log.i("TAG", "WEA::getLocationStrategy ");
        Location current = null;
        int perm = ActivityCompat.checkSelfPermission(context, PERM_FINE);
        boolean fine = perm == PERM_GRANTED;
        perm = ActivityCompat.checkSelfPermission(context, PERM_COARSE);
        boolean coarse = perm == PERM_GRANTED;
        // Either permission is enough to try the last-known lookups; with neither, null is
        // returned and requestLocation, which checks the same gate, registers nothing.
        boolean permed = fine || coarse;

        if (permed) {
            // Any Throwable, such as a SecurityException from the manager, is swallowed, so the
            // method returns whatever it had found so far, possibly null.
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // With enabledOnly set to true, getBestProvider returns null when no enabled
                // provider matches. The network and then the GPS last-known fixes are then tried
                // in that order, and the first non-null one wins.
                String best = lm.getBestProvider(getCriteria(), true);
                current = best == null ? null : lm.getLastKnownLocation(best);
                Log.i("TAG", "WEA::getLocationStrategy best " + current);
                if (current == null) {
                    current = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Log.i("TAG", "WEA::getLocationStrategy net " + current);
                    if (current == null) {
                        current = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.i("TAG", "WEA::getLocationStrategy gps " + current);
                    }
                }
            } catch (Throwable e) {
            }
        }

        return current;
    }

    /**
     * 监听
     *
     * @param context
     * @param callback
     */
    private static void requestLocation(@NonNull Context context, @NonNull LocationListener callback) {
        Log.i("TAG", "WEA::requestLocation ");
        int perm = ActivityCompat.checkSelfPermission(context, PERM_FINE);
        boolean fine = perm == PERM_GRANTED;
        perm = ActivityCompat.checkSelfPermission(context, PERM_COARSE);
        boolean coarse = perm == PERM_GRANTED;
        boolean permed = fine || coarse;

        if (permed) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String bestProvider = lm.getBestProvider(getCriteria(), true);
            // Zero time and zero distance ask for every update the provider delivers. With no
            // provider enabled there is nothing to ask.
            if (bestProvider != null) {
                lm.requestLocationUpdates(bestProvider, MIN_TIME, MIN_DISTANCE, callback);
            }
        }
    }

    public static void removeLocationListener(Context context, LocationListener callback) {
        int perm = ActivityCompat.checkSelfPermission(context, PERM_FINE);
        boolean fine = perm == PERM_GRANTED;
        perm = ActivityCompat.checkSelfPermission(context, PERM_COARSE);
        boolean coarse = perm == PERM_GRANTED;
        // The listener is removed only when one of the permissions is held and both the manager
        // and the callback are non-null; otherwise the call does nothing.
        boolean permed = fine || coarse;

        if (permed) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null && callback != null) lm.removeUpdates(callback);
        }
    }

    /**
     * Builds a fresh Criteria on each call that asks for fine accuracy at low power, allows cost
     * and needs no bearing or altitude; both lookup paths use it.
     */
    @NonNull
    private static Criteria getCriteria() {
        Criteria criteria = new Criteria();
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    public static void saveLocation(Context context, Location location) {
        Log.i("TAG", "WEA::saveLocation " + location);

        // A null location is ignored, so the previously stored pair stays. The keys come from
        // string resources that readLocation also uses.
        if (location != null) {
            NotificationPreference sp = NotificationPreference.getInstanse(context);
            String lat = context.getString(R.string.spk_lockscreen_latitude);
            String lon = context.getString(R.string.spk_lockscreen_longitude);
            sp.putKeyDouble(lat, location.getLatitude());
            sp.putKeyDouble(lon, location.getLongitude());
        }
    }

    public static double[] readLocation(Context context) {
        Log.i("TAG", "WEA::readLocation ");
        double[] loc = null;
        NotificationPreference sp = NotificationPreference.getInstanse(context);
        String strLat = context.getString(R.string.spk_lockscreen_latitude);
        String strLon = context.getString(R.string.spk_lockscreen_longitude);
        double valLat = sp.getKeyDouble(strLat, 0);
        double valLon = sp.getKeyDouble(strLon, 0);

        // Zero is both the default and the marker for "unset", so the pair is returned only when
        // both values are nonzero. For example, a stored latitude of 0.0 with a longitude of 12.5
        // reads back as null. The array order is latitude, then longitude.
        if (valLat != 0 && valLon != 0) {
            loc = new double[]{valLat, valLon};
            Log.i("TAG", "WEA::readLocation " + loc[0] + ", " + loc[1]);
        }
        return loc;
    }
}
