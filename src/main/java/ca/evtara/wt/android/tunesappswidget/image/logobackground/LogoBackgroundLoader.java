/*
 * Holds a download factory and a DeviceInfo for logo background images; create fills in the shared
 * DeviceInfo instance.
 */
package ca.evtara.wt.android.tunesappswidget.image.logobackground;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class LogoBackgroundLoader {
    private final DownloadFactory request;
    private final DeviceInfo appHelper;

    /**
     * Takes both collaborators explicitly and only stores them in final fields.
     */
    public LogoBackgroundLoader(DownloadFactory request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    public static LogoBackgroundLoader create(DownloadFactory request){
        return new LogoBackgroundLoader(request, DeviceInfo.getInstance());
    }
}
