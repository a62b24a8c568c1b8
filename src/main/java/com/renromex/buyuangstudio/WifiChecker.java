package com.renromex.buyuangstudio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Tells whether this device has a network to download over, from its network interfaces: any
 * interface (Wi-Fi, cellular, ethernet) counts. No Context is needed. On Android reading the
 * interfaces needs the INTERNET permission; without it the answer is false.
 */
public final class WifiChecker {

    private WifiChecker() {
    }

    /**
     * isAvailable is true when some interface is up, is not the loopback and has an address.
     * It says the device is on a network, not that a given server can be reached.
     */
    public static boolean isAvailable() {
        return !connectedInterfaces().isEmpty();
    }

    /** The interfaces that are up, not the loopback and have an address; none when unreadable. */
    static List<NetworkInterface> connectedInterfaces() {
        List<NetworkInterface> connected = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : interfaces != null ? Collections.list(interfaces)
                    : Collections.<NetworkInterface>emptyList()) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    connected.add(networkInterface);
                }
            }
        } catch (SocketException | SecurityException e) {
            // The interfaces cannot be read: no network that can be shown to work.
        }
        return connected;
    }
}
