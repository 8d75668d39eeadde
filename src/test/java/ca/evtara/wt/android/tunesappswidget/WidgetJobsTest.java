/*
 * Exercises the widget end to end under Robolectric. Broadcasts go to the provider through `send`,
 * `WidgetService` is built and queried as a launcher would, shadow alarms are fired, and a
 * downloaded feed is handed straight to `FeedWidgetUpdater`. Every test starts and ends with
 * `Device.newProcess()` and leans on singletons (`ImageCache`, `RepositoryFactory` and the
 * settings read through `WidgetSettings`). Those singletons carry the stored feed, cached files
 * and alarms from one step of a test to the next. The private helpers at the end read back
 * inflated views, `RemoteViews` fill-in intents and stored titles so the tests can compare plain
 * lists and strings.
 */
package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import ca.evtara.wt.android.tunesappswidget.activites.PermissionsAcknowledgementActivity;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsStepActivity;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.download.DownloadResult;
import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedDownloadTask;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedWidgetUpdater;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedItemRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.CronExpression;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static ca.evtara.wt.android.tunesappswidget.Device.alarm;
import static ca.evtara.wt.android.tunesappswidget.WidgetFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The widget's jobs, each started as Android starts it (a broadcast to the provider, the launcher's factory calls), and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetFixture.Host.class)
public class WidgetJobsTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000. It places the permission reminder 14
     * days ahead with a 2-day window.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * The same singleton the widget code uses, so the file paths asked of it here are the files
     * the widget reads, writes and sweeps.
     */
    private final ImageCache cache = ImageCache.getInstance();

    @Before
    public void setUp() {
        // Order matters: the process state is renewed first, then permissions are granted and
        // Wi-Fi made the active network. Tests that need location refused deny it afterwards.
        Device.newProcess();
        grantPermissions();
        Device.network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // Queued background tasks are run to the end before the process state is renewed, so
        // downloads a test started do not outlive it.
        finishTasks();
        Device.newProcess();
    }

    @Test
    public void placingTheWidget() throws Exception {
        // Each test binds its own widget number, and the returned id is what the update intent and
        // the view lookups use.
        int id = bindWidget(7);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The same update intent is sent twice: once with nothing stored and once after a feed is
        // stored.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        send(update);
        assertEquals(0, feed().getFeedItemCount()); // the database was migrated
        // Handling the update records the bound widget's size in settings as 300 × 200.
        assertEquals(new Point(300, 200), new WidgetSettings().getWidgetSize(app()));
        // With no feed stored, the init view is visible and the main content is gone.
        assertEquals("VG", shown(widget(id), R.id.init_view, R.id.widget_main));
        // `await` polls until the ADDED metric event has been recorded, since metrics are reported
        // off the calling path.
        await(() -> events().contains("ADDED"));

        // With a feed stored (one item short of the server's), the content shows and the feed is refreshed.
        StubServers.start();
        List<FeedItem> items = parseFeed();
        // Index 2 is dropped before storing, so three items are stored while the stub server
        // serves four. Only a refresh can bring the count back to 4.
        items.remove(2);
        storeFeed(items);
        send(update);
        // Both conditions are awaited together because the refresh downloads asynchronously. The
        // content view shows once four items are stored.
        await(() -> feed().getFeedItemCount() == 4 && shown(widget(id), R.id.widget_main).equals("V"));
        // The dropped item comes back at its position, which shows the stored feed was replaced by
        // the server's.
        assertEquals("News & Weather", feed().getAllFeedItems().get(2).getTitle());
    }

    @Test
    public void renderingEveryLayout() throws Exception {
        StubServers.start();
        List<FeedItem> items = parseFeed();
        FeedItem reminder = new FeedItem();
        reminder.setLayout("WL-5");
        // A bare item with layout WL-5 becomes the fifth entry, the permission reminder row.
        items.add(reminder);
        List<FeedItem> stored = storeFeed(items);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // Location is denied after the widget is enabled, so the reminder row renders its
        // permission message.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Removing item 1's cover file makes its row fall back to the placeholder, checked below.
        assertTrue(cache.getCoverImageFile(app(), RES + "1001").delete());
        File logoBackground = cache.getLogoBackgroundImageFile(app(), fileName(stored.get(3).getLogoBackgroundImage()));
        // Deleting item 3's logo background lets the end of the test show that a missing file is
        // queued for download again.
        assertTrue(logoBackground.delete());

        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // `onDataSetChanged` must run before `getCount` and `getViewAt`, as the launcher calls it.
        // Here it loads five stored rows.
        service.onDataSetChanged();
        assertEquals(5, service.getCount());
        // The expected layout per position: three fixed content layouts, the dynamic WL-4 layout,
        // and the reminder layout.
        int[] layouts = {R.layout.widget_content_layout_1, R.layout.widget_content_layout_2, R.layout.widget_content_layout_3,
                R.layout.widget_content_dynamic_layout, R.layout.widget_permission_reminder_layout};
        RemoteViews[] views = new RemoteViews[5];
        View[] shown = new View[5];
        for (int i = 0; i < 5; i++) {
            views[i] = service.getViewAt(i);
            assertEquals(layouts[i], views[i].getLayoutId());
            // Each `RemoteViews` is applied into a throwaway parent so its views can be inspected
            // like inflated ones.
            shown[i] = views[i].apply(app(), new FrameLayout(app()));
        }
        // The launcher drops the views of a layout beyond the factory's view type count.
        assertTrue(service.getViewTypeCount() >= Arrays.stream(views).mapToInt(RemoteViews::getLayoutId).distinct().count());
        for (int i = 0; i < 3; i++) {
            FeedItem item = stored.get(i);
            assertEquals(Arrays.asList(item.getTitle(), item.getDescription()), texts(shown[i], R.id.title, R.id.description));
            // The fill-in keys are the prefix plus a suffix, such as
            // "extraImageClickedExtraTitle". These are the same keys `click` sends below, so the
            // click broadcast carries the row's title, links, provider and brand.
            assertEquals(Arrays.asList(item.getTitle(), item.getLink(), item.getDeeplink(), item.getProvider(), "Virgin"),
                    strings(fillIn(views[i], R.id.hero_image).getExtras(), "extraImageClickedExtra", "Title", "Link", "DeepLink", "Provider", "Brand"));
        }
        String logo = fileName(stored.get(0).getLogoLink());
        FeedItem promo = stored.get(3);
        // Row 0's hero bitmap is decoded from cached file "11000", and its logo from the file
        // named after item 0's logo link.
        assertEquals(Arrays.asList("11000", logo), Arrays.asList(file(shown[0], R.id.hero_image), file(shown[0], R.id.logo)));
        // The placeholder drawable replaces the hero image when the cover file cannot be found.
        assertEquals(R.drawable.placeholder_full, resource(shown[1], R.id.hero_image)); // its cover file is gone
        assertEquals(R.drawable.virgin_logo, resource(shown[2], R.id.logo)); // no logo: the carrier's

        // WL-4: a 2:1 logo on a tall banner, a fitCenter panel over its background, two strings, colours, opacities
        View wl4 = shown[3];
        // WL-4's fit-center hero and its 2:1 logo are loaded directly. The panel, banner and play
        // icon are redrawn onto new bitmaps, so their source file is read from the drawing
        // description.
        assertEquals(Arrays.asList("11003", logo, fileName(promo.getPanelBackgroundImage()), fileName(promo.getBannerBackgroundImage()),
                fileName(promo.getPlayIconLink())), Arrays.asList(file(wl4, R.id.hero_image_fit_center), file(wl4, R.id.logo_tall_2_1),
                redrawn(wl4, R.id.hero_image), redrawn(wl4, R.id.banner_image), redrawn(wl4, R.id.play_icon)));
        // Panel, logo area and banner backgrounds take the feed's colours, opaque in each case.
        assertEquals(Arrays.asList(0xFF003366, 0xFF202020, 0xFF000000), Arrays.asList(background(wl4, R.id.panel_layout),
                background(wl4, R.id.logo_area), background(wl4, R.id.banner_layout)));
        // In the WL-4 layout, the fit-center hero, banner, tall logo and extra title are shown,
        // while the ordinary logo and title are gone.
        assertEquals("VVVVGG", shown(wl4, R.id.hero_image_fit_center, R.id.banner_image, R.id.logo_tall_2_1, R.id.extra_tall_title,
                R.id.logo, R.id.title));
        assertEquals(Arrays.asList("Spring Promo", "Three months free"), texts(wl4, R.id.tall_title, R.id.extra_tall_title));

        assertEquals(app().getString(R.string.location_permission_request_message), text(shown[4], R.id.placeholder_message_reminder));
        // The reminder row's click carries a permission-request flag instead of link extras.
        assertTrue(fillIn(views[4], R.id.hero_image).getBooleanExtra("extraImageClickedExtraPermissionRequest", false));

        View loading = service.getLoadingView().apply(app(), new FrameLayout(app()));
        // The loading view shows only the animation; the init, main and notification views are
        // gone.
        assertEquals("VGGG", shown(loading, R.id.loading_animation, R.id.init_view, R.id.widget_main, R.id.widget_notification));

        finishTasks();
        // Running the queued tasks recreates the logo background deleted at the start.
        assertTrue(logoBackground.exists()); // the missing file was queued for download
    }

    @Test
    public void navigatingMovesEveryFlipper() throws Exception {
        storeFeed(parseFeed());
        // Two widgets are bound so one navigation broadcast can be seen moving both flippers.
        bindWidget(1);
        bindWidget(2);
        showContent();
        send(new Intent("ca.evtara.NAV_NEXT"));
        send(new Intent("ca.evtara.NAV_NEXT"));
        // Both flippers start at 0; two NEXT broadcasts take each to 2, and one PREV brings each
        // back to 1.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(flipper(1).getDisplayedChild(), flipper(2).getDisplayedChild()));
        send(new Intent("ca.evtara.NAV_PREV"));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(flipper(1).getDisplayedChild(), flipper(2).getDisplayedChild()));
        // Each direction is also reported as its own metric event.
        await(() -> events().containsAll(Arrays.asList("NEXT", "PREVIOUS")));
    }

    @Test
    public void clickingOpensTheLinkAndTracksIt() throws Exception {
        List<FeedItem> items = parseFeed();
        // Item 3 has only a web link, so the click opens it with `ACTION_VIEW`.
        Intent web = click(items.get(3));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.example.com/promo/spring"), web.getData());
        // `FLAG_ACTIVITY_NEW_TASK` is required because the activity is started from a broadcast
        // receiver, not from an activity.
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        await(() -> events().contains("CLICKED"));
        // The recorded metric carries the click under keys made of "ca.evtara.wt.METRIC_IMAGE_"
        // plus a suffix.
        assertEquals(Arrays.asList("Spring Promo", "https://www.example.com/promo/spring", "fonse://promo/spring", "StubTV", "Virgin"),
                strings(metrics().get(0).getExtras(), "ca.evtara.wt.METRIC_IMAGE_", "TITLE", "LINK", "DEEPLINK", "PROVIDER", "BRAND"));

        String app = "com.quickplay.android.bellmediaplayer";
        Uri market = Uri.parse("market://details?id=" + app);
        // Without the target app installed, the click falls back to its market page.
        assertEquals(market, click(items.get(2)).getData()); // not installed: its store page
        // Item 1's deep links have no handler yet, so it also falls back to the same market page.
        assertEquals(market, click(items.get(1)).getData()); // no app for mobiletvbce:// or fonse://
        install(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app));
        // Once the package has a launcher activity, the click starts that package instead of the
        // store.
        assertEquals(app, click(items.get(2)).getComponent().getPackageName()); // installed: launched
        install("tv.fonse", new Intent(Intent.ACTION_VIEW, Uri.parse("fonse://home")));
        assertEquals(Uri.parse("fonse://home"), click(items.get(1)).getData());
        install("tv.mobile", new Intent(Intent.ACTION_VIEW, Uri.parse("mobiletvbce://bce.com/")));
        assertEquals(Uri.parse("mobiletvbce://bce.com/live/hockey"), click(items.get(1)).getData());

        send(new Intent("ca.evtara.IMAGE_CLICKED").putExtra("extraImageClickedExtraPermissionRequest", true));
        send(new Intent("ca.evtara.REQUEST_PERMISSIONS_ACKNOWLEDGEMENT"));
        send(new Intent("ca.evtara.REQUEST_PERMISSIONS_STEPS"));
        // The three broadcasts start screens in the order they were sent. Pending started
        // activities are read back in that order: step, acknowledgement, step.
        for (Class<?> screen : Arrays.asList(PermissionsStepActivity.class, PermissionsAcknowledgementActivity.class, PermissionsStepActivity.class)) {
            assertEquals(screen.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void expirySweepRemovesExpiredLiveContent() throws Exception {
        List<FeedItem> items = parseFeed();
        // One second in the past, as a millisecond string, which is the format an end time is
        // compared in.
        String past = String.valueOf(System.currentTimeMillis() - 1000);
        items.get(0).setEndTime(past);
        items.get(0).setContentType(null); // no content type: stays
        // Item 1 keeps the LIVE content type from the parsed feed, so with a past end time it is
        // the only item removed.
        items.get(1).setEndTime(past); // LIVE: goes
        items.get(2).setContentType("LIVE");
        items.get(2).setEndTime(null); // LIVE with no end time: stays
        items.get(3).setContentType("LIVE");
        items.get(3).setEndTime("tonight"); // LIVE with an end time that is no number: stays
        List<FeedItem> stored = storeFeed(items);
        bindWidget(3);
        showContent();
        File expiredCover = cache.getCoverImageFile(app(), RES + "1001");
        File oldStray = cache.getCoverImageFile(app(), "stray");
        // Three extra files are created in the cache folders without being referenced by any
        // stored item.
        File newStray = cache.getCoverImageFile(app(), "just-written");
        File strayLogo = cache.getLogoFile(app(), "stray.png");
        for (File f : Arrays.asList(oldStray, newStray, strayLogo)) assertTrue(f.createNewFile());
        // `age()` backdates the cached files. The new stray is then touched to now, so the sweep
        // can be seen to spare a recent unreferenced file.
        age();
        assertTrue(newStray.setLastModified(System.currentTimeMillis()));

        send(new Intent("ca.evtara.CONTENT_EXPIRED"));
        // Of the four items, only item 1 is gone; the other three keep their order.
        assertEquals(Arrays.asList("Northern Lights", "News & Weather", "Spring Promo"), titles());
        assertNull(RepositoryFactory.getInstance().getCoverImageRepository(app()).getCoverImage(stored.get(1), RES));
        // The sweep deletes the expired item's cover and the old unreferenced files, and keeps the
        // recent stray.
        assertEquals(Arrays.asList(false, false, false, true), Arrays.asList(expiredCover.exists(), oldStray.exists(), strayLogo.exists(), newStray.exists()));
        // Files still referenced by remaining items, such as item 0's cover and item 3's panel,
        // survive the sweep.
        assertTrue(cache.getCoverImageFile(app(), RES + "1000").exists());
        assertTrue(cache.getPanelImageFile(app(), fileName(stored.get(3).getPanelBackgroundImage())).exists());
        assertEquals("VG", shown(widget(3), R.id.widget_main, R.id.init_view));

        // Saving just the expired item leaves it as the whole stored feed, so the next sweep
        // empties the store.
        feed().saveFeedItems(Collections.singletonList(stored.get(1)));
        send(new Intent("ca.evtara.CONTENT_EXPIRED"));
        assertEquals(0, feed().getFeedItemCount());
        // With nothing left, the widget switches back to the init view.
        assertEquals("GV", shown(widget(3), R.id.widget_main, R.id.init_view));
    }

    @Test
    public void coverRefreshFetchesTheCoversAgain() throws Exception {
        StubServers.start();
        List<FeedItem> stored = storeFeed(parseFeed());
        int id = bindWidget(4);
        showContent();
        List<File> covers = new ArrayList<>();
        // Cover file names are RES followed by 1000 to 1003, one for each parsed item.
        for (int i = 0; i < 4; i++) covers.add(cache.getCoverImageFile(app(), RES + String.valueOf(1000 + i)));

        long aged = age();
        send(new Intent("ca.evtara.FORCE_COVER_IMAGE_UPDATE"));
        finishTasks();
        // Without an index, every cover is fetched again, so each file is newer than the aged
        // timestamp.
        for (File cover : covers) assertTrue(cover.lastModified() > aged);

        age();
        // With `feedIndex` 1, only item 1's cover is fetched again, and it is stored under a new
        // file name that the repository then reports.
        send(new Intent("ca.evtara.FORCE_COVER_IMAGE_UPDATE").putExtra("feedIndex", 1));
        finishTasks();
        String renamed = RepositoryFactory.getInstance().getCoverImageRepository(app()).getCoverImage(stored.get(1), RES).getFileName(RES);
        assertNotEquals(RES + "1001", renamed);
        assertTrue(cache.getCoverImageFile(app(), renamed).exists());

        aged = age();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // Width is taken from the minimum width option and height from the maximum height option:
        // 400 and 250 here.
        assertEquals(new Point(400, 250), new WidgetSettings().getWidgetSize(app()));
        // The options change arms a cover-update alarm, and firing it refetches at least cover 0.
        shadowOf(alarmManager()).fireAlarm(alarm("ca.evtara.FORCE_COVER_IMAGE_UPDATE"));
        finishTasks();
        assertTrue(covers.get(0).lastModified() > aged);
    }

    @Test
    public void networkChangeArmsTheContentUpdate() throws Exception {
        send(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        // With no widget bound, a Wi-Fi change arms nothing.
        assertNull(alarm("ca.evtara.FORCE_WIDGET_UPDATE")); // no widget placed: nothing to do
        bindWidget(5);
        send(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        assertNotNull(alarm("ca.evtara.FORCE_WIDGET_UPDATE"));
        Intent push = null;
        // The last matching broadcast is kept. It must be addressed explicitly to
        // `MetricsBroadcastReceiver`, otherwise `getComponent` is null and the test fails.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ("ca.evtara.wt.SCHEDULE_METRIC_PUSH".equals(sent.getAction())) push = sent;
        }
        assertEquals(MetricsBroadcastReceiver.class.getName(), push.getComponent().getClassName());
    }

    @Test
    public void removingTheWidget() throws Exception {
        // Storing the feed arms both alarms checked at the end, so their absence afterwards shows
        // `ACTION_APPWIDGET_DISABLED` cancelled them.
        storeFeed(parseFeed()); // arms the expiry and content update alarms
        int id = bindWidget(6);
        showContent();
        WidgetSettings settings = new WidgetSettings();
        settings.incrementPermissionRequests(app());
        settings.startPermissionReminder(app());
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        await(() -> events().contains("REMOVED"));
        // Deleting a widget resets the permission request count and the reminder window to zero.
        assertEquals(Arrays.asList(0, 0L, 0L), Arrays.asList(settings.getPermissionRequestCount(app()),
                settings.getReminderStartTime(app()), settings.getReminderEndTime(app())));

        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarm("ca.evtara.CONTENT_EXPIRED"));
        assertNull(alarm("ca.evtara.FORCE_WIDGET_UPDATE"));
    }

    // The rules the jobs rest on.

    @Test
    public void feedFilterDropsItemsForAnotherNetworkUnlessTheirCoverIsCached() throws Exception {
        new DatabaseMigrator(app()).migrate();
        // A Wi-Fi-only item whose cover is saved in the repository before delivery.
        FeedItem cached = item("wifi, cached", "true", "false");
        cached.setImageLink("http://localhost:18089/images/cover-wl1.png");
        RepositoryFactory.getInstance().getCoverImageRepository(app()).saveCoverImage(new CoverImage(cached, "100", RES));
        FeedItem[] items = {item("wifi", "true", "false"), cached, item("cell", "false", "true"), item("both", "true", "true")};
        Device.network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network, the Wi-Fi-only item without a cover is dropped, and the cached one
        // is kept because its cover is already stored.
        assertEquals(Arrays.asList("wifi, cached", "cell", "both"), deliver(new WidgetSettings(), items));
        Device.network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, the cellular-only item is dropped instead. The same array serves both
        // deliveries.
        assertEquals(Arrays.asList("wifi", "wifi, cached", "both"), deliver(new WidgetSettings(), items));
    }

    @Test
    public void permissionReminderShowsInsideItsWindowOnly() throws Exception {
        new DatabaseMigrator(app()).migrate();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A one-element array lets the anonymous `WidgetSettings` read a clock the test moves
        // forward.
        long[] now = {System.currentTimeMillis()};
        WidgetSettings settings = new WidgetSettings() {
            @Override
            public long getCurrentTimeMillis() {
                return now[0];
            }
        };
        // The reminder window opens 14 days ahead and lasts 2 days: start = now + 1,209,600,000
        // ms, end = start + 172,800,000 ms.
        long start = now[0] + 14 * DAY, end = start + 2 * DAY;
        // The first delivery, with no reminder stored, only schedules it; the delivered items are
        // unchanged.
        assertEquals(Arrays.asList("both"), deliver(settings, item("both", "true", "true"))); // none stored: one is scheduled
        assertEquals(Arrays.asList(start, end), Arrays.asList(settings.getReminderStartTime(app()), settings.getReminderEndTime(app())));
        List<Runnable> coverDownloads = new ArrayList<>();
        // The executor is replaced so cover downloads are collected instead of run, and can be
        // counted per delivery.
        ShadowPausedAsyncTask.overrideExecutor(coverDownloads::add);
        // Both ends of the window are included: at `start` and at `end` exactly, the reminder is
        // appended.
        for (long time : new long[]{start, end}) {
            now[0] = time;
            coverDownloads.clear();
            assertEquals(Arrays.asList("both", "permissionRequest"), deliver(settings, item("both", "true", "true")));
            assertEquals(1, coverDownloads.size()); // for "both" only: the reminder has no cover
        }
        // One millisecond past the end, the reminder is dropped and its start time cleared to 0.
        now[0] = end + 1; // past its end: removed
        assertEquals(Arrays.asList("both"), deliver(settings, item("both", "true", "true")));
        assertEquals(0, settings.getReminderStartTime(app()));
    }

    @Test
    public void clientOptionsAndSchedulesAreParsed() throws Exception {
        WidgetSettings settings = new WidgetSettings();
        // Options are `&`-separated `key=value` pairs. An empty segment and a doubled `=` still
        // yield "7" for the window.
        settings.setFeedUpdateWindow(app(), "feedUpdateRetryInterval=3&&feedUpdateTime=5&feedUpdateWindow==7");
        assertEquals("7", settings.lookupFeedUpdateWindow(app(), "feedUpdateWindow"));
        settings.setFeedUpdateWindow(app(), "feedUpdateRetryInterval=3&feedUpdateTime=5");
        // When the window key is absent, the lookup answers "2".
        assertEquals("2", settings.lookupFeedUpdateWindow(app(), "feedUpdateWindow")); // missing: the default
        settings.setFeedUpdateSchedule(app(), "0 0 0 1 1 ? 2099&");
        // A schedule is split on `&`: the first part is the cellular cron, the second the Wi-Fi
        // cron, empty here.
        assertEquals(Arrays.asList("0 0 0 1 1 ? 2099", ""), Arrays.asList(settings.getPreferenceValue(app(), "feedUpdateScheduleCellular"),
                settings.getPreferenceValue(app(), "feedUpdateScheduleWifi")));

        // The content update fires at the next time of the active network's schedule, with no random window.
        settings.setFeedUpdateWindow(app(), "feedUpdateWindow=0");
        // Cellular is set to 2099 and Wi-Fi to 2098, so each network picks a different next run.
        settings.setFeedUpdateSchedule(app(), "0 0 0 1 1 ? 2099&0 0 0 1 1 ? 2098");
        for (String year : new String[]{"2098", "2099"}) {
            Device.network(year.equals("2098") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
            FeedUpdateScheduler.create(app()).startContentUpdateScheduler();
            // With the window set to 0, the alarm time equals the cron's next valid time exactly,
            // with no random offset.
            assertEquals(new CronExpression("0 0 0 1 1 ? " + year).getNextValidTimeAfter(new Date()).getTime(),
                    alarm("ca.evtara.FORCE_WIDGET_UPDATE").triggerAtTime);
        }
    }

    /** Delivers a downloaded feed to FeedWidgetUpdater, joined as FeedUpdateScheduler joins it; returns the stored titles. */
    private static List<String> deliver(WidgetSettings settings, FeedItem... items) {
        RepositoryFactory r = RepositoryFactory.getInstance();
        Context c = app();
        FeedUpdateScheduler scheduler = FeedUpdateScheduler.create(c);
        // A task state marked `SUCCESS` and carrying the given items stands in for a finished
        // download; no request is made.
        FeedDownloadTask.FeedTaskState result = new FeedDownloadTask.FeedTaskState(c, "{}");
        result.status = DownloadResult.SUCCESS;
        result.feed = new ArrayList<>(Arrays.asList(items));
        // The updater is built from the scheduler's widget state and every repository from the
        // factory, so delivery writes through to the same store `titles` reads.
        FeedWidgetUpdater.create(scheduler.getWidgetState(), r.getFeedItemRepository(c), r.getCoverImageRepository(c),
                r.getLogoIconRepository(c), r.getLogoBackgroundRepository(c), r.getPanelImageRepository(c), r.getBannerRepository(c),
                r.getPlayIconRepository(c), scheduler, c, settings, ImageCache.getInstance()).onFeedTaskResult(result);
        return titles();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles come back in stored order, which is the order the assertions compare.
        for (FeedItem item : feed().getAllFeedItems()) titles.add(item.getTitle());
        return titles;
    }

    private static FeedItem item(String title, String wifi, String cell) {
        FeedItem item = new FeedItem();
        item.setTitle(title);
        // Each test item is a WL-1 VOD row with an empty end time. Only its title and the Wi-Fi
        // and cellular flags vary.
        item.setLayout("WL-1");
        item.setContentType("VOD");
        item.setEndTime("");
        item.setWifiConn(wifi);
        item.setCellConn(cell);
        return item;
    }

    private Intent click(FeedItem item) {
        // The extra keys mirror the fill-in keys a row sets, so this broadcast matches what
        // tapping a row sends.
        send(new Intent("ca.evtara.IMAGE_CLICKED").putExtra("extraImageClickedExtraTitle", item.getTitle())
                .putExtra("extraImageClickedExtraLink", item.getLink()).putExtra("extraImageClickedExtraDeepLink", item.getDeeplink())
                .putExtra("extraImageClickedExtraProvider", item.getProvider()).putExtra("extraImageClickedExtraBrand", "Virgin"));
        // Returns the next activity started by the click, or null if the click started none.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void install(String pkg, Intent handled) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The package is registered first, so lookups by package name see it as installed.
        shadowOf(app().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        // The resolve info makes intents matching `handled` resolve to `pkg.Main`, so deep links
        // and launch intents find an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(handled, resolve);
    }

    private static FeedItemRepository feed() {
        return RepositoryFactory.getInstance().getFeedItemRepository(app());
    }

    /** V or G for each view: visible or gone. */
    private static String shown(View root, int... ids) {
        StringBuilder out = new StringBuilder();
        // V for visible, G for anything else. A missing id throws, which fails the test.
        for (int id : ids) out.append(root.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        return out.toString();
    }

    private static List<String> texts(View root, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(text(root, id));
        return out;
    }

    private static List<String> strings(Bundle extras, String prefix, String... keys) {
        List<String> out = new ArrayList<>();
        // Each key is appended to the prefix, so with prefix P the extras read are P + "Title", P
        // + "Link", and so on.
        for (String key : keys) out.add(extras.getString(prefix + key));
        return out;
    }

    private static AdapterViewFlipper flipper(int widgetId) {
        return widget(widgetId).findViewById(R.id.content_flipper);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The name of the cached file an image view's bitmap was decoded from. */
    private static String file(View root, int id) {
        // Robolectric remembers the path a bitmap was decoded from; only the file name is
        // compared.
        return new File(shadowOf(bitmap(root, id)).getCreatedFromPath()).getName();
    }

    /** The name of the cached file an image view shows drawn onto a new bitmap, as an opacity is applied. */
    private static String redrawn(View root, int id) {
        // A redrawn bitmap's description has two lines; the second is the path of the file drawn
        // onto it.
        String[] drawn = shadowOf(bitmap(root, id)).getDescription().split("\n");
        assertEquals(2, drawn.length);
        return new File(drawn[1]).getName();
    }

    private static int resource(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View root, int id) {
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    /** The fill-in intent an item sets on a view; the launcher merges it into the flipper's click template. */
    private static Intent fillIn(RemoteViews views, int id) {
        // Scans the `RemoteViews` actions for the click response on the given view id. The first
        // match's fill-in intent is returned, and null is returned when no row sets one.
        for (Object action : ReflectionHelpers.<List<?>>getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && ReflectionHelpers.<Integer>getField(action, "mViewId") == id) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        return null;
    }
}
