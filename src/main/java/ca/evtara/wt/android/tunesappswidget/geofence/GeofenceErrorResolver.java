package ca.evtara.wt.android.tunesappswidget.geofence;

import android.content.Context;
import android.content.res.Resources;

import ca.evtara.wt.android.tunesappswidget.R;

/**
 * Geofence error resolver to returns the error messages
 */
class GeofenceErrorResolver {

    /**
     * Return the error message based on the error type
     *
     * @param context   the application context
     * @param errorCode the error code
     * @return the error message
     */
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        int resourceId;
        // Codes 1000 to 1002 match the Play services GeofenceStatusCodes values. Any other code
        // falls back to the unknown-error string.
        switch (errorCode) {

            case 1000: // geofence not available
                resourceId = R.string.geofence_not_available;
                break;
            case 1001: // too many geofences
                resourceId = R.string.geofence_too_many_geofences;
                break;

            case 1002: // too many pending intents
                resourceId = R.string.geofence_too_many_pending_intents;
                break;

            default:
                resourceId = R.string.unknown_geofence_error;
        }

        return mResources.getString(resourceId);
    }
}
