package ca.evtara.wt.android.tunesappswidget.image.logobackground;

import ca.evtara.wt.android.tunesappswidget.image.AppConfig;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class LogoBackgroundLoader {
    private final AppConfig request;
    private final DeviceInfo appHelper;

    public LogoBackgroundLoader(AppConfig request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    /**
     * Builds a loader with the shared DeviceInfo instance.
     */
    public static LogoBackgroundLoader create(AppConfig request){
        return new LogoBackgroundLoader(request, DeviceInfo.getInstance());
    }
}
