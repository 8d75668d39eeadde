/*
 * Wraps the fused location client. Construction subscribes to periodic low-power updates when
 * location permission is granted, and requestLastLocation reads the client's last known location
 * into a LocationCallback. The update listener only forwards to its base class, so this class does
 * not use the updates it receives.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.scheduler.PermissionHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {
    private final FusedLocationProviderClient fusedLocationClient;

    public LocationHelper(Context context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // 15 minute update intervals, low power priority (104)
        LocationRequest locationRequest = new LocationRequest();
        // 15 * 60 * 1000 = 900000 ms. Setting the fastest interval to the same value keeps this
        // request from receiving updates more often than every 15 minutes.
        locationRequest.setInterval(15 * 60 * 1000L);
        locationRequest.setFastestInterval(15 * 60 * 1000L);
        locationRequest.setPriority(104);

        // Without location permission no updates are requested. A SecurityException or
        // NullPointerException from the request is printed and construction continues.
        if (new PermissionHelper(context).hasLocationPermissions(context)) {
            try {
                // Each LocationHelper instance registers its own request, delivered on the main
                // looper, and this class never removes it.
                fusedLocationClient.requestLocationUpdates(locationRequest, new com.google.android.gms.location.LocationCallback() {
                    @Override
                    public void onLocationAvailability(LocationAvailability locationAvailability) {
                        super.onLocationAvailability(locationAvailability);
                    }

                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                    }
                }, Looper.getMainLooper());
            } catch (SecurityException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestLastLocation(LocationCallback callback) {
        try {
            // The callback normally runs later, when the Task completes; if getLastLocation throws
            // SecurityException, onError is called at once on the calling thread.
            fusedLocationClient.getLastLocation().addOnCompleteListener(callback);
        } catch (SecurityException e) {
            Log.d("LocationUtil", "Could not get a last location: " + e.getMessage());
            callback.onError(e);
        }
    }
}
