/*
 * Starts each screen through Robolectric as Android would, then checks what it shows and which
 * permission request or settings screen it opens. It also checks what the screen leaves behind:
 * widget update broadcasts, the stored reminder time, removed placeholder items and queued feed
 * downloads. Device.start grants the install-time permissions and keeps AsyncTasks unrun in
 * feedDownloads. Permission dialogs are answered through answer, which replays the system's result
 * intent, while the grants the screens read are set beforehand on the application shadow.
 */
package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ca.evtara.wt.android.tunesappswidget.activites.MainActivity;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsAcknowledgementActivity;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsActivity;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsStepActivity;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedItemRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four screens, each started through Robolectric's activity controller as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The asset URL the policy link loads; checkPrivacyPolicy also opens the asset under it to
     * prove the file is packaged.
     */
    private static final String POLICY_URL = "file:///android_asset/privacy_policy.html";
    /**
     * The acknowledgement screen's first request, in this order, mixing the phone permissions with
     * install-time ones.
     */
    private static final String[] PHONE_GROUP = {Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK};

    private Application app;
    /**
     * AsyncTasks started since setUp and never run; each one is a feed download that a refresh
     * started.
     */
    private List<Runnable> feedDownloads;
    /**
     * Reads the reminder start time that the screens reschedule or clear.
     */
    private final WidgetSettings settings = new WidgetSettings();

    @Before
    public void setUp() {
        feedDownloads = Device.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Device.newProcess();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() drives the activity through create, start and resume, so the returned screen has
        // already acted on the current permissions.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The text's one link tapped, then back: the policy shows in the WebView and back hides it. */
    private void checkPrivacyPolicy(Activity screen, int textId) throws Exception {
        TextView text = screen.findViewById(textId);
        // The text must hold exactly one clickable link; calling onClick directly has the same
        // effect as a tap.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        assertEquals(POLICY_URL, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the asset throws if no such file is packaged, so a wrong policy path fails here.
        app.getAssets().open(POLICY_URL.substring("file:///android_asset/".length())).close();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_privacy_policy).getVisibility());
        // While the policy shows, the explanation is INVISIBLE; after back, it is the policy that
        // is GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_permission_justification).getVisibility());

        // Back is taken by the open policy, so the screen stays unfinished and only swaps the
        // layouts back.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_privacy_policy).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_permission_justification).getVisibility());
        assertFalse(screen.isFinishing());
    }

    private String shownText(Activity screen, int textId) {
        return ((TextView) screen.findViewById(textId)).getText().toString();
    }

    private String explanation(int stringId) {
        // The screens show the string rendered from its HTML, so the expected text drops the
        // markup the same way.
        return Html.fromHtml(app.getString(stringId)).toString();
    }

    /** Answers the open permission request as the system's dialog does; returns what it asked. */
    private static String[] answer(Activity screen, int result) {
        // Robolectric records the permission request as a started-for-result intent; answer needs
        // one pending, or the field access throws a NullPointerException.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every asked permission gets the same result. This leaves the app's grant state
        // unchanged, so tests grant on the application shadow first whenever the screen should see
        // a permission as granted.
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    private long widgetUpdatesSent() {
        // Counts only force-update broadcasts sent explicitly to the widget provider component,
        // across every broadcast since the application started.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "ca.evtara.FORCE_WIDGET_UPDATE".equals(i.getAction())
                        && new ComponentName(app, TunesAppsWidgetProvider.class).equals(i.getComponent()))
                .count();
    }

    private void assertReminderRescheduled(long before) {
        // The new reminder time must be at least two weeks after a time read before the action, so
        // the check holds whatever the exact moment of rescheduling.
        assertTrue(settings.getReminderStartTime(app) >= before + ExpiryConstants.TWO_WEEKS_MILLIS);
    }

    @Test
    public void mainActivityOpensTheAdsPageInANewTaskAndFinishes() {
        // Starting is enough: the screen opens the ads page with ACTION_VIEW in a new task and
        // finishes without further input.
        MainActivity screen = start(MainActivity.class);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://ads.widget-host.example/getnew.jsp?request=PDAdownload", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acknowledgementRequestsThePhoneThenTheLocationGroupAndRefreshesTheWidget() throws Exception {
        // A reminder is set first so that the later check for 0 shows the screen cleared it.
        settings.startPermissionReminder(app);
        PermissionsAcknowledgementActivity screen = start(PermissionsAcknowledgementActivity.class);
        assertEquals(explanation(R.string.permission_justification), shownText(screen, R.id.justify_permissions));
        checkPrivacyPolicy(screen, R.id.justify_permissions);

        screen.findViewById(R.id.acknowledge_permissions).performClick();
        // Phone is granted before answering, so the screen sees it when the first result arrives;
        // no widget update goes out between the two requests.
        shadowOf(app).grantPermissions(Device.PHONE);
        assertArrayEquals(PHONE_GROUP, answer(screen, PackageManager.PERMISSION_GRANTED));
        assertEquals(0, widgetUpdatesSent());
        shadowOf(app).grantPermissions(Device.LOCATION);
        // The second request asks for the location group, and only after it is answered does the
        // single widget update go out.
        assertArrayEquals(Device.LOCATION, answer(screen, PackageManager.PERMISSION_GRANTED));

        assertEquals(1, widgetUpdatesSent());
        assertEquals(0, settings.getReminderStartTime(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acknowledgementDeniedReschedulesTheReminderAndAfterTwoRequestsFinishesAtOnce() {
        long before = System.currentTimeMillis();
        PermissionsAcknowledgementActivity first = start(PermissionsAcknowledgementActivity.class);
        first.findViewById(R.id.acknowledge_permissions).performClick();
        // Both requests, phone and then location, are denied; the reminder moves two weeks on, one
        // update is sent and the screen finishes.
        answer(first, PackageManager.PERMISSION_DENIED);
        answer(first, PackageManager.PERMISSION_DENIED);
        assertReminderRescheduled(before);
        assertEquals(1, widgetUpdatesSent());
        assertTrue(first.isFinishing());

        // Another start still shows the acknowledge button and waits.
        PermissionsAcknowledgementActivity second = start(PermissionsAcknowledgementActivity.class);
        assertFalse(second.isFinishing());
        assertTrue(second.findViewById(R.id.acknowledge_permissions).isShown());

        // This start has no acknowledge button and requests nothing; it sends a second widget
        // update and finishes at once.
        PermissionsAcknowledgementActivity third = start(PermissionsAcknowledgementActivity.class);
        assertNull(third.findViewById(R.id.acknowledge_permissions));
        assertNull(shadowOf(third).getLastRequestedPermission());
        assertEquals(2, widgetUpdatesSent());
        assertTrue(third.isFinishing());
    }

    @Test
    public void stepsOpenTheAppSettingsAndOnReturnWithPermissionsRemoveThePlaceholderAndRefresh() {
        // Only location is granted, so the step screen explains just the phone permission.
        shadowOf(app).grantPermissions(Device.LOCATION);
        new DatabaseMigrator(app).migrate();
        FeedItemRepository feed = RepositoryFactory.getInstance().getFeedItemRepository(app);
        FeedItem show = new FeedItem();
        show.setTitle("Show");
        // The placeholder the screen must remove once permissions are in place; the plain "Show"
        // item must stay.
        FeedItem reminder = new FeedItem();
        reminder.setId(5000001);
        reminder.setTitle("permissionRequest");
        reminder.setLayout("WL-5");
        assertTrue(feed.saveFeedItems(Arrays.asList(show, reminder)));

        PermissionsStepActivity screen = start(PermissionsStepActivity.class);
        assertEquals(explanation(R.string.permission_explanation_phone), shownText(screen, R.id.permission_explanation));
        screen.findViewById(R.id.acknowledge_steps).performClick();
        // The button opens this app's details page in system settings with NO_HISTORY, and the
        // screen waits for the result.
        Intent settingsScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());
        assertEquals("package:" + app.getPackageName(), settingsScreen.getDataString());
        assertTrue((settingsScreen.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertFalse(screen.isFinishing());

        shadowOf(app).grantPermissions(Device.PHONE);
        // The result code is CANCELED, yet the screen goes on, since phone is now granted as well.
        shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);

        List<FeedItem> left = feed.getAllFeedItems();
        assertEquals(1, left.size());
        assertEquals("Show", left.get(0).getTitle());
        // The refresh queued exactly one feed download, which stays unrun in feedDownloads.
        assertEquals(1, feedDownloads.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stepsExplainWhatIsMissingAndOnReturnWithoutItRescheduleTheReminder() throws Exception {
        // With neither phone nor location granted, the explanation covers both.
        assertEquals(explanation(R.string.permission_explanation_phone_location),
                shownText(start(PermissionsStepActivity.class), R.id.permission_explanation));

        shadowOf(app).grantPermissions(Device.PHONE);
        PermissionsStepActivity screen = start(PermissionsStepActivity.class);
        // With phone granted, only location is explained.
        assertEquals(explanation(R.string.permission_explanation_location), shownText(screen, R.id.permission_explanation));
        checkPrivacyPolicy(screen, R.id.permission_explanation);

        long before = System.currentTimeMillis();
        screen.findViewById(R.id.acknowledge_steps).performClick();
        // Returning from settings without location moves the reminder two weeks on, queues no feed
        // download and finishes the screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertReminderRescheduled(before);
        assertTrue(feedDownloads.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionsActivityRequestsWhatIsMissingAndFinishesOnTheResultOrAtOnce() {
        PermissionsActivity asking = start(PermissionsActivity.class);
        assertFalse(asking.isFinishing());
        // With nothing dangerous granted, one request asks for these six in this order, including
        // the network and Wi-Fi state permissions that Device.start already granted; a denial
        // finishes the screen.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                answer(asking, PackageManager.PERMISSION_DENIED));
        assertTrue(asking.isFinishing());

        shadowOf(app).grantPermissions(Device.PHONE);
        shadowOf(app).grantPermissions(Device.LOCATION);
        PermissionsActivity granted = start(PermissionsActivity.class);
        // With phone and location granted, no request is made and the screen finishes during
        // setup.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(granted.isFinishing());
    }
}
