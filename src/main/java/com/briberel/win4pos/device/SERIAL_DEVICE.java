/*
 * Drives one serial port: it scans the available ports, opens one at a baud rate, runs a
 * background reader that hands received bytes to a listener, writes packets, and closes the port.
 * startPortScan fills two index-aligned lists, findSerialPort turns a name into a File, and a
 * connect method opens the port and starts a SerialInputOutput thread that calls step() in a loop.
 * step reads into a shared 64-byte buffer and passes a trimmed copy, tagged with vendorId, to
 * mDeviceListener. mState, Running, mInputStream and mSerialPort are shared between caller threads
 * and the reader thread. Before the port is closed, stopSerialThread sends a shutdown packet
 * chosen by mDeviceForm, and it stops the reader once that write succeeds.
 */
package com.briberel.win4pos.device;

import android.content.Context;
import android.os.Process;

import android_serialport_api.SerialPort;

import com.briberel.win4pos.device.serial.SerialDriver;
import com.briberel.win4pos.device.usb.usbutils.SerialInputOutputManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import app.payment.core.StringUtils;

public class SERIAL_DEVICE {

    /** 모니터 스레드의 상태 변화를 추적하기 위한 플래그. */
    public enum State { STOPPED, RUNNING, STOPPING }

    /**
     * Selects which packet stopSerialThread sends before it stops the reader: card readers get one
     * packet, sign and multi pads share another, and terminals get a third.
     */
    public enum DeviceForm {
        CARD_READER,
        SIGN_PAD,
        MULTI_PAD,
        TERMINAL
    }
    String TAG = SERIAL_DEVICE.class.getSimpleName();
    private Context       mAppContext;
    private Context       mContext;
    private SerialDriver driver;
    private SerialInputOutputManager.Listener mDeviceListener;
    private SerialDeviceListener mSerialDeviceListener;
    /**
     * portNameList and serialPorts come from the same SerialDriver scan and are read by index
     * together, so entry i of one names entry i of the other.
     */
    private ArrayList<String> portNameList = new ArrayList<>();
    private File mPort;
    private File serialPort;
    private String mPortName;

    private SerialPort mSerialPort;

    /**
     * True means no reader has been started for the current connection; the connect methods set it
     * to false as they start one, and disconnect and the baud-rate retry set it back.
     */
    private boolean withIoManager = true;
    /**
     * Sent as the first argument of every onNewData call; it stays 0 unless a caller assigns it.
     */
    public int vendorId = 0;
    /** 모니터 스레드의 상태를 저장하는 내부 변수. */
    private State mState = State.STOPPED;

    /**
     * Set by start() before the thread launches and cleared by stop(), by end of stream or in
     * run's finally block; the read loop checks it on every pass.
     */
    private boolean Running;


    private SerialInputOutput mSerialInputOutput;
    private InputStream mInputStream;

    private DeviceForm mDeviceForm = DeviceForm.CARD_READER;


    private ArrayList<File> serialPorts      = new ArrayList<>();

    public SERIAL_DEVICE(Context applicationContext, Context context, SerialInputOutputManager.Listener listener){
        this.mContext = context;
        this.mAppContext = applicationContext;
        this.mDeviceListener = listener;
    }

    /**
     * Copies the name whose index matches mPort; if several entries match, the last one wins, and
     * with no match mPortName keeps its previous value.
     */
    private void findPortName(){
        for(int i=0; i<serialPorts.size(); i++){
            if((serialPorts.get(i)).equals(mPort)){
                mPortName = portNameList.get(i);
            }
        }
    }

    public File findSerialPort(Object v ){
        String temp = Objects.toString(v);
        serialPort = null;
        for (int i=0; i<serialPorts.size() ; i++){

            // String.equals only matches when v is a String with the same text as the file's last
            // path component, so "ttyS1" matches a scanned /dev/ttyS1, while a non-String argument
            // always reaches the fallback below.
            if((serialPorts.get(i)).getName().equals(v)) {
                serialPort = serialPorts.get(i);
            }
        }
        // The /dev/ fallback is used only when this call finds no port in the scanned list.
        if(serialPort == null){
            serialPort = new File("/dev/" + v);

        }
        return serialPort;
    }


    /**
     * Return the current listener (may be null)
     */
    public synchronized  SerialInputOutputManager.Listener getListener() {
        return mDeviceListener;
    }

    // 백그라운드에서 장치를 읽는 스레드.
    public class SerialInputOutput implements Runnable {
        private int mThreadPriority = Process.THREAD_PRIORITY_FOREGROUND;

        /**
         * mState belongs to the outer object, so every SerialInputOutput instance shares it, and a
         * new reader cannot start until the previous one has reached STOPPED.
         */
        public synchronized State getState() {
            return mState;
        }

