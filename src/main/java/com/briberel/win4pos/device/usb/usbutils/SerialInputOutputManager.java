/*
 * start sets RUNNING and spawns a thread that runs run. The thread loops on 200 ms reads and
 * passes each non-empty result to the listener until stop sets STOPPING. The loop then exits after
 * the read in progress, and run's finally resets the state to STOPPED, so start may be called
 * again.
 */
package com.briberel.win4pos.device.usb.usbutils;

import com.briberel.win4pos.device.usb.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a USB serial port on its own thread and hands each piece read to the listener, together
 * with the device's vendor id (the connectors pick their framing by it).
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT = 200;

    public enum State { STOPPED, RUNNING, STOPPING }

    public interface Listener {
        void onNewData(int vendorId, byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mSerialPort;
    private final Listener mListener;
    /**
     * Volatile, so the reader thread sees a change made by stop without taking the lock.
     */
    private volatile State mState = State.STOPPED;

    public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener) {
        mSerialPort = serialPort;
        mListener = listener;
    }

    public State getState() {
        return mState;
    }

    public synchronized void start() {
        if (mState != State.STOPPED) throw new IllegalStateException("already started");
        mState = State.RUNNING;
        new Thread(this, getClass().getSimpleName()).start();
    }

    public synchronized void stop() {
        if (mState == State.RUNNING) mState = State.STOPPING;
    }

    @Override
    public void run() {
        try {
            int vendorId = mSerialPort.getDevice().getVendorId();
            // Sized to one packet of the read endpoint, so a read never returns more than this.
            byte[] buffer = new byte[mSerialPort.getReadEndpoint().getMaxPacketSize()];
            while (mState == State.RUNNING) {
                int len = mSerialPort.read(buffer, READ_TIMEOUT);
                // A copy is handed over because the buffer is reused on the next pass; reads that
                // time out return 0 and are skipped.
                if (len > 0) mListener.onNewData(vendorId, Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            // Errors raised after stop was called are not reported.
            if (mState == State.RUNNING) mListener.onRunError(e);
        } finally {
            mState = State.STOPPED;
        }
    }
}
