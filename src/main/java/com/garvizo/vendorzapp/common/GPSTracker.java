/*
 * Takes one location snapshot in the constructor and keeps it in fields that the three getters
 * only read, so the values never change after construction. A caller who wants a newer fix must
 * build a new instance.
 */
package com.garvizo.vendorzapp.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location once, when it is created: from GPS if that provider is on and
 * has a fix, else from the network provider. Without a provider, a fix or the permission,
 * canGetLocation() is false and both coordinates are 0.
 */
public class GPSTracker {

    boolean canGetLocation = false;
    double latitude, longitude;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first. The network provider is reached only when GPS is off or has no
            // last known location.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        canGetLocation = true;
                        // Stopping at the first fix keeps a GPS reading from being overwritten by
                        // the network one.
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            // No location permission: no location.
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