        @Override
        public void run() {

            // The check and the switch to RUNNING happen under this instance's lock, so a second
            // run() on the same object sees RUNNING and throws.
            synchronized (this) {
                if (getState() != State.STOPPED) {
                    throw new IllegalStateException("Already running");
                }
                mState = State.RUNNING;
            }
            String name = mPort.toString();
            try {
                Process.setThreadPriority(mThreadPriority);
                // The loop ends when Running is cleared by stop() or at end of stream, when the
                // thread is interrupted, or when the state is no longer RUNNING.
                while (Running && !Thread.interrupted()) {
                    String mLabel = mPort.toString();
                    if (getState() != State.RUNNING) {
                        break;
                    }
                    // step is synchronized on the outer object, so reads are serialized with
                    // getListener and setListener.
                    SERIAL_DEVICE.this.step();
                }
            } catch (IOException e) {
                String mLabel = mPort.toString();
                e.printStackTrace();
                if(mSerialDeviceListener != null){
                    mSerialDeviceListener.onRunError(e);
                }
            } finally {
                // Runs on every exit path, including runtime exceptions, so afterwards start() can
                // launch a fresh reader.
                synchronized (this) {
                    Running = false;
                    mState = State.STOPPED;
                    String mLabel = mPort.toString();
                }
            }
        }

        /**
         * Clearing Running makes the loop exit at its next check; the shared stream is closed and
         * set to null, so step has nothing to read until a connect method fetches a new stream.
         */
        synchronized public void stop() {
            String mLabel = mPort.toString();

            mState = State.STOPPING;
            Running = false;

            // force a softer close:  call skip() before close()
            try {
                if (mInputStream != null) {
                    mInputStream.skip(0L);
                    mInputStream.close();
                    mInputStream = null;
                }
                if (mSerialPort != null) {
                    mSerialPort.clearFileStream();
                }
            } catch (IOException e) {
                //ignore exceptions here
            }
        }
        /**
         * Running must be true before the thread starts, or run's loop condition would fail on its
         * first pass and the reader would exit at once.
         */
        public void start() {
            if (mState != State.STOPPED) {
                throw new IllegalStateException("already started");
            }
            Running = true;
            new Thread(this, getClass().getSimpleName()).start();
        }
    }


    // 입력 스레드가 장치에서 읽은 데이터를 담는 버퍼와 그 잠금 객체.
    private final Object mReadBufferLock = new Object();
    /**
     * Caps each read at 64 bytes; larger messages arrive as several onNewData calls.
     */
    private ByteBuffer mReadBuffer = ByteBuffer.allocate(64);



    /**
     * An already open SerialPort is reused and baoudRate is then ignored; the 200 ms pause only
     * follows a fresh open. A reader starts only while withIoManager is true, so repeated calls do
     * not add threads, and any failure, including start()'s IllegalStateException, goes to
     * mDeviceListener.onRunError.
     */
    public void requestSerialConnect(File port, int baoudRate) throws IOException {

        try{
            mPort = port;
            if(this.mSerialPort == null){
                mSerialPort = new SerialPort(port, baoudRate, 0);
                Thread.sleep(200);
            }



            mInputStream = mSerialPort.getInputStream();
            findPortName();

            if(mSerialPort != null && mInputStream != null){
                String mTag = mPort.toString();
                if(withIoManager){
                    withIoManager = false;
                    if(mSerialDeviceListener == null){

                        // This wrapper only carries reader errors; step sends data straight to
                        // getListener() without passing through newData.
                        mSerialDeviceListener = new SerialDeviceListener() {
                            @Override
                            public void newData(int size, byte[] data) {
                                StringUtils.bytesToString(data);
                                byte[] message = new byte[size];
                                System.arraycopy(data, 0, message, 0, size);
                                mDeviceListener.onNewData(vendorId, message);
                            }

                            @Override
                            public void onRunError(Exception exception) {
                                mDeviceListener.onRunError(exception);
                            }
                        };

                    }
                    mSerialInputOutput = new SerialInputOutput();
                    mSerialInputOutput.start();
                }
            }

        }catch (Exception e){
            if(mDeviceListener != null)
                mDeviceListener.onRunError(e);
        }


    }

    /**
     * Always reopens the port at the given rate: any open port is shut down and closed, then after
     * a one-second wait a new one is opened, so trying 9600 and then 115200 closes the 9600 port
     * first. Failures are not reported to any listener here.
     */
    public void requestSerialConnectForFindBaoudRate(File port, int baoudRate){

        try{
            mPort = port;
            if(  mSerialPort != null){
                withIoManager = true;
                mSerialDeviceListener= null;

                // Runs while the port is still open so the shutdown packet can be written; its own
                // one-second sleep gives the helper thread time to do that before close.
                stopSerialThread();
                mSerialPort.close();
                mSerialPort = null;
                Thread.sleep(1000L);
            }
            mSerialPort = new SerialPort(port, baoudRate, 0);

            mInputStream = mSerialPort.getInputStream();
            findPortName();

            if(mSerialPort != null && mInputStream != null){
                if(withIoManager){
                    withIoManager = false;
                    if(mSerialDeviceListener == null){

                        mSerialDeviceListener = new SerialDeviceListener() {
                            @Override
                            public void newData(int size, byte[] data) {

                                String temp = StringUtils.bytesToString(data);
                                byte[] message = new byte[size];
                                System.arraycopy(data, 0, message, 0, size);
                                mDeviceListener.onNewData(vendorId, message);
                            }

                            @Override
                            public void onRunError(Exception exception) {
                                mDeviceListener.onRunError(exception);
                            }
                        };

                    }
                    mSerialInputOutput = new SerialInputOutput();
                    mSerialInputOutput.start();
                }
            }

        }catch (Exception e){
        }


    }

