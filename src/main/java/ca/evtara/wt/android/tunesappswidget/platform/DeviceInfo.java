/*
 * Wraps Android framework calls (intents, pending intents, preferences, package info, display
 * metrics, permissions, XML parsers) in instance methods on one lazily created shared object. It
 * also detects the network type and reports a text label through
 * FeedUrlPathFactory.ParamsCallback. detectNetworkType answers WiFi and other transports at once
 * and hands cellular to detectCellularType. detectCellularType either answers directly or
 * registers a one-shot PhoneStateListener. Both the listener and the pre-Q path end in
 * applyNetworkType or a direct label, so each detection that reaches the callback reports one of
 * "WIFI", "UNKNOWN", "Unknown", "CELLULAR" or "CELLULAR5G".
 */
package ca.evtara.wt.android.tunesappswidget.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import ca.evtara.wt.android.tunesappswidget.util.FeedUrlPathFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceInfo
{
    /**
     * Shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static DeviceInfo instance;

    /**
     * Creates the instance lazily on first use; later calls return the same object.
     */
    public static DeviceInfo getInstance()
    {
        if(instance == null)
        {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public PendingIntent getBroadcastIntent(Context context, int requestCode, Intent intent, int flags)
    {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    public Intent createClassIntent(Context context, Class clazz)
    {
        return new Intent(context, clazz);
    }

    public Intent createActionIntent(String action)
    {
        return new Intent(action);
    }

    public Intent createUriIntent(String action, Uri uri)
    {
        return new Intent(action, uri);
    }

    public Intent createUriStringIntent(String action, String uriString)
    {
        return new Intent(action, Uri.parse(uriString));
    }

    public Point createPoint(int x, int y)
    {
        return new Point(x, y);
    }

    public RemoteViews createRemoteViews(String packageName, int layoutId)
    {
        return new RemoteViews(packageName, layoutId);
    }

    public Object getSystemService(Context context, String service)
    {
        return context.getSystemService(service);
    }

    /**
     * Builds a new WebView on every call only to read the default user agent string from its
     * settings.
     */
    public String getUserAgent(Context context)
    {
        WebView mWebView = new WebView(context);
        WebSettings webSettings = mWebView.getSettings();
        return webSettings.getUserAgentString();
    }

    public String getPackageName(ContextWrapper contextWrapper)
    {
        return contextWrapper.getPackageName();
    }

    public void finishActivity(Activity activity)
    {
        activity.finish();
    }

    public void startActivityIntent(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
    }

    /**
     * The third argument is passed as the request code, so the permission result callback receives
     * the current ask count as its request code.
     */
    public void requestPermissions(Activity activity, String[] perms, int amountOfTimesAsked)
    {
        ActivityCompat.requestPermissions(activity, perms, amountOfTimesAsked);
    }

    /**
     * WiFi, no connection and other transports answer synchronously. Cellular answers once through
     * detectCellularType, possibly later. If ConnectivityManager is null the callback is never
     * called.
     */
    public void detectNetworkType(final Context context, final FeedUrlPathFactory.ParamsCallback callback)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null)
        {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            // Kept when there is no active network, it is not connected, or its transport is
            // neither WiFi nor mobile.
            String transportType = "UNKNOWN";

            // WiFi
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                transportType = "WIFI";
            }
            // Cellular
            else if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                // Returns here so this method does not also answer; the cellular path reports
                // through its own callback.
                detectCellularType(context, callback);
                return;
            }
            callback.onParamsReady(transportType);
        }
    }

    private void detectCellularType(final Context context, FeedUrlPathFactory.ParamsCallback paramsCallback)
    {
        final TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays 0 only on paths that return before registering the listener.
        int phoneState = 0;

        // Without READ_PHONE_STATE the answer is the mixed-case "Unknown", which differs from the
        // "UNKNOWN" used elsewhere.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            paramsCallback.onParamsReady("Unknown");
            return;
        }

        // The listener unregisters itself when it answers, so each detection answers once.
        PhoneStateListener phoneStateListener = new PhoneStateListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.R)
            @Override
            public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo)
            {
                // LTE carrier aggregation and advanced pro map to "CELLULAR", NR non-standalone
                // and its mmWave form to "CELLULAR5G", NONE defers to the radio type, and any
                // other override gives null.
                final String networkType = switch (telephonyDisplayInfo.getOverrideNetworkType())
                {
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO ->
                            "CELLULAR";
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ->
                            "CELLULAR5G";
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE ->
                    {
                        // No override, so fall back to the reported radio network type.
                        telMan.listen(this, PhoneStateListener.LISTEN_NONE);
                        applyNetworkType(paramsCallback, telephonyDisplayInfo.getNetworkType());
                        // Yields null because applyNetworkType has already answered, so the block
                        // below must not answer a second time.
                        yield null;
                    }
                    // An unrecognised override leaves the listener registered, so it waits for the
                    // next display info change.
                    default -> null;
                };

                if (networkType != null)
                {
                    telMan.listen(this, PhoneStateListener.LISTEN_NONE);
                    paramsCallback.onParamsReady(networkType);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState)
            {
                // Whitespace is removed from the ServiceState text before matching, so
                // "isNrAvailable = true" and "isNrAvailable=true" both give "CELLULAR5G".
                final String networkType = serviceState.toString().replaceAll("\\s+", "").contains("isNrAvailable=true") ? "CELLULAR5G" : "CELLULAR";
                telMan.listen(this, PhoneStateListener.LISTEN_NONE);
                paramsCallback.onParamsReady(networkType);
            }
        };

        // Display info changes on R and up, service state changes on Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            phoneState = PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            phoneState = PhoneStateListener.LISTEN_SERVICE_STATE;
        }
        else
        {
            // Older versions read the network type directly.
            applyNetworkType(paramsCallback, telMan.getNetworkType());
            return;
        }
        // Registration only; the answer arrives later through one of the listener callbacks, which
        // then unregister the listener.
        telMan.listen(phoneStateListener, phoneState);
    }

    private void applyNetworkType(FeedUrlPathFactory.ParamsCallback callback, int networkType)
    {
        // NR maps to "CELLULAR5G", the listed 2G, 3G, 4G and IWLAN types map to "CELLULAR", and
        // anything else, including NETWORK_TYPE_UNKNOWN, maps to "UNKNOWN".
        final String networkTypeString = switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_NR -> "CELLULAR5G";
            case TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_EVDO_0,
                 TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA,
                 TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM,
                 TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_UMTS,
                 TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_IWLAN -> "CELLULAR";
            default -> "UNKNOWN";
        };

        callback.onParamsReady(networkTypeString);
    }

    public void postDelayed(Runnable runnable, long millis)
    {
        // The no-argument Handler binds to the calling thread's Looper, so the runnable runs on
        // that thread, and a call from a thread without a Looper throws.
        new Handler().postDelayed(
                runnable,
                millis);
    }

    public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException
    {
        // Flags 0 request only the basic package information for this app's own package.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public Uri parseUri(String uriString)
    {
        return Uri.parse(uriString);
    }

    public String urlEncode(String path, String enc) throws UnsupportedEncodingException
    {
        // Uses form encoding, so a space becomes '+', and an unknown encoding name throws
        // UnsupportedEncodingException.
        return URLEncoder.encode(path, enc);
    }

    public XmlPullParser createXmlPullParser() throws XmlPullParserException
    {
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        return pullParserFactory.newPullParser();
    }

    public boolean hasPermission(Context context, String permission)
    {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every WidgetSettings key lives in this one file named "Preference".
     */
    public SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(
                "Preference", Context.MODE_PRIVATE);
    }

    public Bitmap decodeBitmapFile(String path)
    {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public String getReleaseVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public DisplayMetrics getDisplayMetrics(Context context)
    {
        // Fills a fresh DisplayMetrics from the default display of the window service.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics;
    }

    public Intent createEmptyIntent()
    {
        return new Intent();
    }

    public PackageManager getPackageManager(Context context)
    {
        return context.getPackageManager();
    }

    public Bundle createBundle()
    {
        return new Bundle();
    }

    public boolean isXLargeScreen(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masks out the size bits before comparing, so only the XLARGE size class returns true; a
        // LARGE screen returns false.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public String getLanguageCode()
    {
        // Returns the three-letter ISO 639-2 code of the default locale, such as "eng" for
        // English.
        return Locale.getDefault().getISO3Language();
    }

    public String getCarrierName(Context context)
    {
        // Reads the operator name the telephony service reports for the current network.
        final TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getNetworkOperatorName();
    }
}
