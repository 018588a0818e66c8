/*
 * Plain stand-in for Google Play services' Tasks, which can't run here: no Play services on this
 * host. Makes the completed Tasks the other stand-ins return.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
