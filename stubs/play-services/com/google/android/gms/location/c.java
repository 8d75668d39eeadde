// Stands in for the Google Play services geofence; Play services can't be had here. Only the
// request id is kept.
package com.google.android.gms.location;

public class c {
    private final String requestId;

    c(String requestId) {
        this.requestId = requestId;
    }

    /**
     * The geofence's request id.
     */
    public String a() {
        return requestId;
    }
}
