package ca.evtara.wt.android.tunesappswidget.util;

import android.location.Location;

/**
 * Each completion yields exactly one call: onLocation with a non-null location, or onError.
 */
public abstract class LocationCallback implements com.google.android.gms.e.c<Location> {
    @Override
    public void a(com.google.android.gms.e.e<Location> task) {
        if (task.b()) {
            if (task.d() != null) {
                onLocation(task.d());
            } else {
                onError(new Exception("location successful but returned null"));
            }
        } else {
            onError(task.e());
        }
    }

    public abstract void onLocation(Location location);

    public abstract void onError(Exception exception);
}
