/*
 * Plain stand-in for Google Play services' OnSuccessListener (tasks), which can't run here: no
 * Play services on this host. Receives the result of a Task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
