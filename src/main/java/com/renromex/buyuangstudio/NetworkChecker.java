package com.renromex.buyuangstudio;

import java.io.File;
import java.net.NetworkInterface;

/**
 * Tells whether this device is on a wireless LAN (Wi-Fi), taken as a free connection on which
 * queued downloads may start by themselves. No Context is needed; the answer comes from the
 * network interfaces. Cellular and wired links are not Wi-Fi.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * isOnWifi is true when a connected interface (see WifiChecker) is a wireless one: Linux names
     * those "wl..." (wlan0 on Android, wlp2s0 on a PC), and the kernel marks them with
     * /sys/class/net/NAME/wireless.
     */
    public static boolean isOnWifi() {
        for (NetworkInterface networkInterface : WifiChecker.connectedInterfaces()) {
            String name = networkInterface.getName();
            if (name.startsWith("wl") || new File("/sys/class/net/" + name + "/wireless").exists()) {
                return true;
            }
        }
        return false;
    }
}
