package com.renromex.buyuangstudio;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether this device is on a wireless LAN (Wi-Fi), taken as a free connection on which
 * queued downloads may start by themselves. No Context is needed; the answer comes from the
 * network interfaces. Cellular and wired links are not Wi-Fi.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * isOnWifi is true when an interface that is up, not the loopback and has an address is a
     * wireless one: Linux names those "wl..." (wlan0 on Android, wlp2s0 on a PC), and the kernel
     * marks them with /sys/class/net/NAME/wireless.
     */
    public static boolean isOnWifi() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    String name = networkInterface.getName();
                    if (name.startsWith("wl")
                            || new File("/sys/class/net/" + name + "/wireless").exists()) {
                        return true;
                    }
                }
            }
        } catch (SocketException | SecurityException e) {
            // The interfaces cannot be read: not known to be on Wi-Fi.
        }
        return false;
    }
}
