/*
 * Keeps one RemoteViews built from the widget_main layout and switches which of five sections
 * (init, permission denied, main, notification, loading) is shown. Each public show method sets
 * the visibilities, wires click PendingIntents that broadcast actions to TunesAppsWidgetProvider,
 * and then pushes the views to AppWidgetManager by component name. The content_flipper collection
 * is bound to WidgetService through an intent built once in the constructor. rebuildViews swaps in
 * a blank RemoteViews for callers that push only their own actions. widgetPrefs caches the widget
 * resource value and is created lazily.
 */
package ca.evtara.wt.android.tunesappswidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

public class WidgetView {

    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private final ComponentName widgetName;

    /**
     * Shared DeviceInfo used as the factory for intents, URIs, PendingIntents, RemoteViews and
     * bundles.
     */
    private final DeviceInfo intentFactory;
    private final WidgetSettings resourceHelper;
    /**
     * Built once in the constructor; the same intent is reused each time bindRemoteAdapter runs.
     */
    private final Intent serviceIntent;

    /**
     * Created on first use by loadWidgetResource; holds the "widgetResource" int.
     */
    Bundle widgetPrefs;
    /**
     * Replaced by createRemoteViews, which drops every visibility and click setting made on the
     * earlier object.
     */
    RemoteViews views;

    /**
     * Starts at 0. Within this class it is only stored and returned.
     */
    private int feedIndex;

    public WidgetView(Context context, ComponentName widgetName, AppWidgetManager widgetManager) {
        this.context = context;
        this.widgetName = widgetName;
        this.appWidgetManager = widgetManager;
        this.intentFactory = DeviceInfo.getInstance();
        this.resourceHelper = new WidgetSettings();

        serviceIntent = intentFactory.createClassIntent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetName);
        // Intent.filterEquals ignores extras, so putting the whole serialized intent, with its
        // provider extra, into the data makes service intents for different providers compare as
        // different.
        Uri dataUri = intentFactory.parseUri(serviceIntent.toUri(Intent.URI_INTENT_SCHEME));
        serviceIntent.setData(dataUri);
        this.feedIndex = 0;
        // The views exist from construction, so any show method can be called at once.
        createRemoteViews();
    }

    /**
     * Returns VISIBLE when viewId is among viewIds, else GONE. visibilityFor(R.id.init_view,
     * R.id.init_view) is VISIBLE, and an empty list gives GONE.
     */
    private int visibilityFor(int viewId, int... viewIds) {
        for (int id : viewIds) {
            if (viewId == id) {
                return View.VISIBLE;
            }
        }
        return View.GONE;
    }
    private void registerPendingIntent(String action, int viewId) {
        registerPendingIntent(action, viewId, null);
    }
    /**
     * Each button's PendingIntent broadcasts its own action to the provider. When widgetEvent is
     * given, it goes under the key package name + ".extraWidgetEvent". Request code and flags are
     * both 0 on every call.
     */
    private void registerPendingIntent(String action, int viewId, String widgetEvent) {
        Logger.logDebug("WidgetView.registerPendingIntent() called");
        Intent broadcastIntent = intentFactory.createActionIntent(action);
        broadcastIntent.setAction(action);
        broadcastIntent.setClass(context, TunesAppsWidgetProvider.class);
        if (widgetEvent != null) {
            Logger.logDebug("Extra: " + widgetEvent);
            broadcastIntent.putExtra(context.getPackageName() + ".extraWidgetEvent", widgetEvent);
        }

        PendingIntent clickIntent = intentFactory.getBroadcastIntent(context, 0, broadcastIntent, 0);
        views.setOnClickPendingIntent(viewId, clickIntent);
    }

    /**
     * Sets all five sections on every call and shows only those passed in.
     * setSectionVisibility(R.id.widget_main) shows the main view and hides the init, permission
     * denied, notification and loading sections.
     */
    private void setSectionVisibility(int... views) {
        int initView = R.id.init_view;
        this.views.setViewVisibility(initView, visibilityFor(initView, views));
        // No caller in this class passes this id, so this section is always set to GONE.
        int permissionDeniedView = R.id.permission_denied_view;
        this.views.setViewVisibility(permissionDeniedView, visibilityFor(permissionDeniedView, views));
        int mainView = R.id.widget_main;
        this.views.setViewVisibility(mainView, visibilityFor(mainView, views));
        int notificationView = R.id.widget_notification;
        this.views.setViewVisibility(notificationView, visibilityFor(notificationView, views));
        int loadingAnimation = R.id.loading_animation;
        this.views.setViewVisibility(loadingAnimation, visibilityFor(loadingAnimation, views));
    }

    /**
     * An operator of exactly "Virgin" gets button_virgin; any other value, null included, gets
     * button_bell, because equals is called on the literal.
     */
    private void setBackgroundForBrand(int viewId){
        if("Virgin".equals(resourceHelper.getOperator(context))){
            views.setInt(viewId,
                    "setBackgroundResource",
                    R.drawable.button_virgin
            );
        } else {
            views.setInt(viewId,
                    "setBackgroundResource",
                    R.drawable.button_bell
            );
        }
    }

    private void makeInitViewVisible() {
        Logger.logDebug("WidgetView.makeInitViewVisible() called");
        setSectionVisibility(R.id.init_view);
    }

    private void makeMainViewVisible() {
        Logger.logDebug("WidgetView.makeMainViewVisible() called");
        setSectionVisibility(R.id.widget_main);
    }

    private void bindRemoteAdapter() {
        views.setRemoteAdapter(R.id.content_flipper, serviceIntent);
    }

    private void registerNavButtons() {
        registerPendingIntent("ca.evtara.NAV_PREV", R.id.button_nav_left);
        registerPendingIntent("ca.evtara.NAV_NEXT", R.id.button_nav_right);
    }

    /**
     * Items in content_flipper fill in this template; the template alone sets the IMAGE_CLICKED
     * action and the provider as receiver.
     */
    private void setItemClickTemplate() {
        Intent changeEvent = intentFactory.createActionIntent("ca.evtara.IMAGE_CLICKED");
        changeEvent.setClass(context, TunesAppsWidgetProvider.class);
        PendingIntent clickEvent = intentFactory.getBroadcastIntent(context, 0, changeEvent, 0);
        views.setPendingIntentTemplate(R.id.content_flipper, clickEvent);
    }

    /**
     * After the two updates, notifyAppWidgetViewDataChanged tells every placed instance that the
     * collection behind content_flipper has changed.
     */
    private void refreshAppWidget() {
        appWidgetManager.updateAppWidget(widgetName, null);
        appWidgetManager.updateAppWidget(widgetName, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(widgetName), R.id.content_flipper);
    }

    private void makeLoadingViewVisible() {
        Logger.logDebug("WidgetView.makeLoadingViewVisible() called");
        setSectionVisibility(R.id.loading_animation);
    }

    private void makeNetworkErrorViewVisible() {
        Logger.logDebug("WidgetView.makeNetworkErrorViewVisible() called");
        setSectionVisibility(R.id.widget_notification);
        views.setTextViewText(R.id.message, context.getResources().getString(R.string.network_error));
    }

    /**
     * A new RemoteViews for widget_main in this app's package, with none of the earlier section or
     * click setup.
     */
    private void createRemoteViews() {
        String packageName = context.getPackageName();
        int appResource = R.layout.widget_main;
        views = intentFactory.createRemoteViews(packageName, appResource);
    }
	/**
	 * Bundle.getInt yields 0 when the key is absent. On the first call the value is read from
	 * WidgetSettings and cached. Later calls find the cached non-zero value and write it back
	 * through setViewResolution.
	 */
	private void loadWidgetResource() {
		if (widgetPrefs == null) {
			widgetPrefs = intentFactory.createBundle();
		}
		int widgetResource = widgetPrefs.getInt("widgetResource");
		if (widgetResource != 0) {
			resourceHelper.setViewResolution(context, widgetResource);
		}
		else {
			widgetResource = resourceHelper.getViewResolution(context);
			widgetPrefs.putInt("widgetResource", widgetResource);
		}
	}


