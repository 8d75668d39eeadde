/*
 * Keeps widget configuration in the single preferences file that DeviceInfo opens, and every
 * method shares that file through one DeviceInfo instance. Server option strings are parsed here
 * into feed update windows, feed schedules and metrics push periods, and the widget size is stored
 * alongside its previous value. The class also holds view resolution, operator, app version, the
 * permission request counter and a permission reminder time window. The metrics URL, push period
 * and push window setters compare the old value with the new one and broadcast to
 * MetricsBroadcastReceiver only when it changed. All writes use apply, so they are asynchronous on
 * disk but visible to later reads through the same preferences.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.ExpiryConstants;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;

@SuppressWarnings(
        {
                "unused"
        })
public class WidgetSettings
{
    // Serves both as the option name looked up in the server option string and as the preference
    // key under which its value is stored.
    private static final String FEED_UPDATE_WINDOW = "feedUpdateWindow";
    private static final String DEFAULT_FEED_UPDATE_WINDOW = "2";
    private static final String METRICS_PUSH_PERIOD_CELLULAR = "metricsPushPeriodCellular";
    private static final String METRICS_PUSH_PERIOD_WIFI = "metricsPushPeriodWifi";
    private static final String METRICS_PUSH_WINDOW = "metricsPushWindow";
    private static final String DEFAULT_METRICS_PUSH_WINDOW = "2";
    private static final String METRICS_URL = "metricsUrl";
    private static final String SCALE_FACTOR_PARAMS = "scaleFactorParams";
    // Current and previous widget sizes, both stored as "width,height" strings.
    private static final String WIDGET_SIZE = "widgetSize";
    private static final String WIDGET_SIZE_OLD = "widgetSizeOld";
    private static final String OPERATOR = "operator";
    private static final String APP_VERSION = "appVersion";
    private static final String VIEW_RES = "viewRes";
    private static final String UNKNOWN_OPERATOR = "Unknown";
    private static final String FEED_UPDATE_SCHEDULE_CELLULAR = "feedUpdateScheduleCellular";
    private static final String FEED_UPDATE_SCHEDULE_WIFI = "feedUpdateScheduleWifi";
    // An absent key reads as true, so data counts as cleared until markDataNotCleared writes
    // false.
    private static final String IS_DATA_CLEARED = "IS_DATA_CLEARED";
    private static final String DEFAULT_WIDGET_SIZE = "576,384";
    // Only returned by getDefaultInterval; it is never written to preferences.
    private static final int DEFAULT_INTERVAL = 600;
    private static final String CONFIG_HAS_LOADED_DATA_BEFORE = "configHasLoadedDataBefore";
    private static final String REQUESTED_PERMISSIONS_AMOUNT = "amountOfTimesRequestedPermissions";
    private static final String PERMISSION_REMINDER_START_TIME = "startTimePermissionsReminder";
    private static final String PERMISSION_REMINDER_END_TIME = "endTimePermissionsReminder";

    private final DeviceInfo deviceInfo = DeviceInfo.getInstance();

    // Turns a null value into "Unknown" so the operator key never holds null.
    private String valueOrUnknown(final String value)
    {
        return (value == null) ? UNKNOWN_OPERATOR : value;
    }

    // Options have the form key=value&key=value; repeated delimiters are treated as one.
    private String findClientOption(String options, String optionToFind)
    {
        String valueToReturn = null;
        try
        {
            if (options != null && !options.isEmpty() && optionToFind != null)
            {
                // The "[&]+" split collapses runs of '&', so "a=1&&b=2" gives ["a=1", "b=2"]; the
                // first pair whose name matches wins.
                String[] clientOptions = options.split("[&]+");
                for (String clientOption : clientOptions)
                {
                    String[] keyValuePair = clientOption.split("[=]+");
                    String currentOptionName = keyValuePair[0];
                    // Characters after a second '=' run are dropped, so "k=v=w" yields "v". A pair
                    // with no value has none.
                    String currentOptionValue = keyValuePair.length > 1 ? keyValuePair[1] : null;
                    if (currentOptionName.equals(optionToFind))
                    {
                        valueToReturn = currentOptionValue;
                        Logger.logDebug("Return " + valueToReturn + " for " + optionToFind);
                        break;
                    }
                }
            }
            else
            {
                Logger.logDebug(String.format("Failed to parse client options, because options was %s or optionToFind was %s", options, optionToFind));
                return null;
            }
        }
        catch (Exception e)
        {
            // Any parse failure is logged rather than thrown, and the method returns the value
            // found so far.
            Logger.logError("Parse Error for " + options + ": Returning null" + "\n" + Log.getStackTraceString(e));
            return valueToReturn;
        }
        if (valueToReturn == null)
        {
            Logger.logDebug("Could not find option so returning null for " + optionToFind);
        }
        return valueToReturn;
    }

    public String getOperator(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // When no operator was ever stored, the default is a fixed carrier name rather than
        // UNKNOWN_OPERATOR.
        return prefs.getString(OPERATOR, "Bell");
    }

    public void setViewResolution(final Context context, final int res)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VIEW_RES, res);

        editor.apply();
    }

    public void saveWidgetSize(final Context ctx, final int minWidth, final int minHeight)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(ctx);

        // backup old value, then save new one.
        final String initialValue = prefs.getString(WIDGET_SIZE, DEFAULT_WIDGET_SIZE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Copying the current size first lets hasWidgetSizeChanged compare against the size from
        // before this call; saving 300 by 200 on first run stores old "576,384" and new "300,200".
        editor.putString(WIDGET_SIZE_OLD, initialValue);
        Logger.logDebug("Save Widget Size: Old: " + initialValue);
        editor.putString(WIDGET_SIZE, Integer.toString(minWidth) + "," + Integer.toString(minHeight));
        Logger.logDebug("Save Widget Size: New: " + minWidth + "," + minHeight);
        editor.apply();
    }

    public int getDefaultInterval()
    {
        return DEFAULT_INTERVAL;
    }

    public void setOperator(final Context ctx, final String value)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        try
        {
            // A null operator is stored as "Unknown".
            editor.putString(OPERATOR, valueOrUnknown(value));
            editor.apply();
        }
        catch (Exception e)
        {
            editor.putString(OPERATOR, valueOrUnknown("Unknown"));
            editor.apply();
            Logger.logError("Setting default carrier(Unknown) due to...");
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    public void setConfigLoaded(final Context ctx, final boolean value)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CONFIG_HAS_LOADED_DATA_BEFORE, value);
        editor.apply();
    }

    public long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public Point getWidgetSize(final Context ctx)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(ctx);
        String widgetSize = prefs.getString(WIDGET_SIZE, DEFAULT_WIDGET_SIZE);
        // WidgetSize stored as: minWidth,minHeight
        String[] size = widgetSize.split(",");
        // "576,384" becomes Point(576, 384); a stored value without a comma or with a non-numeric
        // part throws here.
        return deviceInfo.createPoint(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
    }

    public void setFeedUpdateWindow(final Context context, final String source)
    {
        try
        {
            final SharedPreferences sharedPrefs = deviceInfo.getSharedPreferences(context);
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            // A missing option yields null, and putString with null removes the key, so
            // lookupFeedUpdateWindow then falls back to "2".
            String feedUpdateWindow = findClientOption(source, FEED_UPDATE_WINDOW);
            editor.putString(FEED_UPDATE_WINDOW, feedUpdateWindow);
            editor.apply();
        }
        catch (Exception e)
        {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    public String lookupFeedUpdateWindow(final Context context, final String preferenceKey)
    {
        String valueToReturn = null;
        SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // Any key other than FEED_UPDATE_WINDOW returns null.
        if (FEED_UPDATE_WINDOW.equals(preferenceKey))
        {
            valueToReturn = prefs.getString(FEED_UPDATE_WINDOW, DEFAULT_FEED_UPDATE_WINDOW);
        }
        Logger.logDebug("Return " + valueToReturn + " for " + preferenceKey);
        return valueToReturn;
    }

    public boolean hasWidgetSizeChanged(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);

        final String currentWidgetSize = prefs.getString(WIDGET_SIZE, DEFAULT_WIDGET_SIZE);
        final String previousWidgetSize = prefs.getString(WIDGET_SIZE_OLD, DEFAULT_WIDGET_SIZE);

        // Both reads share the same default, so before any save this returns false; saving the
        // same size twice in a row also returns false.
        return !currentWidgetSize.equalsIgnoreCase(previousWidgetSize);
    }

    public int getViewResolution(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // -1 marks a resolution that was never stored.
        int resolutionType = prefs.getInt(VIEW_RES, -1);
        if (resolutionType == -1)
        {
            resolutionType = defaultResolutionType(context);
            // Persists the computed default, so later calls return it even if the screen
            // configuration changes.
            setViewResolution(context, resolutionType);
        }
        Logger.logDebug("Resolution type is: " + resolutionType);
        return resolutionType;
    }

    // Extra-large screens get resolution type 2, all others type 1.
    private int defaultResolutionType(final Context context)
    {
        if (deviceInfo.isXLargeScreen(context))
        {
            return 2;
        }
        return 1;
    }

    public void setFeedUpdateSchedule(final Context context, final String value)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // "30&60" stores "30" for cellular and "60" for WiFi.
        final String[] pair = splitPair(value, "&");

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FEED_UPDATE_SCHEDULE_CELLULAR, pair[0]);
        editor.putString(FEED_UPDATE_SCHEDULE_WIFI, pair[1]);
        editor.apply();
    }

    private String[] splitPair(final String s, final String delimiter)
    {
        // always yield at least two values
        String[] values = s.split(delimiter);
        if (values.length == 0)
        {
            values = new String[]{"", ""};
        }
        else if (values.length == 1)
        {
            values = new String[]{values[0], ""};
        }
        return values;
    }

    public String getPreferenceValue(final Context context, String key)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        String defaultValue = "";
        // A missing key returns the empty string.
        String returnValue = prefs.getString(key, defaultValue);
        Logger.logDebug("Return " + returnValue + " for " + key);
        return returnValue;
    }

    public String getScaleFactorParams(final Context context)
    {
        String returnValue = null;
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // Returns null when never set, unlike getMetricsUrl, which returns "".
        returnValue = prefs.getString(SCALE_FACTOR_PARAMS, null);
        return returnValue;
    }

    public String getMetricsUrl(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        return prefs.getString(METRICS_URL, "");
    }

    public void setScaleFactorParams(final Context context, final String params)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SCALE_FACTOR_PARAMS, params);
        editor.apply();
    }

    public String getMetricsPushWindow(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        return prefs.getString(METRICS_PUSH_WINDOW, DEFAULT_METRICS_PUSH_WINDOW);
    }

    public void setMetricsUrl(final Context context, final String value)
    {
        final String url = stripUrlScheme(value);
        // Read before the write so the comparison sees the previous URL, already stored without a
        // scheme.
        final String oldUrl = getMetricsUrl(context);
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(METRICS_URL, url);
        editor.apply();

        // Broadcasts only when the stripped URL differs from the stored one.
        broadcastConfigChange(context, !oldUrl.equals(url));
    }

    private String stripUrlScheme(final String fullUrl)
    {
        return fullUrl.replaceAll("(?:https?://)?(.*)", "$1");
    }

    private void broadcastConfigChange(final Context context, boolean didChange)
    {
        if (didChange)
        {
            Logger.logDebug("Broadcasting configuration change");
            // setClass makes the intent explicit, so only MetricsBroadcastReceiver receives it.
            Intent intent = new Intent("ca.evtara.wt.SCHEDULE_METRIC_PUSH");
            intent.setClass(context, MetricsBroadcastReceiver.class);
            context.sendBroadcast(intent);
        }
    }

    public void markDataNotCleared(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_DATA_CLEARED, false);
        editor.apply();
    }

    public void setMetricsPushPeriod(final Context ctx, final String value)
    {
        // Rebuilds the previous pair as "cellular&wifi" and compares it with the raw incoming
        // string; stored "15" and "30" against value "15&30" sends no broadcast, and with nothing
        // stored the previous pair is "&".
        final String last = getStringValue(ctx, METRICS_PUSH_PERIOD_CELLULAR) + "&" + getStringValue(ctx, METRICS_PUSH_PERIOD_WIFI);

        final String[] pair = splitPair(value, "&");
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(METRICS_PUSH_PERIOD_CELLULAR, pair[0]);
        editor.putString(METRICS_PUSH_PERIOD_WIFI, pair[1]);
        editor.apply();

        broadcastConfigChange(ctx, !last.equals(value));
    }

    public String getStringValue(final Context context, final String name)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        return prefs.getString(name, "");
    }

    public boolean isDataCleared(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // Defaults to true when markDataNotCleared has never run.
        return prefs.getBoolean(IS_DATA_CLEARED, true);
    }

    public String getAppVersion(final Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        // "0" is the default when no version was ever stored.
        return prefs.getString(APP_VERSION, "0");
    }

    public void setMetricsPushWindow(final Context context, final String value)
    {
        final String last = getMetricsPushWindow(context);

        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(METRICS_PUSH_WINDOW, value);
        editor.apply();

        broadcastConfigChange(context, !last.equals(value));
    }

    public void setAppVersion(final Context context, final String versionCode)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_VERSION, versionCode);
        editor.apply();
    }

    public boolean hasAppVersionChanged(final Context context)
    {
        final String savedVersionCode = getAppVersion(context);
        Logger.logDebug("savedVersionCode: " + savedVersionCode);
        try
        {
            final PackageInfo packageInfo = deviceInfo.getPackageInfo(context);
            final String installedVersionCode = String.valueOf(packageInfo.versionCode);
            Logger.logDebug("installedVersionCode: " + installedVersionCode);

            // Saved "0" returns false and stores nothing; saved "41" with installed "42" stores
            // "42" and returns true; equal values return false.
            if (!installedVersionCode.equals(savedVersionCode) && !savedVersionCode.equals("0"))
            {
                setAppVersion(context, installedVersionCode);
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A failed package lookup counts as unchanged.
            return false;
        }
        return false;
    }

    public void incrementPermissionRequests (Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the current count, which is 0 when the key is absent, and writes it back plus one.
        editor.putInt(REQUESTED_PERMISSIONS_AMOUNT, getPermissionRequestCount(context) + 1);
        editor.apply();
    }

    public int getPermissionRequestCount(Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        return prefs.getInt(REQUESTED_PERMISSIONS_AMOUNT, 0);
    }

    public void resetPermissionRequestCount(Context context)
    {
        // Removing the key makes getPermissionRequestCount read 0 again.
        deviceInfo.getSharedPreferences(context).edit().remove(REQUESTED_PERMISSIONS_AMOUNT).apply();
    }

    public void startPermissionReminder(Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        long startTime = getCurrentTimeMillis();
        editor.putLong(PERMISSION_REMINDER_START_TIME, startTime);
        // The reminder window runs from now until two days from now.
        editor.putLong(PERMISSION_REMINDER_END_TIME, startTime + ExpiryConstants.TWO_DAYS_MILLIS);
        editor.apply();
    }

    public void schedulePermissionReminder(Context context)
    {
        final SharedPreferences prefs = deviceInfo.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The reminder window starts two weeks from now and lasts two days.
        long startTime = getCurrentTimeMillis() + ExpiryConstants.TWO_WEEKS_MILLIS;
        editor.putLong(PERMISSION_REMINDER_START_TIME, startTime);
        editor.putLong(PERMISSION_REMINDER_END_TIME, startTime + ExpiryConstants.TWO_DAYS_MILLIS);
        editor.apply();
    }

    public long getReminderStartTime(Context context)
    {
        // Returns 0 when no reminder was started or scheduled, or after clearReminderTimes.
        return deviceInfo.getSharedPreferences(context).getLong(PERMISSION_REMINDER_START_TIME, 0);
    }

    public long getReminderEndTime(Context context)
    {
        return deviceInfo.getSharedPreferences(context).getLong(PERMISSION_REMINDER_END_TIME, 0);
    }

    public void clearReminderTimes(Context context)
    {
        final SharedPreferences sharedPreferences = deviceInfo.getSharedPreferences(context);
        // Each key is removed in its own edit, and each edit is applied separately.
        sharedPreferences.edit().remove(PERMISSION_REMINDER_START_TIME).apply();
        sharedPreferences.edit().remove(PERMISSION_REMINDER_END_TIME).apply();
    }

    public boolean hasConfigLoadedBefore(Context context)
    {
        // Reads false until setConfigLoaded stores true.
        return deviceInfo.getSharedPreferences(context).getBoolean(CONFIG_HAS_LOADED_DATA_BEFORE, false);
    }
}
