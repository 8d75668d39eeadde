// Stands in for the Google Play services task completion listener; Play services can't be had
// here, so this plain version lets the project's code run.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
