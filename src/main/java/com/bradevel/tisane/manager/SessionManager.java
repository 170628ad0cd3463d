/*
 * Builds the single shared SessionManager lazily. On that first call only, it fills macList with
 * one "name AA:BB:…" entry for each network interface that reports a hardware address.
 */
package com.bradevel.tisane.manager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's hardware (MAC) addresses, which the login screen's authentication list shows.
 */
public class SessionManager {
    private static SessionManager instance;
    public List<String> macList = new ArrayList<>();

    public static SessionManager getInstance() {
        // The interface scan runs only when the instance is first made, so later calls return the
        // same list unchanged.
        if (instance == null) {
            instance = new SessionManager();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac == null || mac.length == 0) continue;
                    StringBuilder sb = new StringBuilder();
                    // Each byte becomes two upper-case hex digits, and every byte but the first
                    // gets a colon before it, so bytes 0x0A, 0xFF give "0A:FF".
                    for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    instance.macList.add(ni.getName() + " " + sb);
                }
            } catch (Exception e) {
                // On failure the instance is still returned, with whatever entries were added
                // before the exception.
                e.printStackTrace();
            }
        }
        return instance;
    }
}
