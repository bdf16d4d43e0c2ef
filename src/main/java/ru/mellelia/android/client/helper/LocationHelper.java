/*
 * Keeps the latest usable location from the GPS and network providers and hands it to one waiting
 * callback. start registers this object for NMEA sentences, GPS status events and location
 * updates, and stop removes all of them. NMEA arrival times and GPS status events decide whether
 * GPS counts as alive. GPS fixes are dropped when no NMEA sentence came within 20 s, and network
 * fixes are ignored while a GPS fix is held. getLastGPSLocation answers at once from the stored
 * location, or parks the callback until onLocationChanged accepts the next one.
 */
package ru.mellelia.android.client.helper;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;

public class LocationHelper implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener {
    /**
     * One 20 s window serves both checks: silence since the last NMEA sentence and the age of the
     * last stored fix.
     */
    private static final long DURATION_TO_FIX_LOST_MS = 20000;
    /**
     * Volatile so that the double-checked locking in getInstance lets other threads see a fully
     * constructed object.
     */
    private static volatile LocationHelper instance;
    private LocationManager locationManager;
    private Location lastGPSLocation;
    /**
     * Holds only one pending request. A later call replaces an earlier one, and the callback is
     * cleared once it has been served.
     */
    private Callback callback;
    private boolean hasGpsFix;
    /**
     * Stays 0 until the first NMEA sentence, so GPS fixes are rejected until NMEA output has been
     * seen.
     */
    private long lastNmeaTime;

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the context passed on the first call supplies the location service; contexts passed
     * later are ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,367 km. Example: two points 1° of
     * latitude apart on one meridian give rlati ≈ 0.017453, a ≈ 7.6e-5 and c ≈ 0.017453 rad, about
     * 111.1 km.
     */
    public static double getDistanceInMeters(Location start, Location end) {
        double dlong, dlati, sinlong, sinlati;
        int R = 6367000; // In m
        double rlong, rlati;
        double a, c;

        // to rad:
        rlong = Math.PI / 180 * (end.getLongitude() - start.getLongitude());
        rlati = Math.PI / 180 * (end.getLatitude() - start.getLatitude());

        sinlong = Math.pow(Math.sin(rlong / 2), 2.0d);
        sinlati = Math.pow(Math.sin(rlati / 2), 2.0d);
        a = sinlati + Math.cos(Math.PI / 180 * start.getLatitude())
                * Math.cos(Math.PI / 180 * end.getLatitude()) * sinlong;
        c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (float) R * c;
    }

    public void start() {
        requestLocationUpdates();
    }

    public void stop() {
        removeLocationUpdates();
    }

    public void getLastGPSLocation(Callback callback) {
        if (lastGPSLocation != null) {
            callback.onLocationChanged(lastGPSLocation);
        } else {
            this.callback = callback;
        }
    }

    @Override
    public void onNmeaReceived(long timeStamp, String nmea) {
        // The arrival time of an NMEA sentence serves as the receiver's liveness signal and is
        // checked against the 20 s window in onLocationChanged.
        lastNmeaTime = System.currentTimeMillis();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Starting or stopping the receiver clears the fix flag. The first fix sets it, and each
        // later satellite report re-checks it.
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                hasGpsFix = false;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                hasGpsFix = false;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                hasGpsFix = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (hasGpsFix) {
                    if (lastGPSLocation != null) {
                        Date date = new Date();
                        // A last fix older than the 20 s window marks GPS lost, so network fixes are
                        // accepted again.
                        hasGpsFix = (date.getTime() - lastGPSLocation.getTime()) < DURATION_TO_FIX_LOST_MS;
                    }
                }
                break;
            default:
                // Any other event also clears the flag, so network fixes are accepted again.
                hasGpsFix = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long currTime = System.currentTimeMillis();
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // A GPS fix while NMEA has been silent for more than 20 s clears the stored location
            // and leaves any waiting callback unserved.
            if (currTime - lastNmeaTime > DURATION_TO_FIX_LOST_MS) {
                lastGPSLocation = null;
                return;
            }
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            // While GPS holds a fix, network fixes are dropped so they cannot replace a more
            // precise GPS location.
            if (hasGpsFix) {
                return;
            }
        }
        // Fixes from any other provider are stored without checks, so the stored location may come
        // from a provider other than GPS.
        lastGPSLocation = location;
        if (callback != null) {
            callback.onLocationChanged(lastGPSLocation);
            // The callback is one-shot. Later fixes only update the stored location until
            // getLastGPSLocation parks a new callback.
            callback = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdates() {
        // Listeners are attached before updates are requested. A provider disabled at this moment
        // is not requested, so enabling it later has no effect until start runs again.
        locationManager.addNmeaListener(this);
        locationManager.addGpsStatusListener(this);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A minimum time and distance of 0 ask for every update the provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void removeLocationUpdates() {
        locationManager.removeNmeaListener(this);
        locationManager.removeGpsStatusListener(this);
        // A single removeUpdates call detaches this listener from both providers.
        locationManager.removeUpdates(this);
    }

    public interface Callback {
        void onLocationChanged(Location location);
    }
}
