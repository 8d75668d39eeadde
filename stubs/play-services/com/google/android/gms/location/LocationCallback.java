// Stands in for the Google Play services location callback; Play services can't be had here.
// Subclasses override the methods they need; both do nothing by default.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
