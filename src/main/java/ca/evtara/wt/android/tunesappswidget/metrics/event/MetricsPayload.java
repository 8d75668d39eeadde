/*
 * Holds one metrics event as a map of string fields, keyed by the same extra names that
 * MetricsIntentFactory puts on the metrics intent. Each setter stores its value under a fixed key
 * and returns this same instance, so calls chain. Each getter reads that key back.
 */
package ca.evtara.wt.android.tunesappswidget.metrics.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the payload for a Metrics Event.
 * Use the setters to assign values and getters to retrieve them.
 * Setters can be chained.
 */
public class MetricsPayload {

    /**
     * A field never set reads back as null. Setting a key again replaces its earlier value, and a
     * null value is stored and read back as null.
     */
    private final Map<String, String> values;

    public MetricsPayload() {
        this.values = new HashMap<>();
    }

    /**
     * Chaining works because the same object comes back, e.g. new
     * MetricsPayload().setEvent(e).setSubscriberId(s) holds both fields in one map.
     */
    public MetricsPayload setSubscriberId(String subscriberId) {
        this.values.put("ca.evtara.wt.METRIC_SUBSCRIBER_ID", subscriberId);
        return this;
    }

    public String getSubscriberId() {
        return this.values.get("ca.evtara.wt.METRIC_SUBSCRIBER_ID");
    }

    /**
     * Uses the key under which MetricsIntentFactory stores the phone number, so "n/a" or a
     * ten-digit trimmed number may arrive here.
     */
    public MetricsPayload setHandsetId(String handsetId) {
        this.values.put("ca.evtara.wt.METRIC_HANDSET_ID", handsetId);
        return this;
    }

    public String getHandsetId() {
        return this.values.get("ca.evtara.wt.METRIC_HANDSET_ID");
    }

    public MetricsPayload setHandsetModel(String handsetModel) {
        this.values.put("ca.evtara.wt.METRIC_HANDSET_MODEL", handsetModel);
        return this;
    }

    public String getHandsetModel() {
        return this.values.get("ca.evtara.wt.METRIC_HANDSET_MODEL");
    }

    public MetricsPayload setOsVersion(String osVersion) {
        this.values.put("ca.evtara.wt.METRIC_OS_VERSION", osVersion);
        return this;
    }

    public String getOsVersion() {
        return this.values.get("ca.evtara.wt.METRIC_OS_VERSION");
    }

    /**
     * The intent factory fills this key with one of "WIFI", "CELLULAR" or "UNKNOWN".
     */
    public MetricsPayload setConnectionType(String connectionType) {
        this.values.put("ca.evtara.wt.METRIC_CONNECTION_TYPE", connectionType);
        return this;
    }

    public String getConnectionType() {
        return this.values.get("ca.evtara.wt.METRIC_CONNECTION_TYPE");
    }

    /**
     * The event key is the field that MetricsReporter requires to be non-blank before anything is
     * sent.
     */
    public MetricsPayload setEvent(String event) {
        this.values.put("ca.evtara.wt.METRIC_EVENT", event);
        return this;
    }

    public String getEvent() {
        return this.values.get("ca.evtara.wt.METRIC_EVENT");
    }

    public MetricsPayload setImageTitle(String imageTitle) {
        this.values.put("ca.evtara.wt.METRIC_IMAGE_TITLE", imageTitle);
        return this;
    }

    public String getImageTitle() {
        return this.values.get("ca.evtara.wt.METRIC_IMAGE_TITLE");
    }

    public MetricsPayload setImageLink(String imageLink) {
        this.values.put("ca.evtara.wt.METRIC_IMAGE_LINK", imageLink);
        return this;
    }

    public String getImageLink() {
        return this.values.get("ca.evtara.wt.METRIC_IMAGE_LINK");
    }

    /**
     * An empty deeplink, rather than null, is what the reporter sends when no image is involved.
     */
    public MetricsPayload setImageDeeplink(String imageDeeplink) {
        this.values.put("ca.evtara.wt.METRIC_IMAGE_DEEPLINK", imageDeeplink);
        return this;
    }

    public String getImageDeeplink() {
        return this.values.get("ca.evtara.wt.METRIC_IMAGE_DEEPLINK");
    }

    public MetricsPayload setImageProvider(String imageProvider) {
        this.values.put("ca.evtara.wt.METRIC_IMAGE_PROVIDER", imageProvider);
        return this;
    }

    public String getImageProvider() {
        return this.values.get("ca.evtara.wt.METRIC_IMAGE_PROVIDER");
    }

    public MetricsPayload setImageBrand(String imageBrand) {
        this.values.put("ca.evtara.wt.METRIC_IMAGE_BRAND", imageBrand);
        return this;
    }

    /**
     * Returns null if setImageBrand was never called.
     */
    public String getImageBrand() {
        return this.values.get("ca.evtara.wt.METRIC_IMAGE_BRAND");
    }
}
