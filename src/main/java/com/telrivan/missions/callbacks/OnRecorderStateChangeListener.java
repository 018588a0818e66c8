/*
 * Reports a recorder state change to a listener as an int code.
 */
package com.telrivan.missions.callbacks;

public interface OnRecorderStateChangeListener {
    void onStateChanged(int state);
}
