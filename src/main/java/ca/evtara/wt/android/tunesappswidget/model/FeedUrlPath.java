/*
 * Holds the ten values that describe a device and its request: user agent, time zone, version
 * code, OS version, language, connection type, mdn, two geofence coordinates and operator. Every
 * field is a String with a plain getter and setter, so nothing is parsed, checked or defaulted.
 * The version code and the coordinates are kept as text, and null is stored as given.
 */
package ca.evtara.wt.android.tunesappswidget.model;

public class FeedUrlPath {
    private String userAgent;
    private String timeZone;
    private String versionCode;
    private String osVersion;
    private String language;
    private String connectionType;
    private String mdn;
    private String geofenceLat;
    private String geofenceLong;
    private String operator;

    /**
     * The values are taken by position, and all ten are Strings, so passing two in the wrong order
     * still compiles. Check each argument against the field it fills.
     */
    public FeedUrlPath(String userAgent, String timeZone, String versionCode, String osVersion, String language, String connectionType, String mdn, String geofenceLat, String geofenceLong, String operator) {
        this.userAgent = userAgent;
        this.timeZone = timeZone;
        this.versionCode = versionCode;
        this.osVersion = osVersion;
        this.language = language;
        this.connectionType = connectionType;
        this.mdn = mdn;
        this.geofenceLat = geofenceLat;
        this.geofenceLong = geofenceLong;
        this.operator = operator;
    }

    /**
     * Each getter returns its field as stored, which can be null if null was passed in.
     */
    public String getUserAgent() {
        return this.userAgent;
    }
    public String getTimeZone() {
        return this.timeZone;
    }
    public String getVersionCode() {
        return this.versionCode;
    }
    public String getOsVersion() {
        return this.osVersion;
    }
    public String getLanguage() {
        return this.language;
    }
    public String getConnectionType() {
        return this.connectionType;
    }
    public String getMdn() {
        return this.mdn;
    }
    public String getGeofenceLat() {
        return this.geofenceLat;
    }
    public String getGeofenceLong() {
        return this.geofenceLong;
    }
    public String getOperator() {
        return this.operator;
    }

    /**
     * The setters overwrite a field with no checks, so any value, null included, replaces the old
     * one.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }
    public void setMdn(String mdn) {
        this.mdn = mdn;
    }
    public void setGeofenceLat(String geofenceLat) {
        this.geofenceLat = geofenceLat;
    }
    public void setGeofenceLong(String geofenceLong) {
        this.geofenceLong = geofenceLong;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
}
