/*
 * Holds a download factory and a DeviceInfo for banner images; create fills in the shared
 * DeviceInfo instance.
 */
package ca.evtara.wt.android.tunesappswidget.image.bannerimage;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

public class BannerImageLoader {
    private final DownloadFactory request;
    private final DeviceInfo appHelper;

    /**
     * Takes both collaborators explicitly and only stores them.
     */
    public BannerImageLoader(DownloadFactory request, DeviceInfo appHelper){
        this.request = request;
        this.appHelper = appHelper;
    }

    public static BannerImageLoader create(DownloadFactory request){
        return new BannerImageLoader(request, DeviceInfo.getInstance());
    }
}
