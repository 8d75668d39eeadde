/*
 * Gathers device and app details into a JSON string for a feed request, in two asynchronous steps.
 * requestPathParams first asks DeviceInfo to detect the network type. Its callback then asks
 * LocationHelper for the last location. On either location outcome, notifyPathParams collects the
 * remaining values, builds the JSON and hands it to the ResultCallback. Every value except the app
 * name is URL-encoded before serialization, and a location failure still produces JSON, with zero
 * coordinates.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.callback.ResultCallback;
import ca.evtara.wt.android.tunesappswidget.model.FeedUrlPath;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

public class FeedUrlPathFactory {
    private final Context context;
    private final DeviceInfo helper;

    public FeedUrlPathFactory(Context context) {
        this.context = context;
        this.helper = DeviceInfo.getInstance();
    }

    /**
     * The value used as the device id is the user agent string from DeviceInfo.
     */
    private String getDeviceId() {
        return helper.getUserAgent(context);
    }

    /**
     * A null parameter becomes the four-letter text "null" rather than a JSON null, so the field
     * still appears in the encoded output.
     */
    private String encodeParam(String param) throws UnsupportedEncodingException {
        return param == null ? "null" : helper.urlEncode(param, "UTF-8");
    }

    private String buildPathParamsJson(String deviceId, String timeZoneName, String appVersion,
                                       String osVersion, String language, String networkType,
                                       String directoryNumber, String latitude,
                                       String longitude, String appName) {
        // Gson's default builder skips null fields, so in the unencoded fallback a null value such
        // as a missing phone number is left out, while the encoded form carries "null".
        Gson gson = new GsonBuilder().create();

        // The non-encoded JSON is returned if the encoding below fails.
        String plainJson = gson.toJson(new FeedUrlPath(
                deviceId, timeZoneName, appVersion, osVersion, language, networkType, directoryNumber, latitude,
                longitude, appName));

        try {
            // Argument order must match the FeedUrlPath constructor; the app name alone is passed
            // unencoded.
            FeedUrlPath path = new FeedUrlPath(
                    encodeParam(deviceId),
                    encodeParam(timeZoneName),
                    encodeParam(appVersion),
                    encodeParam(osVersion),
                    encodeParam(language),
                    encodeParam(networkType),
                    encodeParam(directoryNumber),
                    encodeParam(latitude),
                    encodeParam(longitude),
                    appName
            );

            plainJson = gson.toJson(path);
        } catch (Exception e) {
            Logger.logError("Failed to encodeUrl as UTF-8 because: " + Log.getStackTraceString(e));
        }

        return plainJson;
    }

    private String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        // Uses the short standard-time name (daylight flag false) in the Canadian locale, so a
        // zone shows its standard abbreviation even while daylight time is in effect.
        return tz.getDisplayName(false, TimeZone.SHORT, Locale.CANADA);
    }

    private String getAppVersion() {
        try {
            PackageInfo packageInfo = helper.getPackageInfo(context);
            // The version code is returned as decimal text; "0" stands in when the package info
            // cannot be found.
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    private String getOsVersion() {
        return helper.getReleaseVersion();
    }

    private String getLanguage() {
        // Only the code "fra" maps to French; every other value, null included, gives English.
        if ("fra".equals(helper.getLanguageCode())) {
            return "French";
        } else {
            return "English";
        }
    }

    @SuppressLint("HardwareIds")
    private String getPhoneNumber() {
        if (helper.hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)) {
            try {
                TelephonyManager phone = (TelephonyManager) helper.getSystemService(context, Context.TELEPHONY_SERVICE);
                String phoneNumber = phone.getLine1Number();

                // Keeps the last ten characters, dropping any country prefix: "+12223334444" (12
                // characters) becomes "2223334444". Numbers of ten characters or fewer, and null,
                // pass through unchanged.
                if (phoneNumber != null && phoneNumber.length() > 10) {
                    return phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
                } else {
                    return phoneNumber;
                }
            } catch (Exception e) {
                Logger.logError("Could not retrieve Mobile Directory Number\n" + Log.getStackTraceString(e));
            }
        }
        // Without READ_PHONE_NUMBERS, or after any exception, null is returned, which encodeParam
        // later turns into "null".
        return null;
    }

    void notifyPathParams(Location lastLocation, String dataSource, String appName, ResultCallback callback) {
        if (lastLocation == null) {
            // A fresh Location reports latitude and longitude 0.0, so the coordinates serialize as
            // "0.0".
            lastLocation = new Location("");
        }

        // Array order matches the parameters of buildPathParamsJson; index 5 is the network type
        // string passed to onParamsReady.
        String[] params = new String[]{
                getDeviceId(), getTimeZoneName(), getAppVersion(), getOsVersion(),
                getLanguage(), dataSource, getPhoneNumber(),
                String.valueOf(lastLocation.getLatitude()),
                String.valueOf(lastLocation.getLongitude()),
                appName
        };

        String pathParamsJson = buildPathParamsJson(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9]);
        callback.onResult(pathParamsJson);
    }

    public void requestPathParams(final ResultCallback callback, final LocationHelper locationHelper, final String appName) {
        Logger.logDebug("FeedPathParamFactory.getPathParams() called");

        ParamsCallback paramsCallback = new ParamsCallback() {
            @Override
            public void onParamsReady(final String source) {
                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        notifyPathParams(location, source, appName, callback);
                    }

                    @Override
                    public void onError(Exception exception) {
                        // On a location failure the JSON is still delivered, with zero
                        // coordinates, before the stack trace is printed.
                        notifyPathParams(null, source, appName, callback);
                        exception.printStackTrace();
                    }
                };

                locationHelper.requestLastLocation(locationCallback);
            }
        };

        helper.detectNetworkType(context, paramsCallback);
    }

    /**
     * Receives the detected network type; the implementation in requestPathParams uses it to start
     * the location step.
     */
    public interface ParamsCallback {
        void onParamsReady(String params);
    }
}
