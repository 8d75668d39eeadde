/*
 * Opens an ads page in a browser-style view intent as soon as the activity is created, then
 * finishes the activity, so it never shows a screen of its own.
 */
package ca.evtara.wt.android.tunesappswidget.activites;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class MainActivity extends Activity {
    private final DeviceInfo appHelper;

    public MainActivity(){
        this.appHelper = DeviceInfo.getInstance();
    }

    /**
     * Package-private constructor that takes the DeviceInfo directly instead of the shared
     * instance, so the intent calls can be routed elsewhere.
     */
    MainActivity(DeviceInfo appHelper) {
        this.appHelper = appHelper;
    }

    private void openAdsPage(){
        Intent adsIntent = appHelper.createUriIntent(Intent.ACTION_VIEW,
                Uri.parse("http://ads.widget-host.example/getnew.jsp?request=PDAdownload"));
        adsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appHelper.startActivityIntent(MainActivity.this, adsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openAdsPage();
        // Runs right after the start request, so the activity closes while the ads page opens in
        // its own task.
        appHelper.finishActivity(this);
    }
}
