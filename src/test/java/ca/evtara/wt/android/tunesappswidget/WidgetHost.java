/*
 * Drives the widget through one run as a launcher would: it starts the stub servers and the
 * simulated phone, binds one widget, delivers the system broadcasts, and then inspects the views
 * the provider produced. WidgetService serves as the collection factory both for checking each
 * item and for filling the flipper through a hand-made adapter. The run then taps, flips and waits
 * for metrics to reach the gateway. Each step appends to the report and calls check, so the first
 * broken step throws, and the report up to that step is still printed.
 */
package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;
import ca.evtara.wt.android.tunesappswidget.metrics.store.MetricsStore;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetService;

import io.prometheus.client.exporter.common.TextFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.StringWriter;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start command's host (README "Start"). It does what the launcher and Android do
 * for the widget and no more, against the stub servers, and prints what the widget shows:
 * {@code mvn -B -ntp test -Dtest=WidgetHost}. Surefire's default includes leave it out of the test
 * run. It fails, and the command exits non-zero, when a step of the widget's jobs breaks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.HomeScreen.class)
public class WidgetHost {
    /**
     * The same id is used for binding, in the update broadcast's id array and for fetching the
     * widget's view, so the three must match.
     */
    private static final int WIDGET_ID = 1;
    /** What PermissionsAcknowledgementActivity requests: the phone group, then the location group. */
    private static final String[] ONBOARDING_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * These are the top-level sections shownSection tests; normally exactly one of them is
     * visible.
     */
    private static final int[] SECTIONS = {R.id.init_view, R.id.permission_denied_view, R.id.widget_main,
            R.id.widget_notification, R.id.loading_animation};

    /**
     * Filled by line() during the run and printed once by runTheWidget.
     */
    private final StringBuilder report = new StringBuilder();
    private Application app;
    private ComponentName provider;

    @Test
    public void runTheWidget() throws Exception {
        try {
            host();
        } finally {
            // The report is printed in finally so it appears even when a check or step throws.
            System.out.println("\n===== widget host =====\n" + report + "=======================\n");
        }
    }

