// Stands in for the Google Play services location availability; Play services can't be had here.
// It carries whether the provider used for updates is enabled.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }
}
