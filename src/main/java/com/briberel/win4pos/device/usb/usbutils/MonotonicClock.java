/*
 * Converts System.nanoTime to whole milliseconds, suited to measuring elapsed intervals rather
 * than wall-clock time.
 */
package com.briberel.win4pos.device.usb.usbutils;

public final class MonotonicClock {

    private static final long NS_PER_MS = 1000000;

    private MonotonicClock() {
    }

    public static long millis() {
        return System.nanoTime() / NS_PER_MS;
    }
}
