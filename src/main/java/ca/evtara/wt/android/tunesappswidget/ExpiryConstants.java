/*
 * Holds shared Long constants: two-day and two-week durations in milliseconds, plus three override
 * values that are all zero.
 */
package ca.evtara.wt.android.tunesappswidget;

/**
 * 'Expiry' component constants.
 */
public final class ExpiryConstants {
    public static final Long FEED_UPDATE_INTERVAL_OVERRIDE = 0L;
    public static final Long EXPIRY_CHECK_INTERVAL_OVERRIDE = 0L;
    public static final Long TWO_DAYS_MILLIS = 2L * 24L * 60L * 60L * 1000L; // 172800000;
    public static final Long TWO_WEEKS_MILLIS = 2L * 7L * 24L * 60L * 60L * 1000L; // 1209600000;
    public static final Long METRICS_PUSH_PERIOD_OVERRIDE = 0L;
}
