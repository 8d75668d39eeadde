package ca.evtara.wt.android.tunesappswidget.geofence;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.Device;
import ca.evtara.wt.android.tunesappswidget.R;

import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The geofence job: Play services' geofencing broadcast to GeofenceBroadcastReceiver, the job it
 * enqueues, and that job's work.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobTest {
    private Application app;
    private List<Runnable> feedDownloads;

    @Before
    public void setUp() {
        feedDownloads = Device.start();
        app = RuntimeEnvironment.getApplication();
        // Play services reports geofence transitions only to an app that holds location.
        shadowOf(app).grantPermissions(Device.LOCATION);
    }

    @After
    public void tearDown() {
        Device.newProcess();
    }

    private static Intent event(int transition) {
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_IDS, new String[]{"store"});
    }

    /**
     * Runs one work item as JobIntentService does: onHandleWork on its worker thread, which has no
     * Looper, with the main thread then running what the work posted.
     */
    private void runWork(Intent work) throws Exception {
        GeofenceTransitionsJobIntentService service =
                Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get();
        FutureTask<Void> worker = new FutureTask<>(() -> {
            service.onHandleWork(work);
            return null;
        });
        new Thread(worker, "JobIntentService worker").start();
        worker.get(30, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void enterOrExitBroadcastEnqueuesTheJobAndItsWorkRefreshesTheFeed() throws Exception {
        Intent enter = event(1).setClass(app, GeofenceBroadcastReceiver.class);
        app.sendBroadcast(enter);
        shadowOf(getMainLooper()).idle();

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(573);
        assertEquals(new ComponentName(app, GeofenceTransitionsJobIntentService.class), job.getService());
        // ShadowJobScheduler keeps the job but not its work item, the broadcast's intent, which
        // the system would hand to the service.
        runWork(enter);
        assertEquals(1, feedDownloads.size());

        Device.forgetLastRefresh();
        runWork(event(2));
        assertEquals(2, feedDownloads.size());
    }

    @Test
    public void errorCodesAreLoggedWithTheirMessageAndOtherTransitionsDoNothing() throws Exception {
        int[] codes = {1000, 1001, 1002, 7};
        int[] messages = {R.string.geofence_not_available, R.string.geofence_too_many_geofences,
                R.string.geofence_too_many_pending_intents, R.string.unknown_geofence_error};
        for (int i = 0; i < codes.length; i++) {
            ShadowLog.clear();
            runWork(event(1).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, codes[i]));
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("GeofenceTransitionsIS");
            assertEquals(1, logged.size());
            assertEquals(Log.ERROR, logged.get(0).type);
            assertEquals(app.getString(messages[i]), logged.get(0).msg);
        }

        runWork(event(4));
        assertTrue(feedDownloads.isEmpty());
    }
}
