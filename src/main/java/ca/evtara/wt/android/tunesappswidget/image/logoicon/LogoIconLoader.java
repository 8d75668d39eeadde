package ca.evtara.wt.android.tunesappswidget.image.logoicon;

import ca.evtara.wt.android.tunesappswidget.image.AppConfig;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class LogoIconLoader {

    private final AppConfig request;
    private final DeviceInfo appHelper;

    public LogoIconLoader(AppConfig request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    /**
     * Builds a loader with the shared DeviceInfo instance.
     */
    public static LogoIconLoader create(AppConfig request){
        return new LogoIconLoader(request, DeviceInfo.getInstance());
    }
}
