/*
 * Runs the permission onboarding screen for the widget. On create, a retry count read from a
 * FeedUpdateScheduler decides the path: below 2, it records another request and shows a
 * justification panel with an acknowledge button; otherwise it jumps straight to the finishing
 * path. The button requests phone-related permissions, and that result triggers a second request
 * for location permissions. The second result schedules a reminder if required permissions are
 * still missing, clears reminders if they are held, broadcasts a forced widget update and
 * finishes. Links in the justification text open a privacy policy in an embedded WebView that
 * takes the justification panel's place.
 */
package ca.evtara.wt.android.tunesappswidget.activites;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.SchedulerFactory;
import ca.evtara.wt.android.tunesappswidget.util.LinkTextHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

public class PermissionsAcknowledgementActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The two request codes tell the permission groups apart; onRequestPermissionsResult treats
     * any code other than REQUEST_PHONE_ID as the location result.
     */
    private static final int REQUEST_PHONE_ID = 100001;
    private static final int REQUEST_LOCATION_ID = 100002;

    // Requested first, once the user acknowledges the justification
    static final String[] phonePermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK
    };

    // Requested after the result for the phone permissions comes back
    static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Both helpers come from shared getInstance calls in the no-argument constructor; a scheduler
     * is created from the factory at each point of use.
     */
    private final SchedulerFactory schedulerFactory;
    private final DeviceInfo appHelper;
    /**
     * These views are assigned only in showAcknowledgement and setUpPrivacyPolicy, so they stay
     * null on the path where onCreate skips the acknowledgement screen.
     */
    private View privacyPolicyView;
    private View justificationView;
    private ImageButton dismissPrivacyPolicyButton;

    public PermissionsAcknowledgementActivity(){
        this.schedulerFactory = SchedulerFactory.getInstance();
        this.appHelper = DeviceInfo.getInstance();
    }

    /**
     * Counts one more permission request before the acknowledgement layout is shown.
     */
    private void showAcknowledgement() {
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(PermissionsAcknowledgementActivity.this);
        scheduler.incrementPermissionRequests();
        // The layout must be set before any findViewById call below, or they would find nothing.
        setContentView(R.layout.activity_permissions_onboarding_acknowledgement_layout);

        findViewById(R.id.acknowledge_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("I understand clicked, acknowledged permissions, requesting permissions");
                // Only the phone group is requested here; the location group follows from
                // onRequestPermissionsResult.
                requestPermissionGroup(REQUEST_PHONE_ID);
            }
        });

        // Both panels must be assigned before setUpPrivacyPolicy, because it calls
        // showJustification, which changes their visibility.
        privacyPolicyView = findViewById(R.id.layout_privacy_policy);
        justificationView = findViewById(R.id.layout_permission_justification);

        setUpPrivacyPolicy();
    }

    private void requestPermissionGroup(int group){
        // Any group other than REQUEST_PHONE_ID selects the location array; for example,
        // REQUEST_LOCATION_ID (100002) gives the two location permissions.
        String[] requestedPermissions = group == REQUEST_PHONE_ID ? phonePermissions : locationPermissions;
        // The group code doubles as the request code, so it comes back unchanged in
        // onRequestPermissionsResult.
        appHelper.requestPermissions(this, requestedPermissions, group);
    }

    private void showPrivacyUnavailable(Context context){
        Toast.makeText(context,"Privacy Policy is currently unavailable.", Toast.LENGTH_SHORT).show();
    }

    private void setUpPrivacyPolicy() {
        final WebView webView = findViewById(R.id.webView);
        final ProgressBar spinner = findViewById(R.id.spinner);

        // The screen starts with the justification visible and the policy panel gone.
        showJustification();

        dismissPrivacyPolicyButton = findViewById(R.id.button_dismiss_privacy_policy);
        dismissPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustification();
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner shown on link click is hidden here on a successful load, and by the
                // error callbacks on failure.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                showPrivacyUnavailable(view.getContext());
                spinner.setVisibility(View.GONE);
            }

            // On API 23 and above this overload also fires for failed subresources; only the main
            // page's failure counts.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
                if (request.isForMainFrame()) {
                    showPrivacyUnavailable(view.getContext());
                    spinner.setVisibility(View.GONE);
                }
            }
        };

        // A link click in the justification text shows the spinner, swaps to the policy panel and
        // loads the clicked URL into the WebView.
        LinkTextHelper.UrlClickListener urlClickListener = new LinkTextHelper.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                spinner.setVisibility(View.VISIBLE);
                showPrivacyPolicy();
                webView.loadUrl(url);
            }
        };

        // The client is set before the text is rendered, so any load started by a link click
        // already reports through these callbacks.
        webView.setWebViewClient(webViewClient);

        final TextView justifyPermissions = findViewById(R.id.justify_permissions);
        final String permissionText = getResources().getString(R.string.permission_justification);
        // LinkTextHelper renders the HTML justification string into the TextView and is given
        // urlClickListener for its links.
        new LinkTextHelper(urlClickListener).setHtmlText(justifyPermissions, permissionText);
    }

    private void showPrivacyPolicy(){
        // INVISIBLE keeps the justification's layout space while hidden, whereas showJustification
        // removes the policy panel with GONE.
        justificationView.setVisibility(View.INVISIBLE);
        privacyPolicyView.setVisibility(View.VISIBLE);
    }

    private void showJustification(){
        justificationView.setVisibility(View.VISIBLE);
        privacyPolicyView.setVisibility(View.GONE);
    }

    private void finishGranted(){
        checkLocationPermissions();

        Logger.logInfo("Permissions granted");
        // The reminder is cleared only when the required permissions are held. The widget refresh
        // below is broadcast either way.
        if (schedulerFactory.createScheduler(this).hasRequiredPermissions()) {
            schedulerFactory.createScheduler(this).clearReminderTimes();
        }
        // An explicit intent to TunesAppsWidgetProvider with this custom action, so the widget
        // provider receives the refresh request.
        Intent intent = new Intent(this, TunesAppsWidgetProvider.class);
        intent.setAction("ca.evtara.FORCE_WIDGET_UPDATE");
        sendBroadcast(intent);
        // The activity ends here on both the granted and the denied paths.
        finish();
    }

    private void checkLocationPermissions() {
        if(!appHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !appHelper.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // No action is taken when background location is missing
        }
    }

    private void handleDenied(){
        Logger.logInfo("Permissions denied");
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(this);
        // Schedules the reminder only when required permissions are still missing.
        if (!scheduler.hasRequiredPermissions()) {
            scheduler.schedulePermissionReminder();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the dismiss button and returns to the justification; super is not
        // called, so Back never closes this activity.
        dismissPrivacyPolicyButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("Created PermissionsAcknowledgementActivity");
        // A count of 0 or 1 shows the acknowledgement screen; at 2 or more the user is not asked
        // again, and the same steps as the location result run at once.
        if (schedulerFactory.createScheduler(this).getRetryCount() < 2) {
            showAcknowledgement();
        } else {
            if (!schedulerFactory.createScheduler(this).hasRequiredPermissions()) {
                handleDenied();
            }
            finishGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The phone result's grantResults are not read; the location request follows whatever was
        // granted.
        if (requestCode == REQUEST_PHONE_ID){
            requestPermissionGroup(REQUEST_LOCATION_ID);
        } else {
            // The outcome is judged by hasRequiredPermissions, not by grantResults, so permissions
            // granted earlier also count.
            if (!schedulerFactory.createScheduler(this).hasRequiredPermissions()) {
                handleDenied();
            }
            finishGranted();
        }
    }
}
