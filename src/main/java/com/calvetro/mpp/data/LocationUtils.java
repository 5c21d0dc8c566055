/*
 * Caches one coarse position from the network location provider and delivers it once to callers
 * waiting for a fix. requestGeoLocation registers a caller and starts network updates. The shared
 * anonymous listener stores the first fix in mLocation, unsubscribes itself, then notifies and
 * clears the waiting list. isGeoLocationAvailable falls back to the provider's last known fix,
 * getGeoLocation triggers a refresh when the cache is empty or stale, and setGeoLocation
 * overwrites the cache. That listener object is also the lock guarding mLocation and the waiting
 * list.
 */
package com.calvetro.mpp.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

public class LocationUtils {
    private static final String TAG = "LocationUtils";
    /**
     * Callers waiting for the next fix; null when nobody is waiting, and rebuilt on the next
     * registration.
     */
    private static CleanWeakReferenceArray<GeoLocationListener> mLocationListeners = null;
    /**
     * Most recent position, shared by every caller; getGeoLocation reads it without taking the
     * lock.
     */
    private static GeoLocation mLocation = null;

    private static LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Diagnostics.i (TAG, "onLocationChanged");
            synchronized (locationListenerNetwork) {
                LocationManager lm = (LocationManager)Configuration.getApplicationContext()
                                            .getSystemService(Context.LOCATION_SERVICE);
                // Stopping updates on the first fix means each request yields a single position,
                // so another fix needs another requestGeoLocation call. The application context is
                // used because the listener holds no context of its own.
                lm.removeUpdates(this);
                mLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
                if (mLocationListeners != null) {
                    // Each waiting listener is notified once only. The list is dropped before they
                    // run, so a listener that registers again from its callback gets the next fix.
                    CleanWeakReferenceArray<GeoLocationListener> listeners = mLocationListeners;
                    mLocationListeners = null;
                    for (GeoLocationListener listener : listeners.getItems()) {
                        // A listener that throws is skipped so the remaining listeners are still
                        // notified.
                        try {
                            listener.onLocationChanged(mLocation);
                        } catch (Exception e) {
                             //ignore null pointers
                        }
                    }
                }
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("onStatusChanged");
        }
        public void onProviderEnabled(String provider) {
            System.out.println("onProviderEnabled");
        }
        public void onProviderDisabled(String provider) {
            System.out.println("onProviderDisabled");
        }
      };

    public static void setGeoLocationListener(GeoLocationListener listener) {
        // Registration takes the same lock as the callback, so a listener cannot be added between
        // the callback taking the list and clearing it. A null listener is ignored.
        synchronized (locationListenerNetwork) {
            if (listener != null) {
                if (mLocationListeners == null) {
                    mLocationListeners = new CleanWeakReferenceArray<GeoLocationListener>();
                }
                mLocationListeners.add(listener);
            }
        }
    }

    public static void requestGeoLocation (final Context context, GeoLocationListener locationListener) {
        Diagnostics.i (TAG, "requestGeoLocation");
        // A null context counts as airplane mode off. In airplane mode a non-null listener gets an
        // empty GeoLocation at once and nothing is registered; with a null listener the code falls
        // through and still requests updates.
        boolean isAirplaneModeOn = (context != null) && Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        if (isAirplaneModeOn && (locationListener != null)) {
            locationListener.onLocationChanged(new GeoLocation());
            return;
        }
        setGeoLocationListener(locationListener);
        synchronized (locationListenerNetwork) {
            // location listener will unsubscribe itself
            if (context != null) {
                LocationManager lm = (LocationManager)context.getSystemService(
                            Context.LOCATION_SERVICE);
                // If there is no manager or the network provider is disabled, the listener stays
                // registered without a request. It is notified only when a later request produces
                // a fix.
                if ((lm != null) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Zero minimum time and distance ask for the first available update, which
                    // then ends the subscription.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                            locationListenerNetwork);
                } 
            }
        }
    }
    
    public static boolean canRequestLocation (Context context) {
        Diagnostics.i (TAG, "canRequestLocation");
        if (context != null) {
        	LocationManager lm = (LocationManager)context.getSystemService(
        				Context.LOCATION_SERVICE);
        	return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    public static void promptToEnableGeoLocation(final Context context) {
        // The dialog appears only when the network provider is off and the context is an Activity;
        // for any other context nothing is shown. runOnUiThread lets this be called from any
        // thread.
        if (!canRequestLocation(context)   // are disabled
                && (context instanceof Activity)) {
            ((Activity)context).runOnUiThread(new Runnable(){
                public void run() {
                    LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.simple_white_text,
                                                                null);
                    ((TextView)textEntryView.findViewById(R.id.simple_text))
                        .setText(R.string.open_location_setttings);
                    AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle(R.string.location_settings_disabled)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                               // Yes opens the system location source settings screen; No just
                               // dismisses the dialog.
                               Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                               context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                    alert.show();
                }
            });
        }
    }
    
    public static boolean isGeoLocationAvailable () {
        Diagnostics.i (TAG, "isGeoLocationAvailable");
        synchronized (locationListenerNetwork) {
            // A cached value always wins. The last known network fix is read only when nothing is
            // cached, and no update request is started here.
            if (mLocation == null) {
                LocationManager lm = (LocationManager)Configuration.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (l != null)
                        mLocation = new GeoLocation(l.getLatitude(), l.getLongitude());
                }
            }
            return mLocation != null;
        }
    }

    public static GeoLocation getGeoLocation (Context context) {
        Diagnostics.i (TAG, "getGeoLocation");
        GeoLocation location = mLocation;
        // The refresh runs asynchronously, so the value returned right after it is usually the old
        // or null position rather than the new fix.
        if ((location == null) || location.isStale()) {
            requestGeoLocation (context, null);
        }
        return mLocation;
    }

    public static void setGeoLocation (GeoLocation location) {
        Diagnostics.i (TAG, "setGeoLocation");
        // The cache is replaced without notifying waiting listeners; passing null clears it, so
        // the next isGeoLocationAvailable call falls back to the last known fix.
        synchronized (locationListenerNetwork) {
            mLocation = location;
        }
    }
}
