// Stand-in for Google Play services' OnCompleteListener: the real one needs Play services on a device.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
