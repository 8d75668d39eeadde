/*
 * Sends the user to this app's system settings page to grant permissions by hand. onCreate picks
 * one of three layouts and explanation strings, based on which of the phone-state and location
 * permissions are missing, then sets up the same justification and privacy-policy swap as the
 * onboarding screen. The acknowledge button opens the app details settings for a result. On
 * return, onActivityResult clears reminder times and removes the reminder item if the required
 * permissions are now held; otherwise it schedules another reminder. Either way, it then finishes.
 */
package ca.evtara.wt.android.tunesappswidget.activites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.PermissionHelper;
import ca.evtara.wt.android.tunesappswidget.scheduler.SchedulerFactory;
import ca.evtara.wt.android.tunesappswidget.util.LinkTextHelper;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

public class PermissionsStepActivity extends Activity {
    private View privacyPolicyView;
    private View justificationView;
    private ImageButton dismissButton;

    /**
     * False until the settings page is first launched; later launches add FLAG_ACTIVITY_NEW_TASK,
     * and onActivityResult sets it back to false.
     */
    private boolean settingsLaunched = false;
    private final SchedulerFactory schedulerFactory;
    private final DeviceInfo appHelper;

    public PermissionsStepActivity(){
        this.schedulerFactory = SchedulerFactory.getInstance();
        this.appHelper = DeviceInfo.getInstance();
    }

    private void showPrivacyPolicy(){
        justificationView.setVisibility(View.INVISIBLE);
        privacyPolicyView.setVisibility(View.VISIBLE);
    }

    private void showPrivacyUnavailable(Context context){
        Toast.makeText(context,"Privacy Policy is currently unavailable.", Toast.LENGTH_SHORT).show();
    }

    /**
     * permissionText is the explanation string that onCreate chose for the layout in use.
     */
    private void setUpPrivacyPolicy(String permissionText) {

        dismissButton = findViewById(R.id.button_dismiss_privacy_policy);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustification();
            }
        });

        final WebView webView = findViewById(R.id.webView);

        final ProgressBar spinner = findViewById(R.id.spinner);

        // Depends on justificationView and privacyPolicyView, which onCreate assigns just before
        // calling this method.
        showJustification();
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                showPrivacyUnavailable(view.getContext());
                spinner.setVisibility(View.GONE);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
                if (request.isForMainFrame()) {
                    showPrivacyUnavailable(view.getContext());
                    spinner.setVisibility(View.GONE);
                }
            }
        };

        LinkTextHelper.UrlClickListener urlClickListener = new LinkTextHelper.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                // Spinner first, then the panel swap, then the load; the client set below hides
                // the spinner when the page finishes or fails.
                spinner.setVisibility(View.VISIBLE);
                showPrivacyPolicy();
                webView.loadUrl(url);
            }
        };

        // The client is set before the explanation text is rendered, so any load started by a link
        // click already reports through these callbacks.
        webView.setWebViewClient(webViewClient);

        final TextView justifyPermissions = findViewById(R.id.permission_explanation);
        new LinkTextHelper(urlClickListener).setHtmlText(justifyPermissions, permissionText);
    }

    private void showJustification(){
        justificationView.setVisibility(View.VISIBLE);
        privacyPolicyView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared here so that the next acknowledge click starts again without
        // FLAG_ACTIVITY_NEW_TASK.
        settingsLaunched = false;

        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(this);
        // Request and result codes are not checked; the state of the required permissions alone
        // picks the branch.
        if (scheduler.hasRequiredPermissions()) {
            scheduler.clearReminderTimes();
            scheduler.removeReminderItem(new LocationHelper(this));
        }
        else {
            scheduler.schedulePermissionReminder();
        }

        // The activity finishes after the settings round trip whichever branch ran.
        finish();
    }

    @Override
    public void onBackPressed() {
        // If the policy panel is showing, Back returns to the justification; otherwise it does the
        // normal back action and leaves the activity.
        if (privacyPolicyView.getVisibility() == View.VISIBLE) {
            dismissButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("Created PermissionsStepActivity");

        String permissionText;
        PermissionHelper permissionHelper = new PermissionHelper(this);
        boolean hasLocationPermission = permissionHelper.hasLocationPermissions(this);
        boolean hasPhoneStatePermission = permissionHelper.hasPhoneStatePermission(this);
        // Phone missing with location held gives the phone layout; location missing with phone
        // held gives the location layout; both missing, or both held, falls through to the
        // combined layout.
        if (!hasPhoneStatePermission && hasLocationPermission) {
            setContentView(R.layout.activity_permission_settings_steps_phone_layout);
            permissionText = getResources().getString(R.string.permission_explanation_phone);
        } else if (!hasLocationPermission && hasPhoneStatePermission) {
            setContentView(R.layout.activity_permission_settings_steps_location_layout);
            permissionText = getResources().getString(R.string.permission_explanation_location);
        } else {
            setContentView(R.layout.activity_permission_settings_steps_phone_location_layout);
            permissionText = getResources().getString(R.string.permission_explanation_phone_location);
        }

        // Assigned after setContentView, because all three layouts must provide these ids.
        privacyPolicyView = findViewById(R.id.layout_privacy_policy);
        justificationView = findViewById(R.id.layout_permission_justification);
        setUpPrivacyPolicy(permissionText);

        findViewById(R.id.acknowledge_steps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("I understand clicked, acknowledged step, redirect to application settings");
                Intent intent = appHelper.createEmptyIntent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // First click: only NO_HISTORY is set. Later clicks: setFlags replaces any flags
                // with NEW_TASK, then NO_HISTORY is added to it.
                if (settingsLaunched) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                settingsLaunched = true;
                // A package-scheme URI with this app's own package name points the settings screen
                // at this app's details page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Request code 0, which onActivityResult does not inspect.
                startActivityForResult(intent, 0);
            }
        });
    }
}
