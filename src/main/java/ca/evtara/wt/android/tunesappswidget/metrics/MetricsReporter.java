package ca.evtara.wt.android.tunesappswidget.metrics;

import android.content.Context;
import android.content.Intent;

import ca.evtara.wt.android.tunesappswidget.metrics.event.MetricsIntentFactory;
import ca.evtara.wt.android.tunesappswidget.scheduler.PermissionHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Metrics Reporter is the gate keeper for metrics, guaranteeing we have all fields presented by a metrics payload.
 * It also guarantees any necessary permissions are granted before allowing it to go forward.
 * In the event that any required metrics permissions have not yet been granted; we will place the event onto a queue,
 * which we will later flush once the permissions are granted.
 */
public class MetricsReporter {
    /**
     * Shared by every MetricsReporter instance. MetricEntry does not override equals or hashCode,
     * so two identical events stay separate entries. Iteration order is not the order they were
     * queued.
     */
    private static final Set<MetricEntry> pendingMetrics = new HashSet<>();

    /**
     * Android makes a widget provider, and with it a reporter, per broadcast, so they share one thread.
     */
    private static final Executor sharedExecutor = Executors.newSingleThreadExecutor();

    private final MetricsIntentFactory intentFactory;
    private final Executor executor;

    /**
     * Initialize all of the associated dependencies for MetricsReporter
     */
    public MetricsReporter() {
        // The single thread runs tracked events one at a time in submission order. A flush and the
        // send after it are never interleaved with another task from a reporter.
        this(new MetricsIntentFactory(), sharedExecutor);
    }

    /**
     * @param intentFactory Factory for building metric intents
     * @param executor      Single threaded executor for running the logic of tracking an event
     */
    MetricsReporter(MetricsIntentFactory intentFactory, Executor executor) {
        this.intentFactory = intentFactory;
        this.executor = executor;
    }

    /**
     * Clears out all of the pending metrics
     */
    static void clearPending() {
        synchronized (MetricsReporter.pendingMetrics) {
            MetricsReporter.pendingMetrics.clear();
        }
    }

    /**
     * Loops through all of pending metrics sending them off
     *
     * @param context Application context
     */
    private void flushPending(Context context) {
        // Queued entries go through the same path as live ones, so their null fields also become
        // empty strings. Other reporters' threads add to the set, so it is held while flushed.
        synchronized (MetricsReporter.pendingMetrics) {
            for (MetricEntry entry : MetricsReporter.pendingMetrics) {
                sendMetric(context,
                        entry.getEvent(),
                        entry.getImageTitle(),
                        entry.getImageLink(),
                        entry.getImageDeeplink(),
                        entry.getImageProvider(),
                        entry.getImageBrand());
            }

            // Cleared only after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            MetricsReporter.clearPending();
        }
    }

    /**
     * Checks if a given piece of data is present ( !null, !empty )
     *
     * @param value Value to Check for existing
     * @return TRUE if the parameter exists
     */
    private boolean isPresent(String value) {
        // Whitespace-only strings count as absent, e.g. "  " returns false.
        return null != value && !value.trim().isEmpty();
    }

