/*
 * Static helper with a private constructor that judges connectivity only from the state of the
 * local interfaces, without contacting any host.
 */
package com.fenrorio.tiengmuadengu;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is up but has no address yet does not count, and neither does
                // loopback, which is always up.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                    && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException exp) {
            // no interface can be read: offline
        }
        return false;
    }
}
