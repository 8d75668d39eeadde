package ca.evtara.wt.android.tunesappswidget.download;

/**
 * Values of download operations outcome.
 */
public enum DownloadResult {
    SUCCESS,
    /**
     * Granted at most once; a failure after RETRY becomes FAIL.
     */
    RETRY,
    FAIL,
    INVALID
}
