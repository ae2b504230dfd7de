package com.briberel.win4pos.device;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.LockSupport;

/**
 * Reads what goes through a Robolectric USB connection (the shadow pipes every bulk transfer, the
 * reads' buffers too, into one stream that must be read while the app writes) and tells whether a
 * frame went by. Only the last bytes are kept.
 */
public final class UsbTraffic {
    private final byte[] frame;
    private final byte[] tail;
    private int kept;
    private volatile boolean seen;

    public UsbTraffic(UsbDeviceConnection connection, byte[] frame) {
        this.frame = frame;
        this.tail = new byte[frame.length + 4096];
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        Thread drain = new Thread(() -> {
            byte[] buf = new byte[4096];
            for (int n = 0; n >= 0; ) {
                try {
                    n = sent.read(buf);
                    add(buf, n);
                } catch (IOException e) {
                    // the thread that wrote last has ended ("Write end dead", "Pipe broken"): wait for the next writer
                    n = "Pipe closed".equals(e.getMessage()) ? -1 : 0;
                    LockSupport.parkNanos(20_000_000L);
                }
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Only reads, so that the app's writes (e.g. the reset a close sends) do not block. */
    public static void drain(UsbDeviceConnection connection) {
        new UsbTraffic(connection, new byte[0]);
    }

    private void add(byte[] buf, int n) {
        if (n <= 0 || frame.length == 0) {
            return;
        }
        int keep = Math.min(kept, frame.length - 1);
        System.arraycopy(tail, kept - keep, tail, 0, keep);
        System.arraycopy(buf, 0, tail, keep, n);
        kept = keep + n;
        for (int i = 0; i + frame.length <= kept && !seen; i++) {
            int j = 0;
            while (j < frame.length && tail[i + j] == frame[j]) j++;
            seen = j == frame.length;
        }
    }

    public boolean seen() {
        return seen;
    }
}
