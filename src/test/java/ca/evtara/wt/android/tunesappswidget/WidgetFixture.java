package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedParser;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import org.renbetix.model.ChannelLabel;
import org.renbetix.model.GenreLabel;
import org.renbetix.model.LabelPair;
import org.renbetix.model.RegionLabel;
import org.renbetix.model.SourceLabel;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** For the widget job tests: the state a feed refresh leaves, the launcher's side, waiting for the app's work. */
final class WidgetFixture {
    static final File DATA = new File("stubs/data");
    static final int RES = 1; // WidgetSettings.getViewResolution on a phone

    private WidgetFixture() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static List<FeedItem> parseFeed() throws Exception {
        try (FileInputStream in = new FileInputStream(new File(DATA, "feed.xml"))) {
            return new ArrayList<>(new FeedParser().parse(in));
        }
    }

    /**
     * Seeds what the feed refresh leaves, through the app's repositories and cache folders: the items,
     * item i's cover row and file ("1" + (1000 + i)), the logo, panel, banner, logo background and play
     * icon rows and files (named as FeedUpdateScheduler.queueImageDownloads names them), the carrier and
     * resizer key FeedDownloadTask keeps from headers.txt, and the two schedules a saved feed arms.
     */
    static List<FeedItem> storeFeed(List<FeedItem> feed) throws Exception {
        Context c = app();
        RepositoryFactory repos = RepositoryFactory.getInstance();
        ImageCache cache = ImageCache.getInstance();
        new DatabaseMigrator(c).migrate();
        repos.getFeedItemRepository(c).saveFeedItems(feed);
        List<FeedItem> stored = repos.getFeedItemRepository(c).getAllFeedItems();
        for (int i = 0; i < stored.size(); i++) {
            FeedItem item = stored.get(i);
            if (item.getImageLink() != null) {
                repos.getCoverImageRepository(c).saveCoverImage(new CoverImage(item, String.valueOf(1000 + i), RES));
                copy(item.getImageLink(), cache.getCoverImageFile(c, RES + String.valueOf(1000 + i)));
            }
            String logo = item.getLogoLink(), panel = item.getPanelBackgroundImage(), banner = item.getBannerBackgroundImage();
            String back = item.getLogoBackgroundImage(), play = item.getPlayIconLink();
            if (logo != null) {
                repos.getLogoIconRepository(c).saveLogoIcon(new RegionLabel(null, logo, copy(logo, cache.getLogoFile(c, fileName(logo)))));
            }
            if (panel != null) {
                repos.getPanelImageRepository(c).savePanelImage(new GenreLabel(null, panel, copy(panel, cache.getPanelImageFile(c, fileName(panel)))));
            }
            if (banner != null) {
                repos.getBannerRepository(c).saveBannerImage(new LabelPair(null, banner, copy(banner, cache.getBannerImageFile(c, fileName(banner)))));
            }
            if (back != null) {
                repos.getLogoBackgroundRepository(c).saveLogoBackgroundImage(
                        new ChannelLabel(null, back, copy(back, cache.getLogoBackgroundImageFile(c, fileName(back)))));
            }
            if (play != null) {
                repos.getPlayIconRepository(c).savePlayIcon(new SourceLabel(null, play, copy(play, cache.getPlayIconFile(c, fileName(play)))));
            }
        }
        Map<String, String> headers = new HashMap<>();
        for (String line : Files.readAllLines(new File(DATA, "headers.txt").toPath())) {
            if (!line.startsWith("#")) headers.put(line.replaceAll(":.*", ""), line.replaceAll("^[^:]*: ", ""));
        }
        WidgetSettings settings = new WidgetSettings();
        settings.setOperator(c, headers.get("Bell-TV-Widget-Carrier"));
        settings.setScaleFactorParams(c, headers.get("Bell-TV-Widget-Image-Resizer-Key"));
        FeedUpdateScheduler scheduler = FeedUpdateScheduler.create(c);
        scheduler.startContentUpdateScheduler();
        scheduler.startExpiredScheduler();
        return stored;
    }

    /** The cached file name FeedUpdateScheduler.sanitizeFileName gives a link. */
    static String fileName(String link) {
        return FeedUpdateScheduler.create(app()).sanitizeFileName(link);
    }

    /** Copies the PNG a link names to the cache file; returns the file's name. */
    private static String copy(String link, File to) throws Exception {
        to.getParentFile().mkdirs();
        String png = link.replaceAll("\\?.*", "").replaceAll(".*/", "");
        Files.copy(new File(DATA, png).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to.getName();
    }

    /** Binds a widget with the host's options (300 x 200 dp), as a launcher does when placing it. */
    static int bindWidget(int id) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        AppWidgetManager.getInstance(app()).bindAppWidgetIdIfAllowed(id, provider(), options);
        return id;
    }

    /** Enables the bound widgets and shows the stored feed in them, as a finished feed refresh does. */
    static void showContent() {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        FeedUpdateScheduler.create(app()).getWidgetState().showContentView();
    }

    static ComponentName provider() {
        return new ComponentName(app(), TunesAppsWidgetProvider.class);
    }

    static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Dates every cached file and folder two minutes back; returns that time. */
    static long age() {
        long time = System.currentTimeMillis() - 120_000;
        age(app().getFilesDir(), time);
        return time;
    }

    private static void age(File file, long time) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) age(child, time);
        file.setLastModified(time);
    }

    /** Sends the broadcast to the provider and runs the main looper until it is handled. */
    static void send(Intent intent) {
        app().sendBroadcast(intent.setComponent(provider()));
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far (they run in turn on AsyncTask's serial executor) and delivers their results. */
    static void finishTasks() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("tasks still running");
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        Device.await("the condition", 10_000, condition);
    }

    /** The RECORD_METRICS_ACTION broadcasts MetricsReporter has sent (from its own thread) so far. */
    static List<Intent> metrics() {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("ca.evtara.wt.RECORD_METRICS_ACTION".equals(intent.getAction())) out.add(intent);
        }
        return out;
    }

    static List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent intent : metrics()) out.add(intent.getStringExtra("ca.evtara.wt.METRIC_EVENT"));
        return out;
    }

    /**
     * The home screen, where each widget's view also sits in an AppWidgetHostView, so that an update
     * reapplied to it binds the flipper's adapter.
     */
    @Implements(AppWidgetManager.class)
    public static class Host extends Device.HomeScreen {
        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            super.updateAppWidget(id, views);
            if (getViewFor(id).getParent() == null) new AppWidgetHostView(app()).addView(getViewFor(id));
        }
    }
}
