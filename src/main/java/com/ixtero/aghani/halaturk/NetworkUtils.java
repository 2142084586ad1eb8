/*
 * Checks the device's network interfaces directly, so it needs no Context or Android connectivity
 * service.
 */
package com.ixtero.aghani.halaturk;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network availability without a Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when some network interface is up. Loopback counts, as a server on this device is
     * reachable through it.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces; that case falls
            // through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing the interfaces is printed and counted as no network.
            e.printStackTrace();
        }
        return false;
    }
}
