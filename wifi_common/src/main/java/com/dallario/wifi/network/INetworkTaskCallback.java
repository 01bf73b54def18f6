/*
 * Receives a finished request with its response, on the network thread that sent it.
 */
package com.dallario.wifi.network;

public interface INetworkTaskCallback {
    void taskFinished(HttpRequest request, HttpResponse response);
}
