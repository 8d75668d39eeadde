package ca.evtara.wt.android.tunesappswidget.metrics.event;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.util.Locale;

/**
 * Metrics Intent Factory is responsible for building intents to track
 */
public class MetricsIntentFactory {

    /**
     * @return Build version to identify handset of a device.
     */
    private String getDeviceModel() {
        // Manufacturer and model joined by a single space.
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
    }

    private String getSubscriberId(Context context) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (!deviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = telephony.getSubscriberId();

        // A null or empty subscriber ID is reported as "n/a" rather than left blank.
        return null == id || id.isEmpty() ? "n/a" : id;
    }

    /**
     * @param connectivityManager Associated connectivity manager
     * @return TRUE if WiFi is connected
     */
    private boolean isWifiConnected(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Only a connected network of type WIFI counts. A connecting or missing network returns
        // false.
        return null != networkInfo && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return String (codename release sdk-int)
     */
    private String getOsVersion() {
        // Example: codename REL, release 10 and SDK 29 give "REL 10 (sdk 29)". The default locale
        // controls how the SDK number is written.
        return String.format(Locale.getDefault(),
                "%s %s (sdk %d)",
                Build.VERSION.CODENAME,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
    }

    /**
     * @param context Associated application context
     * @return String (phone number)
     */
    private String getPhoneNumber(Context context) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)) {
            try {
                TelephonyManager telephone = (TelephonyManager) deviceInfo.getSystemService(context, Context.TELEPHONY_SERVICE);
                String telephoneNumber = telephone.getLine1Number();

                // Keeps only the last ten characters, e.g. a 12-character number with a leading
                // "+1" comes back as its final ten digits. Values of ten characters or fewer are
                // returned as they are, and null, as below, as "n/a".
                if (telephoneNumber != null && telephoneNumber.length() > 10) {
                    telephoneNumber = telephoneNumber.substring(telephoneNumber.length() - 10, telephoneNumber.length());
                }

                return null == telephoneNumber ? "n/a" : telephoneNumber;
            } catch (Exception e) {
                // Any failure reading the number is logged, and an empty string is returned.
                Logger.logError("Could not retrieve Mobile Directory Number\n" + Log.getStackTraceString(e));
            }

            return "";
        }
        if (!deviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "n/a";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String telephoneNumber = telephonyManager.getLine1Number();

        // A null or empty number is reported as "n/a".
        return null == telephoneNumber || telephoneNumber.isEmpty() ? "n/a" : telephoneNumber;
    }

    /**
     * @param connectivityManager Associated connectivity manager
     * @return TRUE if Mobile is connected
     */
    @SuppressWarnings("deprecation")
    private boolean isCellularConnected(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return null != networkInfo && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * @param context Associated application context
     * @return String of the Connection Type
     */
    private String getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays "UNKNOWN" when the manager is unavailable, there is no active connection, or the
        // network is neither WiFi nor mobile.
        String result = "UNKNOWN";

        if (null != connectivityManager) {
            // Both checks read the same active network, so at most one of them can match.
            if (this.isWifiConnected(connectivityManager)) {
                result = "WIFI";
            } else if (this.isCellularConnected(connectivityManager)) {
                result = "CELLULAR";
            }
        }

        return result;
    }

    /**
     * Builds the intent to be tracked
     *
     * @param event           Event type to track
     * @param imageTitle      Name/Title of ISE content
     * @param imageLink       Absolute Link of the Multimedia ISE content
     * @param imageDeeplink   This will not be null when sending metric, and can be empty, if it is empty then that means
     *                        it is not associated with or is dealing with an ISE image.
     * @param imageProvider   Provider of the ISE content
     * @param imageBrand      Brand (ISE)
     * @param context         Application context
     * @return Returns a new intent for the metrics event
     */
    public Intent buildIntent(Context context, String event, String imageTitle, String imageLink, String imageDeeplink,
                              String imageProvider, String imageBrand) {
        Intent intent = new Intent("ca.evtara.wt.RECORD_METRICS_ACTION");
        // Setting the class makes the broadcast explicit, so only MetricsBroadcastReceiver in this
        // app receives it.
        intent.setClass(context, MetricsBroadcastReceiver.class);

        // Extra names match the MetricsPayload keys. Device fields, including the telephony
        // lookups, are read again on every call.
        intent.putExtra("ca.evtara.wt.METRIC_EVENT", event);
        intent.putExtra("ca.evtara.wt.METRIC_SUBSCRIBER_ID", this.getSubscriberId(context));
        intent.putExtra("ca.evtara.wt.METRIC_HANDSET_ID", this.getPhoneNumber(context));
        intent.putExtra("ca.evtara.wt.METRIC_HANDSET_MODEL", this.getDeviceModel());
        intent.putExtra("ca.evtara.wt.METRIC_OS_VERSION", this.getOsVersion());
        intent.putExtra("ca.evtara.wt.METRIC_CONNECTION_TYPE", this.getConnectionType(context));
        intent.putExtra("ca.evtara.wt.METRIC_IMAGE_TITLE", imageTitle);
        intent.putExtra("ca.evtara.wt.METRIC_IMAGE_LINK", imageLink);
        intent.putExtra("ca.evtara.wt.METRIC_IMAGE_DEEPLINK", imageDeeplink);
        intent.putExtra("ca.evtara.wt.METRIC_IMAGE_PROVIDER", imageProvider);
        intent.putExtra("ca.evtara.wt.METRIC_IMAGE_BRAND", imageBrand);

        return intent;
    }
}
