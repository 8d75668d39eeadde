// Stands in for the Google Play services geofencing event; Play services can't be had here. The
// event is read from the Intent extras named below.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** int extra: the transition, 1 enter, 2 exit, 4 dwell. */
    public static final String EXTRA_TRANSITION = "gms.geofence.transition";
    /** int extra: the error code, e.g. 1000 to 1002; absent or -1 means no error. */
    public static final String EXTRA_ERROR_CODE = "gms.geofence.error_code";
    /** String[] extra: the request ids of the triggering geofences. */
    public static final String EXTRA_IDS = "gms.geofence.ids";

    private final int transition;
    private final int errorCode;
    private final List<Geofence> geofences;

    private GeofencingEvent(int transition, int errorCode, List<Geofence> geofences) {
        this.transition = transition;
        this.errorCode = errorCode;
        this.geofences = geofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence(id));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1), geofences);
    }

    /**
     * The transition, -1 when the extra is absent.
     */
    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * The triggering geofences, empty when the extra is absent.
     */
    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    /**
     * True when the error code is not -1.
     */
    public boolean hasError() {
        return errorCode != -1;
    }

    /**
     * The error code, -1 when there is none.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
