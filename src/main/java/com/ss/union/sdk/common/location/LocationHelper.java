/*
 * Reads the last known device location, at most once every ten minutes and only while coarse or
 * fine location permission is granted. The single instance holds the application context, the time
 * of the last attempt, and the latest coordinates with their fix time.
 */
package com.ss.union.sdk.common.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.ss.union.gamecommon.util.Logger;

/**
 * 定位辅助类：有定位权限时，每10分钟最多读取一次最后已知位置
 */
public class LocationHelper {
    private static final String TAG = "LocationHelper";
    private static final long REFRESH_INTERVAL = 10 * 60 * 1000L;
    private static LocationHelper instance;

    private final Context context;
    private long lastRefreshTime = 0L;
    private double latitude;
    private double longitude;
    private long locationTime;

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationHelper(Context context) {
        this.context = context;
    }

    public void tryRefreshLocation() {
        try {
            // Either permission is enough.
            boolean granted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            long now = System.currentTimeMillis();
            // Example: an attempt at minute 0 blocks calls until minute 10. Without permission the
            // attempt time is left alone, so the first call after permission is granted proceeds
            // at once.
            if (!granted || now - lastRefreshTime < REFRESH_INTERVAL) {
                return;
            }
            // Set before the read, so an attempt that finds no location still waits the full
            // interval.
            lastRefreshTime = now;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            Location location = null;
            // The network provider is tried first. If it throws or has no location, the GPS
            // provider is asked next.
            try {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Logger.w(TAG, "network location failed: " + e);
            }
            if (location == null) {
                // An exception from this call reaches the outer handler and is logged.
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // The coordinates keep their previous values when neither provider has a location.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                locationTime = location.getTime();
                if (Logger.debug()) {
                    Logger.d(TAG, "location " + latitude + "," + longitude + " at " + locationTime);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "tryRefreshLocation failed: " + e);
        }
    }
}
