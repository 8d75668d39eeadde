// Stands in for the Google Play services fused location client; Play services can't be had here,
// so locations come from the platform LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last location: the newest last known fix over the enabled providers, as a completed
     * task. The task fails when there is no fix. Throws SecurityException without fine or coarse
     * location permission.
     */
    public Task<Location> getLastLocation() {
        checkLocationPermission();
        Location newest = null;
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        if (newest == null) {
            return new Task<>(null, new IllegalStateException("No last known location"));
        }
        return new Task<>(newest, null);
    }

    /**
     * Registers location updates with the platform LocationManager on the given looper. Each fix
     * reaches the callback as a LocationResult, and the provider being enabled or disabled as a
     * LocationAvailability. Throws SecurityException without fine or coarse location permission.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        checkLocationPermission();
        String provider;
        if (request.priority == 100) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (request.priority == 105) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (!locationManager.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        locationManager.requestLocationUpdates(provider, request.interval, 0f, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }

            // Below API 30 these listener methods have no default, so all of them are implemented.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        }, looper);
    }

    private void checkLocationPermission() {
        // checkPermission rather than checkSelfPermission, which needs API 23 (minSdk is 21).
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("Neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION is granted");
        }
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
