/*
 * Reports a member registration result: success, failure with a message, or already registered.
 */
package com.dallario.wifi;

public interface IMemberRegisterCallback {
    void onSuccess();

    void onFail(String message);

    void onRegisterAlready();
}
