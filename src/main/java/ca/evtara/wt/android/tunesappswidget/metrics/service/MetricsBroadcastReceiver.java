package ca.evtara.wt.android.tunesappswidget.metrics.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each broadcast is handed to a pool thread, so onReceive returns before any metrics work runs.
 */
public class MetricsBroadcastReceiver extends BroadcastReceiver {
    // Android makes a receiver per broadcast, so they all share one pool. Its size is the core count
    // minus one, clamped to 2..4. For example, 8 cores give 4 threads and 2 cores give 2.
    private static final ExecutorService executor =
            Executors.newFixedThreadPool(Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)));

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.logDebug(String.format("Dealing with broadcast for %s", intent.getAction()));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh scheduler is built per intent, so its alarm fields start out null on
                // every broadcast.
                new MetricsScheduler(context).handleIntent(intent);
            }
        });
    }
}
