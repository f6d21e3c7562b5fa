/*
 * Scans the machine's network interfaces and reports whether any is up, without needing an Android
 * Context.
 */
package com.brirenex.lgunedannauralkp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when one of the machine's network interfaces is up. Loopback counts, since the audio
     * host may be on this machine.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, and that
            // case counts as unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A lookup failure is printed and reported as no network instead of being thrown.
            e.printStackTrace();
        }
        return false;
    }
}