//public methdos
    public ComponentName getComponentName(){
        return widgetName;
    }

    // ----- Section Calls ----
	public void setFeedIndex(int index) {
		feedIndex = index;
	}
    /**
     * Tapping the init section broadcasts REQUEST_PERMISSIONS_ACKNOWLEDGEMENT, which
     * WidgetController turns into opening the acknowledgement activity.
     */
    public void showInitialView(){
        Logger.logDebug("WidgetView.showInitialView() called");
        makeInitViewVisible();
        registerPendingIntent("ca.evtara.REQUEST_PERMISSIONS_ACKNOWLEDGEMENT", R.id.init_view);
        appWidgetManager.updateAppWidget(widgetName, views);
    }

    /**
     * The steps before refreshAppWidget only record actions on views; nothing reaches the host
     * until that last call.
     */
    public void showContentView() {
        Logger.logDebug("WidgetView.showContentView() called");
        makeMainViewVisible();
        bindRemoteAdapter();
        registerNavButtons();
        setItemClickTemplate();
        refreshAppWidget();
    }

    public void showLoadingView(){
        Logger.logDebug("WidgetView.showLoadingView() called");
        makeLoadingViewVisible();
        appWidgetManager.updateAppWidget(widgetName, views);
	}

    /**
     * Changes only the local views without pushing them, so the loading section stays visible on
     * screen until a later update.
     */
    public void hideLoadingIndicator() {
        int loadingAnimation = R.id.loading_animation;
        views.setViewVisibility(loadingAnimation, View.GONE);
    }

    /**
     * Tapping the brand-styled refresh button broadcasts FORCE_WIDGET_UPDATE, which
     * WidgetController handles with forceWidgetUpdate.
     */
    public void showNetworkErrorView(){
        Logger.logDebug("WidgetView.showNetworkErrorView() called");
        int button = R.id.button_refresh;
        setBackgroundForBrand(button);
        makeNetworkErrorViewVisible();
        registerPendingIntent("ca.evtara.FORCE_WIDGET_UPDATE", R.id.button_refresh);
        appWidgetManager.updateAppWidget(widgetName, views);
    }

    /**
     * The returned views carry none of the visibility or click setup from earlier show calls, and
     * they also become this object's views.
     */
    public RemoteViews rebuildViews() {
        createRemoteViews();
	    loadWidgetResource();
        return views;
    }

    /**
     * Loads the widget resource on first access so the returned bundle always exists.
     */
    public Bundle getWidgetPrefs(){
		if(widgetPrefs == null) {
			loadWidgetResource();
		}
        return widgetPrefs;
    }

    public int getFeedIndex() {
        return feedIndex;
    }
}
