// Stands in for the Google Play services geofence; Play services can't be had here. Only the
// request id is kept.
package com.google.android.gms.location;

public class Geofence {
    private final String requestId;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    /**
     * The geofence's request id.
     */
    public String getRequestId() {
        return requestId;
    }
}
