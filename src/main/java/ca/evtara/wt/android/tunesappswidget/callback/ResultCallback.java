/*
 * Single-method callback through which a caller receives one string result.
 */
package ca.evtara.wt.android.tunesappswidget.callback;

public interface ResultCallback {
  void onResult(String result);
}
