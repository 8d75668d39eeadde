/*
 * Counts widget events in one Prometheus counter that has eleven labels and lives in a registry.
 * Each distinct label tuple gets its own child count. record adds one to a payload's child and
 * marks the store dirty, and clear drops all children and resets the flag. The scheduler pushes
 * the registry and then clears it, holding the store's lock, and record, isDirty and clear lock
 * the same instance.
 */
package ca.evtara.wt.android.tunesappswidget.metrics.store;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;

import ca.evtara.wt.android.tunesappswidget.metrics.event.MetricsPayload;

public class MetricsStore {
    private static MetricsStore instance;

    /**
     * The order here must match the order of the values passed to labels in record.
     */
    private static final String[] labelNames = {
        "handsetId", "subscriberId", "handsetModel",
        "osVersion", "connectionType", "imageTitle", "imageLink",
        "imageDeepLink", "imageProvider", "imageBrand", "event"
    };

    private boolean dirty = false;

    private final CollectorRegistry registry;
    private final Counter counter;

    MetricsStore(CollectorRegistry registry) {
        this.registry = registry;
        this.counter = buildCounter();
    }

    /**
     * Made on first call with the default registry; the static lock keeps concurrent first calls
     * to one instance.
     */
    public static synchronized MetricsStore getInstance() {
        if(instance == null) {
            instance = new MetricsStore(CollectorRegistry.defaultRegistry);
        }
        return instance;
    }

    private Counter buildCounter() {
        return Counter.build().name("BAWEvent").help("Sample Widget Metrics").labelNames(labelNames).register(registry);
    }

    public synchronized void record(MetricsPayload payload) {
        // A null payload is ignored. When labels throws IllegalArgumentException, the trace is
        // printed and dirty is left as it was.
        if (payload != null) {
            try {
                counter.labels(
                        payload.getHandsetId(),
                        payload.getSubscriberId(),
                        payload.getHandsetModel(),
                        payload.getOsVersion(),
                        payload.getConnectionType(),
                        payload.getImageTitle(),
                        payload.getImageLink(),
                        payload.getImageDeeplink(),
                        payload.getImageProvider(),
                        payload.getImageBrand(),
                        payload.getEvent()).inc();
                dirty = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void clear() {
        // Removes every labelled child, so the next push carries only events recorded after this
        // call.
        counter.clear();
        this.dirty = false;
    }

    /**
     * Not locked; callers that must not race with record lock the store themselves, as
     * publishMetrics does.
     */
    public CollectorRegistry getRegistry() {
        return registry;
    }
}
