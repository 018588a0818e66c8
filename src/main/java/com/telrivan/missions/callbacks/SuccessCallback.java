/*
 * Signals that an operation completed, with no result or error details.
 */
package com.telrivan.missions.callbacks;

public interface SuccessCallback {
    void onSuccess();
}
