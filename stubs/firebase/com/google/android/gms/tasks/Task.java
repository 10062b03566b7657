// Stand-in for Google Play services' Task: the real one needs Play services on a device.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<T> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;

    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        Runnable call = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                waiting.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    /** Completes the task, successfully when result is not null, and hands it to the listeners. */
    public void setResult(T value) {
        synchronized (this) {
            result = value;
            complete = true;
        }
        waiting.forEach(Runnable::run);
    }

    /**
     * Null results count as failed here; a real Task can succeed with null.
     */
    public synchronized boolean isSuccessful() {
        return complete && result != null;
    }

    public synchronized T getResult() {
        return result;
    }
}
