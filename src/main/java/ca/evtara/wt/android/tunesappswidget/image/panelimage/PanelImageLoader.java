/*
 * Holds a download factory and a DeviceInfo for panel images; create fills in the shared
 * DeviceInfo instance.
 */
package ca.evtara.wt.android.tunesappswidget.image.panelimage;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class PanelImageLoader {
    private final DownloadFactory request;
    private final DeviceInfo appHelper;

    /**
     * Takes both collaborators explicitly and only stores them.
     */
    public PanelImageLoader(DownloadFactory request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    public static PanelImageLoader create(DownloadFactory request){
        return new PanelImageLoader(request, DeviceInfo.getInstance());
    }

}
