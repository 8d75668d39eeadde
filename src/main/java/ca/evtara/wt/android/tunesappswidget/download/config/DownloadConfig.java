/*
 * Pairs a download factory with a device-info service holder; create supplies the shared
 * DeviceInfo instance. Both fields are final and set once at construction.
 */
package ca.evtara.wt.android.tunesappswidget.download.config;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

/**
 * Holds the download factory and the platform services.
 */
public class DownloadConfig {

    private final DownloadFactory factory;

    private final DeviceInfo services;

    public DownloadConfig(DownloadFactory factory, DeviceInfo services) {
        this.factory = factory;
        this.services = services;
    }

    public static DownloadConfig create(DownloadFactory factory) {
        return new DownloadConfig(factory, DeviceInfo.getInstance());
    }
}
