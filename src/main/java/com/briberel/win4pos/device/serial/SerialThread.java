/*
 * Reads an InputStream on its own thread in 64-byte chunks and passes each read to a Listener
 * until stop, end of stream or an exception ends the loop. start sets Running and launches a
 * thread that enters run, and run's finally resets both flags so start can succeed again.
 */
package com.briberel.win4pos.device.serial;

import java.io.InputStream;

public class SerialThread implements Runnable {
    private InputStream mInputStream;
    private int mThreadPriority = -2;
    public boolean Running;
    private String TAG = "SerialThread";

    public static enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }

    private State mState = State.STOPPED;

    public synchronized State getState() {
        return mState;
    }

    public SerialThread(InputStream inputStream) {
        this.mInputStream = inputStream;
    }

    public interface Listener {

        public void newData(int len, byte[] bytes);

        public void onRunError(Exception e);
    }

    public void run() {
        int len;
        synchronized (this) {
            // The state check runs under the lock, so the same object can never enter the read
            // loop twice at once.
            if (getState() != State.STOPPED) throw new IllegalStateException("Already running");
            mState = State.RUNNING;
        }
        try {
            while (Running) {
                if (getState() != State.RUNNING) {
                    break;
                }
                // A new buffer on each pass keeps an array the listener still holds from being
                // overwritten by the next read.
                byte[] buffer = new byte[64];
                len = mInputStream.read(buffer);
                // Copying to a local means a stop that nulls mListener between the check and the
                // call cannot cause a NullPointerException.
                Listener listener = mListener;
                if (listener != null) {
                    // Only the first len bytes are valid, and at end of stream the listener also
                    // gets len -1 before the loop exits.
                    listener.newData(len, buffer);
                }
                if (len < 0) {
                    break;
                }
            }


        } catch (Exception e) {
            Listener listener = getListener();
            if (listener != null)
                listener.onRunError(e);
        } finally {
            synchronized (this) {
                Running = false;
                mState = State.STOPPED;
            }
        }
    }

    public void start() {
        if (mState != State.STOPPED)
            throw new IllegalStateException("already started");
        Running = true;
        new Thread(this, this.getClass().getSimpleName()).start();
    }

    public void stop() {
        // Does not wait; the loop only sees these flags after the current blocking read returns.
        mState = State.STOPPING;
        Running = false;
        mListener = null;
    }

    public Listener getListener() {
        return mListener;
    }

    public boolean isRunning() {
        return Running;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private Listener mListener;
}
