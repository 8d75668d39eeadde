/*
 * Adapts a Play services location Task into two callbacks. A successful task with a location goes
 * to onLocation, while a successful task with no location, or a failed task, goes to onError.
 * LocationHelper.requestLastLocation attaches it as a completion listener.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public abstract class LocationCallback implements OnCompleteListener<Location> {
    @Override
    public void onComplete(Task<Location> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null) {
                onLocation(task.getResult());
            } else {
                // The last known location can be null even when the task succeeds, so that case is
                // reported as an error with a fixed message.
                onError(new Exception("location successful but returned null"));
            }
        } else {
            onError(task.getException());
        }
    }

    public abstract void onLocation(Location location);

    public abstract void onError(Exception exception);
}
