package ca.evtara.wt.android.tunesappswidget.image.bannerimage;

import ca.evtara.wt.android.tunesappswidget.image.AppConfig;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class BannerImageLoader {
    private final AppConfig request;
    private final DeviceInfo appHelper;

    public BannerImageLoader(AppConfig request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    /**
     * Builds a loader with the shared DeviceInfo instance.
     */
    public static BannerImageLoader create(AppConfig request){
        return new BannerImageLoader(request, DeviceInfo.getInstance());
    }
}
