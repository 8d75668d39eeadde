package ca.evtara.wt.android.tunesappswidget.image.panelimage;

import ca.evtara.wt.android.tunesappswidget.image.AppConfig;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class PanelImageLoader {
    private final AppConfig request;
    private final DeviceInfo appHelper;

    public PanelImageLoader(AppConfig request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    /**
     * Builds a loader with the shared DeviceInfo instance.
     */
    public static PanelImageLoader create(AppConfig request){
        return new PanelImageLoader(request, DeviceInfo.getInstance());
    }

}
