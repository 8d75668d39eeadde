/*
 * Holds a download factory and a DeviceInfo for logo icons; create fills in the shared DeviceInfo
 * instance.
 */
package ca.evtara.wt.android.tunesappswidget.image.logoicon;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class LogoIconLoader {

    private final DownloadFactory request;
    private final DeviceInfo appHelper;

    /**
     * Takes both collaborators explicitly and only stores them.
     */
    public LogoIconLoader(DownloadFactory request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    public static LogoIconLoader create(DownloadFactory request){
        return new LogoIconLoader(request, DeviceInfo.getInstance());
    }
}
