/*
 * Sends each request as a form-encoded POST on a new thread and passes the request and its result
 * to the callback on that same thread. I/O failures are not thrown. A timeout becomes a response
 * with STATUS_TIMEOUT and a null body, and any other I/O error becomes one with STATUS_UNREACHABLE
 * and a null body, so callers check only the status.
 */
package com.dallario.wifi.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 在单独的线程中发送请求，并在该线程中回调
 */
public class NetworkTask {
    /**
     * Both codes lie outside the range of HTTP status codes, so they cannot clash with a server
     * reply.
     */
    public static final int STATUS_TIMEOUT = 1001;
    public static final int STATUS_UNREACHABLE = 0;
    /**
     * In milliseconds, and used for both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    public static void execute(Context context, final HttpRequest request, final INetworkTaskCallback callback) {
        // A new thread is started per request, so requests run in parallel and callbacks must lock
        // any shared state themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.taskFinished(request, send(request));
            }
        }).start();
    }

    private static HttpResponse send(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Codes of 400 and above put the body in the error stream; that stream can be null,
            // which gives a null body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? null : read(in));
        } catch (SocketTimeoutException e) {
            return new HttpResponse(STATUS_TIMEOUT, null);
        } catch (IOException e) {
            // Covers refused connections, unknown hosts and malformed URLs alike.
            return new HttpResponse(STATUS_UNREACHABLE, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed here, whichever of the two it is.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