    /**
     * The logic for actually building and sending off a metric
     *
     * @param context         Application context
     * @param event           Event type to track
     * @param imageTitle      Name/Title of ISE content
     * @param imageLink       Absolute Link of the Multimedia ISE content
     * @param imageDeeplink   This will not be null when sending metric, and can be empty, if it is empty then that means
     *                        it is not associated with or is dealing with an ISE image.
     * @param imageProvider   Provider of the ISE content
     * @param imageBrand      Brand (ISE)
     */
    private void sendMetric(Context context, String event, String imageTitle, String imageLink, String imageDeeplink,
                            String imageProvider, String imageBrand) {
        // Nulls become empty strings so every image extra on the intent is a non-null string.
        final String title = imageTitle == null ? "" : imageTitle;
        final String link = imageLink == null ? "" : imageLink;
        final String deeplink = imageDeeplink == null ? "" : imageDeeplink;
        final String provider = imageProvider == null ? "" : imageProvider;
        final String brand = imageBrand == null ? "" : imageBrand;

        Intent intent = this.intentFactory.buildIntent(context, event, title, link, deeplink, provider, brand);

        // MetricsIntentFactory.buildIntent never returns null. This check only matters for another
        // factory passed to the package-private constructor.
        if (null != intent) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Tracks an event, with no information about any associated images present
     *
     * @param context   Application context
     * @param event     Event name
     */
    public void trackEvent(Context context, String event) {
        // Empty strings, not nulls, mark the event as having no associated image.
        this.trackEventDetailed(context, event, "", "", "", "", "");
    }

    /**
     * Tracks an event, with all of the information about any associated images present
     *
     * @param context         Application context
     * @param event           Event name
     * @param title           Name/Title of ISE image
     * @param link            Absolute Link of the Multimedia ISE Content
     * @param deeplink        Deep link for ISE image
     * @param provider        Provider of the ISE Content
     * @param brand           Brand (ISE)
     */
    public void trackEventDetailed(Context context, String event, String title, String link, String deeplink,
                                   String provider, String brand) {
        this.trackEventGated(context, event, title, link, deeplink, provider, brand, new PermissionHelper(context));
    }

    /**
     * @param context          Application context
     * @param event            Event name
     * @param imageTitle       Name/Title of ISE image
     * @param imageLink        Absolute Link of the Multimedia ISE Content
     * @param imageDeeplink    Deep link for ISE image
     * @param imageProvider    Provider of the ISE Content
     * @param imageBrand       Brand (ISE)
     * @param permissionHelper Helper for checking if the application has the required permissions to report metrics
     */
    void trackEventGated(final Context context, final String event, final String imageTitle,
                         final String imageLink, final String imageDeeplink, final String imageProvider,
                         final String imageBrand, final PermissionHelper permissionHelper) {

        // A null or blank event is dropped here, before any queueing, so it is never sent later
        // either.
        if (!this.isPresent(event)) {
            return;
        }

        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Permission is checked on the executor thread when the task runs, not when the
                // event was tracked.
                if (permissionHelper.hasRequiredPermissions(context)) {
                    // Flushing first sends events queued while permission was missing ahead of the
                    // current one.
                    MetricsReporter.this.flushPending(context);
                    MetricsReporter.this.sendMetric(context, event, imageTitle,
                            imageLink, imageDeeplink, imageProvider, imageBrand);
                } else {
                    // Without permission nothing is sent. The entry waits until a later tracked
                    // event finds the permission granted; nothing else in this class triggers a
                    // flush.
                    synchronized (MetricsReporter.pendingMetrics) {
                        MetricsReporter.pendingMetrics.add(new MetricEntry(event, imageTitle, imageLink,
                                imageDeeplink, imageProvider, imageBrand));
                    }
                }
            }
        });
    }

    /**
     * Holds the raw arguments, which may still be null. sendMetric normalizes them when the entry
     * is flushed.
     */
    private class MetricEntry {
        private final String event;
        private final String imageTitle;
        private final String imageLink;
        private final String imageDeeplink;
        private final String imageProvider;
        private final String imageBrand;

        MetricEntry(String event, String imageTitle, String imageLink, String imageDeeplink, String imageProvider,
                String imageBrand) {
            this.event = event;
            this.imageTitle = imageTitle;
            this.imageLink = imageLink;
            this.imageDeeplink = imageDeeplink;
            this.imageProvider = imageProvider;
            this.imageBrand = imageBrand;
        }

        String getEvent() {
            return this.event;
        }

        String getImageTitle() {
            return this.imageTitle;
        }

        String getImageLink() {
            return this.imageLink;
        }

        public String getImageDeeplink() {
            return imageDeeplink;
        }

        String getImageProvider() {
            return this.imageProvider;
        }

        String getImageBrand() {
            return this.imageBrand;
        }
    }
}
