/*
 * Tests whether a host answers, either with the platform's reachability probe or by opening a TCP
 * connection to one port. Every failure, including an unknown host name, comes back as false
 * rather than being thrown.
 */
package com.dallario.wifi;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 检测主机是否可达
 */
public class PingUtil {
    private static final int DEFAULT_TIMEOUT = 3000;

    public static boolean isReachable(String host) {
        return isReachable(host, DEFAULT_TIMEOUT);
    }

    public static boolean isReachable(String host, int timeout) {
        try {
            return InetAddress.getByName(host).isReachable(timeout);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 以TCP连接检测主机的端口
     */
    public static boolean isReachable(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            // The socket is closed as soon as this returns, because only the completed handshake
            // matters.
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
