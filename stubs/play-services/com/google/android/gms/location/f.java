// Stands in for the Google Play services location callback; Play services can't be had here.
// Subclasses override the methods they need; both do nothing by default.
package com.google.android.gms.location;

public abstract class f {
    public void a(LocationResult locationResult) {
    }

    public void a(LocationAvailability locationAvailability) {
    }
}
