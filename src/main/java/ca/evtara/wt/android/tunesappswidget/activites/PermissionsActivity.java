/*
 * On every start, finishes at once if PermissionHelper reports the required permissions as held;
 * otherwise it requests the six listed permissions in a single request and finishes when the
 * result arrives, whatever was granted.
 */
package ca.evtara.wt.android.tunesappswidget.activites;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.scheduler.PermissionHelper;

public class PermissionsActivity extends android.app.Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Phone, network and location permissions, all requested together under request code 0.
     */
    static String[] requiredPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private DeviceInfo appHelper;
    private PermissionHelper permissionChecker;

    public PermissionsActivity() {
        this.appHelper = DeviceInfo.getInstance();
        this.permissionChecker = new PermissionHelper(this);
    }

    private void requestPermissions() {
        appHelper.requestPermissions(this, requiredPermissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code and grant results are ignored; any result closes the activity.
        appHelper.finishActivity(this);
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Runs in onStart rather than onCreate, so the check repeats each time the activity
        // becomes visible again.
        if (permissionChecker.hasRequiredPermissions(this)) {
            appHelper.finishActivity(this);
        } else {
            requestPermissions();
        }
    }
}