    /**
     * Stops the reader directly even if the shutdown write failed. Both listeners are cleared, so
     * setListener must be called again before data is delivered, and withIoManager is reset so the
     * next connect starts a reader.
     */
    public void requestDisconnectSerial() {

        stopSerialThread();
        if(mSerialInputOutput != null)
            mSerialInputOutput.stop();
        if( mSerialPort != null ){
            try{
                mSerialPort.clearFileStream();
                mSerialPort.close();
            }catch (Exception e){
            }

        }
        if(mSerialDeviceListener != null)
            mSerialDeviceListener = null;
        if(mDeviceListener != null )
            mDeviceListener = null;

        withIoManager = true;

        mSerialPort = null;
        mSerialInputOutput = null;

    }
    /**
     * Replaces both lists from one driver in a single call, which keeps their indexes aligned.
     */
    public ArrayList<String> startPortScan() throws IOException {
        driver = new SerialDriver();
        serialPorts = driver.getSerialPortList();
        portNameList = driver.getSerialNameList();
        return portNameList;
    }

    /**
     * Return the current Serial Port
     */
    public SerialPort getSerialPort(){
        return mSerialPort;
    }

    public synchronized void setListener(SerialInputOutputManager.Listener listener) {
        mDeviceListener = listener;
    }

    public interface SerialDeviceListener {
        /**
         * Called when new incoming data is available.
         */
        public void newData(int size, byte[] data);

        /**
         * Called when {@link SerialInputOutput#run()} aborts due to an error.
         */
        public void onRunError(Exception e);
    }

    public synchronized void step() throws IOException {
        // Handle incoming data.
        byte[] buffer = null;
        // Only fetching the array is guarded by the lock; the blocking read below runs outside it.
        synchronized (mReadBufferLock) {
            buffer = mReadBuffer.array();
        }
        // The same 64-byte array is reused for every read, so only the first len bytes are copied
        // out before the listener sees them. A length of zero delivers nothing, and the loop just
        // reads again; -1 (end of stream) ends the reader.
        int len = mInputStream.read(buffer);
        if (len < 0) Running = false;
        if (len > 0) {
            SerialInputOutputManager.Listener listener = getListener();
            if (listener != null) {
                final byte[] data = new byte[len];
                System.arraycopy(buffer, 0, data, 0, len);
                listener.onNewData(vendorId, data);
            }
        }

    }

    /**
     * Does nothing when no reader exists. A helper thread writes the shutdown packet and stops the
     * reader only if write reported success; the caller waits a fixed second instead of joining,
     * and any exception is ignored.
     */
    public void stopSerialThread(){
        try {
            new Thread(new Runnable() {
                @Override
                public void run(){

                    if(mSerialInputOutput != null){
                        if(mDeviceForm.equals(DeviceForm.CARD_READER)){
                                String tag = TAG;
                                byte[] data = FiservPacket.checkDongle();
                                write(data);
                        } else if(mDeviceForm.equals(DeviceForm.SIGN_PAD) || mDeviceForm.equals(DeviceForm.MULTI_PAD)){
                                String tag = TAG;
                                byte[] data = MultiPadPacket.makePadInit();
                                write(data);
                        } else if(mDeviceForm.equals(DeviceForm.TERMINAL)){
                                String tag = TAG;
                                byte[] data = TerminalPacket.makeDestroy();;
                                write(data);
                        }
                        // Holds the result of the write just made on this helper thread.
                        if(isWrite){
                            mSerialInputOutput.stop();
                        }
                    }


                }
            }).start();
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }

    /**
     * Result of the last write(); it is false before any write and is reset to false at the start
     * of each call.
     */
    boolean isWrite = false;
    /** 데이터를 장치에 전송한다. */
    public boolean write(byte[] data) {
        String temp = StringUtils.bytesToString(data);
        isWrite=false;
        if(mSerialInputOutput == null && mSerialPort != null){
            mSerialInputOutput = new SerialInputOutput();
            mSerialInputOutput.start();
        }
        if(mSerialPort == null) return false;
        return isWrite = mSerialPort.write(data);
    }



    /**
     * Set this before stopSerialThread or requestDisconnectSerial runs so the right shutdown
     * packet is chosen.
     */
    public void setDeviceForm(DeviceForm deviceForm) {
        mDeviceForm = deviceForm;
    }
}
