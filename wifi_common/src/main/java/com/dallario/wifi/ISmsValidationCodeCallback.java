/*
 * Reports whether a request for an SMS validation code succeeded, or why it failed.
 */
package com.dallario.wifi;

public interface ISmsValidationCodeCallback {
    void onSuccess();

    void onFail(String message);
}
