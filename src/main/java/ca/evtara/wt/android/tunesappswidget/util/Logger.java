/*
 * Static logging helpers that pass messages to android.util.Log under one fixed tag, each gated by
 * a level. isLevelEnabled tests the level against the mask 0x10, so of the levels used (1, 2, 4, 8
 * and 16) only the error call writes anything. Verbose, debug, info and warning calls return
 * without logging. Each message is prefixed with getCallerInfo's result.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.util.Log;

public class Logger {

    private static String getCallerInfo() {
        String caller = "";

        Thread.currentThread().getStackTrace();

        return caller;
    }

    private static String orSpace(String text) {
        // A null message is replaced by a single space, so the text passed to Log is never null.
        return text == null ? " " : text;
    }

    public static void logVerbose(String str) {
        if (isLevelEnabled(1)) {
            Log.v("BellTVWidget", getCallerInfo() + orSpace(str));
        }
    }

    public static void logDebug(String message) {
        if (isLevelEnabled(2)) {
            String callerInfo = getCallerInfo();
            String orSpace = orSpace(message);
            logRecord("Debug", callerInfo, orSpace);
            Log.d("BellTVWidget", callerInfo + orSpace);
        }
    }

    // Only the error level (16) is enabled.
    private static boolean isLevelEnabled(int level) {
        // Example: level 8 gives 8 & 16 = 0, so it is disabled; level 16 gives 16 & 16 = 16, so it
        // is enabled.
        return (level & 0x10) > 0;
    }

    private static void logRecord(String type, String callerInfo, String message) {
    }

    public static void logInfo(String str) {
        if (isLevelEnabled(4)) {
            String callerInfo = getCallerInfo();
            String orSpace = orSpace(str);
            logRecord("Info", callerInfo, orSpace);
            Log.i("BellTVWidget", callerInfo + orSpace);
        }
    }


    public static void logWarning(String str) {
        if (isLevelEnabled(8)) {
            String callerInfo = getCallerInfo();
            String orSpace = orSpace(str);
            logRecord("Warning", callerInfo, orSpace);
            Log.w("BellTVWidget", callerInfo + orSpace);
        }
    }

    public static void logError(String str) {
        if (isLevelEnabled(16)) {
            String callerInfo = getCallerInfo();
            String orSpace = orSpace(str);
            logRecord("Error", callerInfo, orSpace);
            Log.e("BellTVWidget", callerInfo + orSpace);
        }
    }
}
