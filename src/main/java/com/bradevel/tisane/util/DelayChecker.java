package com.bradevel.tisane.util;

/**
 * valid() is true at most once in each short window, so a double tap acts once.
 */
public class DelayChecker {
    private long time_next;
    private long delay = 500;

    public boolean valid() {
        if (System.currentTimeMillis() > time_next) {
            time_next = System.currentTimeMillis() + delay;
            return true;
        }
        return false;
    }
}
