/*
 * Answers whether the app holds the phone and location permissions it checks, with each check done
 * by the DeviceInfo singleton.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;
import android.os.Build;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

@SuppressWarnings("unused")
public class PermissionHelper {
  private final Context context;
  private final DeviceInfo permissionManager;

  public PermissionHelper(Context context) {
    this.context = context;
    this.permissionManager = DeviceInfo.getInstance();
  }

  public boolean hasRequiredPermissions(Context context) {
    // True only when the phone permission and both location permissions are granted.
    return hasPhoneStatePermission(context) && hasLocationPermissions(context);
  }

  public boolean hasPhoneStatePermission(Context context) {
    // From API 29 (Android 10) onward the phone check uses READ_PHONE_NUMBERS; on older versions
    // it uses READ_PHONE_STATE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return permissionManager.hasPermission(context, "android.permission.READ_PHONE_NUMBERS");
    }
    return permissionManager.hasPermission(context, "android.permission.READ_PHONE_STATE");
  }

  public boolean hasLocationPermissions(Context context) {
    return permissionManager.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") && permissionManager.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
  }
}
