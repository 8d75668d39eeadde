/*
 * Chooses the Intent to launch for a URL. getIntentForUrl sorts the URL by what it contains or
 * starts with and passes it to a private resolver. The resolvers ask the PackageManager, obtained
 * through the DeviceInfo field, which apps can handle a link or are installed. Links containing
 * "fonse" or "mobiletvbce" try the matching app, then the other one, then a fixed store link.
 * Store links open the installed app or the store page, and any other URL becomes a plain VIEW
 * intent.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class DeepLinkResolver {
    private final DeviceInfo intentHelper;

    public DeepLinkResolver(DeviceInfo intentHelper) {
        this.intentHelper = intentHelper;
    }

    @SuppressWarnings("deprecation")
    private Intent resolveDeepLinkIntent(Context context, String fwUrl, String deepLink, String deepLink2, String marketLink) {
        if (isDeepLinkInstalled(context, deepLink)) {
            return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, fwUrl);
        } else {
            if (isDeepLinkInstalled(context, deepLink2)) {
                return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, deepLink2);
            } else {
                return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, marketLink);
            }
        }
    }

    /**
     * An app counts as installed when at least one activity resolves a VIEW intent for the link.
     * Blank links count as absent without querying.
     */
    private boolean isDeepLinkInstalled(Context context, String link) {
        if (org.jooq.tools.StringUtils.isBlank(link)) {
            return false;
        }

        Intent intent = intentHelper.createUriStringIntent(Intent.ACTION_VIEW, link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intentHelper.getPackageManager(context).queryIntentActivities(intent, 0).isEmpty()) {
            Logger.logWarning("Deep link app is not installed.");
            return false;
        } else {
            return true;
        }
    }

    private boolean isFonseLink(String link) {
        return link != null && link.contains("fonse");
    }

    /**
     * deepLink is the second URL given to getIntentForUrl. If the store package is installed, a
     * blank deepLink gives the package's launch intent, which Android returns as null when the
     * package has no launchable activity. Otherwise deepLink is opened. If the package is missing,
     * the store page is opened.
     */
    private Intent resolveMarketIntent(Context context, String marketUrl, String deepLink) {
        if (isPackageInstalled(context, marketUrl)) {
            if (org.jooq.tools.StringUtils.isBlank(deepLink)) {
                return intentHelper.getPackageManager(context).getLaunchIntentForPackage(marketUrl.replace("market://details?id=", ""));
            } else {
                return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, deepLink);
            }
        } else {
            return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, marketUrl);
        }
    }

    private boolean isPackageInstalled(Context context, String marketUrl) {
        try {
            if (org.jooq.tools.StringUtils.isBlank(marketUrl)) {
                return false;
            }

            String packageName = marketUrl.replace("market://details?id=", "");
            intentHelper.getPackageManager(context).getPackageInfo(packageName, 0);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning("App is not installed.");
            return false;
        }
    }

    private boolean isMobileTvLink(String link) {
        return link != null && link.contains("mobiletvbce");
    }

    private boolean isMarketLink(String link) {
        return link != null && link.startsWith("market://details?id=");
    }

    /**
     * Checks run in this order, so a URL containing both markers, or a market URL containing
     * "fonse", takes the first branch that matches.
     */
    public Intent getIntentForUrl(Context context, String helpMeUrl, String qpMarketUrl) {
        if (isFonseLink(helpMeUrl)) {
            return resolveDeepLinkIntent(
                    context,
                    helpMeUrl,
                    "fonse://home",
                    "mobiletvbce://bce.com/",
                    "market://details?id=com.quickplay.android.bellmediaplayer");
        } else if (isMobileTvLink(helpMeUrl)) {
            return resolveDeepLinkIntent(
                    context,
                    helpMeUrl,
                    "mobiletvbce://bce.com/",
                    "fonse://home",
                    "market://details?id=com.quickplay.android.bellmediaplayer");
        } else if (isMarketLink(helpMeUrl)) {
            return resolveMarketIntent(context, helpMeUrl, qpMarketUrl);
        } else {
            return intentHelper.createUriStringIntent(Intent.ACTION_VIEW, helpMeUrl);
        }
    }
}
