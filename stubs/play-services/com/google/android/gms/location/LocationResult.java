// Stands in for the Google Play services location result; Play services can't be had here. It
// carries the locations delivered in one update.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }
}
