package ca.evtara.wt.android.tunesappswidget.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is the geofence broadcast receiver and it enqueues work which handles the geofence events
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Work is handed to the job service because onReceive must return quickly. The intent is
        // passed on unchanged.
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