    private void host() throws Exception {
        System.setProperty("org.jooq.no-logo", "true");
        // Runs before anything can open an HTTPS connection, so the trust store properties it sets
        // take effect.
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        provider = new ComponentName(app, TunesAppsWidgetProvider.class);
        // The phone as Android sets it up, on Wi-Fi; AsyncTasks run, counted so settle() can wait.
        Device.start();
        Device.phone();
        Device.runTasks();

        // Placed, granted as the onboarding screen asks, and Android's broadcasts to the provider.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Bound through the shadow with no options bundle, unlike WidgetFixture.bindWidget.
        shadowOf(widgets).bindAppWidgetId(WIDGET_ID, provider);
        shadowOf(app).grantPermissions(ONBOARDING_PERMISSIONS);
        // Delivered in order: ENABLED, then UPDATE naming this widget, then the app's forced
        // update. Each deliver settles before the next broadcast is sent.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID}));
        deliver(new Intent("ca.evtara.FORCE_WIDGET_UPDATE"));

        View widget = shadowOf(widgets).getViewFor(WIDGET_ID);
        // If two sections are visible, the name reads "a + b", so the equality check below also
        // fails on overlap.
        String section = shownSection(widget);
        line("visible section: " + section);
        check(section.equals("widget_main"), "the widget does not show its content");

        // The launcher's RemoteViewsAdapter: it binds WidgetService, asks its factory for the items
        // and gives them to the flipper as collection children.
        WidgetService factory = Robolectric.buildService(WidgetService.class).create().get();
        factory.onDataSetChanged();
        check(factory.getCount() > 0, "the flipper has no items");
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            // Applied into a throwaway FrameLayout only to read its title and hero. The hero must
            // match a cached cover file, or the check fails for that index.
            View item = item(views, new FrameLayout(app));
            String hero = hero(item);
            line("item " + i + ": " + app.getResources().getResourceEntryName(views.getLayoutId())
                    + ", \"" + title(item) + "\", hero image " + hero);
            check(hero.contains("downloaded file"), "item " + i + " shows no downloaded cover");
        }
        AdapterViewFlipper flipper = widget.findViewById(R.id.content_flipper);
        // getView applies the factory's RemoteViews afresh on each call, so a flipper child is a
        // new view each time. getItem is never needed and returns null.
        flipper.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return item(factory.getViewAt(position), parent);
            }
        });
        Device.settle();

        // The user taps the first item's cover, then the NEXT button; the metrics alarm goes off.
        line("tap on item " + flipper.getDisplayedChild() + " (\"" + title(flipper.getCurrentView()) + "\")");
        // performClick returns false when the hero has no click listener, which is what this check
        // catches.
        check(flipper.getCurrentView().findViewById(R.id.hero_image).performClick(), "the item takes no tap");
        Device.settle();
        // getNextStartedActivity yields the intent the tap started, or null, which the next check
        // turns into a failure.
        Intent started = shadowOf(app).getNextStartedActivity();
        check(started != null, "the tap started nothing");
        line("  started activity: action " + started.getAction() + ", data " + started.getDataString()
                + ", flags 0x" + Integer.toHexString(started.getFlags()));

        widget.findViewById(R.id.button_nav_right).performClick();
        Device.settle();
        line("NEXT pressed: the flipper shows item " + flipper.getDisplayedChild()
                + " (\"" + title(flipper.getCurrentView()) + "\"), visible section " + shownSection(widget));
        // The flipper starts at child 0, so one NEXT press must show child 1.
        check(flipper.getDisplayedChild() == 1, "NEXT did not flip");

        // Polls the in-process registry's text output until all three event labels appear, since
        // the events are recorded off the main thread.
        await("ADDED, NEXT and CLICKED in the metrics store", () -> {
            String counts = metricsStore();
            return counts.contains("event=\"ADDED\"") && counts.contains("event=\"NEXT\"")
                    && counts.contains("event=\"CLICKED\"");
        });
        // An explicit broadcast to the receiver makes it push the stored metrics. The gateway is
        // then polled for the job until its answer is non-empty.
        app.sendBroadcast(new Intent("ca.evtara.wt.PUSH_METRICS").setClass(app, MetricsBroadcastReceiver.class));
        await("the metrics at the gateway", () -> !received().isEmpty());
        line("metrics gateway received:\n" + received().trim());
    }

    /** A flipper item as the launcher applies it: a collection child, its taps sent through the template. */
    private View item(RemoteViews views, ViewGroup parent) {
        // The flag is set before apply so the resulting views are built as collection children.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app, parent);
    }

    private void deliver(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent.setComponent(provider));
        Device.settle();
    }

    private static String metricsStore() {
        StringWriter text = new StringWriter();
        try {
            // Renders every registered family in the Prometheus 0.0.4 text format. The IOException
            // is rethrown unchecked because the callers are BooleanSupplier lambdas.
            TextFormat.write004(text, MetricsStore.getInstance().getRegistry().metricFamilySamples());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

    private static String received() {
        try {
            // Must use the same job name the app pushes under, or the gateway answer stays empty
            // and the await times out.
            return StubServers.metricsReceived("BAWMetrics");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers what is posted to the main thread until the metrics threads have done what is awaited. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds, twice WidgetFixture's wait, for the metrics threads and the gateway
        // round trip.
        Device.await(what, 20_000, done);
    }

    private static String shownSection(View widget) {
        StringBuilder shown = new StringBuilder();
        for (int id : SECTIONS) {
            if (widget.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : " + ").append(widget.getResources().getResourceEntryName(id));
            }
        }
        return shown.toString();
    }

    private static boolean visible(View view, View root) {
        // Walks from the view up its parents and stops after root. For example, a visible title
        // inside a GONE container counts as hidden. A null view, from a missing id, gives false.
        for (View v = view; v != null; v = v == root ? null : (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return view != null;
    }

    private static String title(View item) {
        // The first visible one of the three ids supplies the title; if none is visible, the
        // result is an empty string.
        for (int id : new int[]{R.id.title, R.id.tall_title, R.id.placeholder_message_reminder}) {
            View text = item.findViewById(id);
            if (visible(text, item)) {
                return ((TextView) text).getText().toString();
            }
        }
        return "";
    }

    /** Each visible hero view and the cached cover file whose bitmap it shows (Bitmap.sameAs), if any. */
    private String hero(View item) {
        StringBuilder hero = new StringBuilder();
        // Both hero variants are reported if both are visible, separated by "; ".
        for (int id : new int[]{R.id.hero_image, R.id.hero_image_fit_center}) {
            View view = item.findViewById(id);
            if (visible(view, item)) {
                hero.append(hero.length() == 0 ? "" : "; ").append(item.getResources().getResourceEntryName(id))
                        .append(": ").append(source(((ImageView) view).getDrawable()));
            }
        }
        return hero.toString();
    }

    private String source(Drawable drawable) {
        // A drawable that is not a bitmap is named by its class, and a missing drawable is named
        // "empty".
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable == null ? "empty" : drawable.getClass().getSimpleName();
        }
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        // Pixel-compares the shown bitmap with each cached cover file and names the first match.
        for (File cover : ImageCache.getInstance().listCoverImageFiles(app)) {
            if (shown.sameAs(BitmapFactory.decodeFile(cover.getPath()))) {
                return "downloaded file " + cover.getName();
            }
        }
        return "another bitmap (no downloaded cover)";
    }

    private void line(String text) {
        report.append(text).append('\n');
    }

    /**
     * Throws an AssertionError carrying the message, which ends host() and fails the run.
     */
    private static void check(boolean ok, String failure) {
        if (!ok) {
            throw new AssertionError(failure);
        }
    }
}
