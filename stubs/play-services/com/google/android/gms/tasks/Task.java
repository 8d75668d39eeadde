// Stands in for the Google Play services task; Play services can't be had here. A task is always
// already complete: it holds either a result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /**
     * A null exception makes a successful task with the given (possibly null) result. A non-null
     * exception makes a failed task, and the result is ignored.
     */
    public Task(TResult result, Exception exception) {
        this.result = exception == null ? result : null;
        this.exception = exception;
    }

    /**
     * True when the task completed without an exception.
     */
    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result, null for a failed task.
     */
    public TResult getResult() {
        return result;
    }

    /**
     * The exception the task failed with, null for a successful task.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * The task is already complete, so the listener is called at once, on the calling thread.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
