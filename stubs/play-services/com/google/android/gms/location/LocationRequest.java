// Stands in for the Google Play services location request; Play services can't be had here.
package com.google.android.gms.location;

public class LocationRequest {
    long interval;
    int priority;

    /**
     * The update interval in milliseconds, used as the platform's minimum time between updates.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    /**
     * The fastest update interval in milliseconds. The platform LocationManager has no such
     * setting, so the value is accepted and not used.
     */
    public void setFastestInterval(long millis) {
    }

    /**
     * The priority: 100 uses the GPS provider, 105 the passive provider, any other value the
     * network provider.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
