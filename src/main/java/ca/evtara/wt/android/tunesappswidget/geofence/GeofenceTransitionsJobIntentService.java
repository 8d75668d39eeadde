package ca.evtara.wt.android.tunesappswidget.geofence;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle geofence transition events and updates the data source
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * Convert the transition event into string
     * @param geofenceTransition transition event
     * @return string value of the event
     */
    private String transitionDescription(int geofenceTransition) {
        // Values 1 and 2 match the Play services enter and exit transition constants. Any other
        // value gets the unknown-transition text.
        switch (geofenceTransition) {
            case 1: // enter
                return getString(R.string.geofence_transition_entered);
            case 2: // exit
                return getString(R.string.geofence_transition_exited);
            default:
                return getString(R.string.unknown_geofence_transition);
        }
    }

    /**
     * Describe the transition event
     * @param transition transition event
     * @param triggeringGeofences the list of geofences for the provided transition event
     * @return transition description
     */
    private String describeTransition(int transition, List<Geofence> triggeringGeofences) {
        String transitionType = transitionDescription(transition);
        ArrayList<String> triggeredIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeredIds.add(geofence.getRequestId());
        }

        // Example: an enter event with ids A and B gives the entered text followed by ": A, B". An
        // empty list leaves nothing after the colon.
        return transitionType + ": " + TextUtils.join(", ", triggeredIds);
    }

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService requires every enqueue for this class to use the same job ID, so 573
        // must stay the same everywhere it is used.
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, 573, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
        // When hasError() is true, the error code is turned into a message and logged, and no feed
        // refresh happens.
        if (geofenceEvent.hasError()) {
            String errorMessage = GeofenceErrorResolver.getErrorMessage(this, geofenceEvent.getErrorCode());
            Log.e("GeofenceTransitionsIS", errorMessage);
            return;
        }

        int geofenceTransition = geofenceEvent.getGeofenceTransition();
        // 1 = enter, 2 = exit
        if (geofenceTransition == 1
                || geofenceTransition == 2) {
            // Both enter and exit lead to a feed refresh. The description built here is only used
            // for the debug log.
            String geofenceTransitionDetails = describeTransition(geofenceTransition, geofenceEvent.getTriggeringGeofences());
            // Initiate a content update after the geofence transition
            // onHandleWork runs on a worker thread without a Looper, and the refresh needs the main
            // thread (it creates a WebView and a phone state listener), so it is posted there.
            final Context appContext = getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FeedUpdateScheduler.create(appContext).refreshFeed(new LocationHelper(appContext));
                }
            });
            Log.d("GeofenceTransitionsIS", geofenceTransitionDetails);
        } else {
            // Any other transition, such as dwell (4), is logged as an error and triggers no
            // refresh.
            Log.e("GeofenceTransitionsIS",
                    "Geofence transition error: invalid transition type " + geofenceTransition);
        }
    }
}
