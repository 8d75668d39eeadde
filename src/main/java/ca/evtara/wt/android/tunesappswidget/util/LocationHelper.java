package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.scheduler.PermissionHelper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public class LocationHelper {
    private final com.google.android.gms.location.b fusedLocationClient;

    public LocationHelper(Context context) {
        fusedLocationClient = com.google.android.gms.location.h.a(context);

        // 15 minute update intervals, low power priority (104)
        LocationRequest locationRequest = new LocationRequest();
        // 15 * 60 * 1000 = 900,000 ms.
        locationRequest.a(15 * 60 * 1000L);
        locationRequest.b(15 * 60 * 1000L);
        locationRequest.a(104);

        // Updates are requested only with location permission. A failure here is printed, and the
        // client is still kept for requestLastLocation.
        if (new PermissionHelper(context).hasLocationPermissions(context)) {
            try {
                fusedLocationClient.a(locationRequest, new com.google.android.gms.location.f() {
                    @Override
                    public void a(LocationAvailability locationAvailability) {
                        super.a(locationAvailability);
                    }

                    @Override
                    public void a(LocationResult locationResult) {
                        super.a(locationResult);
                    }
                }, Looper.getMainLooper());
            } catch (SecurityException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestLastLocation(LocationCallback callback) {
        try {
            fusedLocationClient.e().a(callback);
        } catch (SecurityException e) {
            Log.d("LocationUtil", "Could not get a last location: " + e.getMessage());
            callback.onError(e);
        }
    }
}
