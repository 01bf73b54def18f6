/*
 * Reports a package order result: success, failure with a message, or already ordered.
 */
package com.dallario.wifi;

public interface IMemberOrderPackageCallback {
    void onSuccess();

    void onFail(String message);

    void orderedAlready();
}
