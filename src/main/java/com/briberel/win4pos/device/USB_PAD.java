/*
 * Drives a card reader, a sign pad and a PIN pad over a USB serial link or a serial port: it finds
 * and connects devices, writes framed commands and turns the replies into calls on
 * AppState.deviceListener. startScan lists devices. connectDevice then probes baud rates through
 * findBaudrate, while autoConnectDevice reuses a saved session's rate, and the USB paths start a
 * SerialInputOutputManager that feeds every received chunk to onNewData. Each sendCommand method
 * sets COMM_MODE before it writes, and onNewData uses that mode to pick the frame check
 * (checkPacketCRC for reader replies, checkPacketLRC for pad replies) and the parser
 * (readForDongle, readPadDataProcess or readPinDataProcess). Bytes gather in mReceiveBuffer, or
 * first in mReceiveSignBuffer while a signature streams, and the parsers clear the receive buffer
 * once a frame is handled. For the CAT device types the sendCommand overrides write nothing.
 */
package com.briberel.win4pos.device;
import codec.ByteFieldReader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Base64;

import com.briberel.win4pos.R;
import com.briberel.win4pos.device.DeviceFiserv.DEV_STATE;
import com.briberel.win4pos.device.DeviceFiserv.DEV_TYPE;
import com.briberel.win4pos.device.usb.UsbSerialDriver;
import com.briberel.win4pos.device.usb.UsbSerialPort;
import com.briberel.win4pos.device.usb.UsbSerialProber;
import com.briberel.win4pos.device.usb.usbutils.SerialInputOutputManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import calc.OffsetCalc;

import app.payment2.DeviceSession;

import util.AppState;
import app.payment.core.AppLog;
import app.matrix.ByteSlicer;
import app.payment.core.StringUtils;


/**
 * Implements SerialInputOutputManager.Listener so that the manager thread started by
 * autoConnectDevice or findBaudrate hands every chunk it reads to onNewData. Much of the parsing
 * below, and the listener callbacks it triggers, therefore runs on that thread.
 */
public class USB_PAD extends DeviceConnector implements SerialInputOutputManager.Listener {
    private String TAG = "USB_PAD";
    private UsbDevice mUsbDevice;

    private UsbDeviceConnection mUsbConnection; //USB IO에 사용
    private UsbSerialPort mUsbSerialPort; //사용할 디바이스
    /**
     * Vendor id of the opened USB device. 7602 is 0x1DB2, the second vendor accepted by checkUSB;
     * for it autoConnectDevice skips setParameters and findBaudrate starts no timeout. Only the
     * USB paths assign it, so a serial connection keeps whatever value an earlier USB connection
     * left, 0 at first.
     */
    private int mCurrentVenderId;
    private UsbInterface mUsbInterface;
    private UsbManager mUsbManager;

    /**
     * Static, so only the first constructor in the process builds it and later instances reuse it.
     * permissionCheck passes it to requestPermission, so the grant or refusal comes back as a
     * broadcast.
     */
    private static PendingIntent mPermissionIntent;
    private static IntentFilter mPermissionFilter;
    /**
     * Filled by startScan from the devices that pass checkUSB: mDeviceList takes those that
     * already have permission and mDevicePermissionList takes the rest. clearDeviceList empties
     * and replaces both before each USB scan.
     */
    private ArrayList<UsbDevice> mDeviceList,mDevicePermissionList;
    /**
     * Port names returned by serialDevice.startPortScan; set only for serial types and passed
     * whole to onSerialPortResult.
     */
    private ArrayList<String> mDeviceSerialList;

    /**
     * The four values COMM_MODE can hold. onNewData compares them with equals, so the text, not
     * the field, selects the framing check and the parser for each chunk.
     */
    private String COMM_READER = "COMM_READER";
    private String COMM_SIGNPAD ="COMM_SIGNPAD";
    private String COMM_PINPAD = "COMM_PINPAD";
    private String COMM_REAL_SIGN = "COMM_REAL_SIGN";

    /**
     * Set only by autoConnectDevice; connectDevice, reConnectDevice and onRunError clear it.
     */
    boolean isAutoConnect = false;
    private SerialInputOutputManager usbIoManager;
    /**
     * True while no SerialInputOutputManager has been started for the current link. The USB
     * connect paths start one only while it is true and then set it to false.
     * releaseInterfaceForFindBaudrate stops the manager and sets the flag back, so each reopened
     * port gets a fresh manager rather than a second one beside the old one.
     */
    private boolean withIoManager = true;
    /**
     * Rate applied to the port most recently, taken from the saved session or from the rate
     * findBaudrate is probing. Every DeviceInfoItem built from a reply copies it, so the item
     * reports the rate in use when that reply was parsed.
     */
    private int mFoundBaudRate = 0;
    /**
     * Index into DeviceConnector.standardBaudRates for the current probe. findBaudrate moves it on
     * when a probe fails or times out, and sets it back to 0 once a reply arrives or after the
     * last rate fails.
     */
    private int baudRateIndex = 0;
    /**
     * Timeout of the running baud probe. findBaudrate cancels it before starting a new one, so
     * only one probe is timed at a time.
     */
    private CountDownTimer findBaudTimer = null;

    /**
     * Capacity of mReceiveBuffer. A reply longer than this never completes, because onNewData
     * drops the whole buffer when a chunk would overflow it.
     */
    private final int MAX_USB_BUFFER = 1024;
    private final int MAX_SIGN_BUFFER = 1024*5;

    //Byte Buffer 1024
    private ByteBuffer mReceiveBuffer = ByteBuffer.allocate(MAX_USB_BUFFER);
    //Byte Buffer 5120 (서명패드 실서명에만 사용)
    private byte[] mReceiveSignBuffer = new byte[MAX_SIGN_BUFFER];
    private int mMaxWriteBuffer = 0; //write할 최대 buffer size
    private int mMaxReadBuffer = 0;
    private int receivePacketCnt=0; //수신한 응답 패킷의 수신 길이
    private int receiveSignPacketCnt=0;  //실서명시 따로 카운트하는 수신 길이
    private int receiveIndex = 0;
    private String mCompanyNo="";   //사업자번호
    private String mCatId ="";
    /**
     * Set to true by every card-data and barcode reply handled in readDongleDataProcess, before
     * the result byte is checked.
     */
    boolean isInsertICCard = false;

    public String mPortName = ""; //findSerial / Connect에서 지정한 시리얼 포트 명

    /**
     * Serial port file chosen by serialDevice.findSerialPort in connectDevice or
     * autoConnectDevice; findBaudrate reopens this same file at each rate it probes.
     */
    private File serialPort;
    public int retryConnectCount;

    /**
     * Frame that writeCommand sends. Each sendCommand method hands the previous frame to
     * StringUtils.fillZero and drops it before copying the new frame in, so only the latest
     * command is held.
     */
    public byte[] mSendData;
    /**
     * Session saved by autoConnectDevice. When a USB write fails, writeCommand reconnects with it;
     * without it the failure is only reported through onDisconnected.
     */
    private DeviceSession mAutoDeviceData;
    private boolean isPermissionPopup = false;
    private boolean isMultiPad = false;
    /**
     * Decides how onNewData frames and parses incoming bytes. Every command method sets it before
     * writing, so a new command sent while an earlier reply is still arriving sends the rest of
     * that reply to the new mode's parser.
     */
    private String COMM_MODE = COMM_SIGNPAD;

    private String mMessage1,mMessage2,mMessage3,mMessage4;
    private String mTransNo,mCardNum;
    /**
     * Key given to the last sendCommandPadInit. It is not sent to the pad; it is handed to
     * onSignPadInit when the pad acknowledges while command_sub_id is -96.
     */
    private String mInitForCommand;

    /**
     * Recorded by each pad command before sending. readPadDataProcess tests it only for -96, the
     * value sendCommandPadInit sets, to tell that acknowledgement apart from others.
     */
    private byte command_sub_id = 0;
    private int realSignPosition= 0;

    /**
     * Set by replies in readDongleDataProcess: false after a failed command 18 or 19 reply, and
     * true only after a successful command 19.
     */
    private boolean isKeyDownloadCompleted = false;

    private int lastSentPosition = 0;
    StringBuilder finalSignData = new StringBuilder();

    boolean isConnectCheck = false;

    private int detectIndex=0;
    private int realSignDataLen =0;
    /**
     * Positions in mReceiveSignBuffer during signature mode. signDataFindStart is where onNewData
     * looks for the next coordinate record, and signDataResponseStart is where a pad reply was
     * found. receiveSignBufferClear sets them, and the other sign counters here, back to 0.
     */
    private int signDataFindStart = 0;
    private int signDataResponseStart = 0;
    private int signDataSendedStart = 0;

    public USB_PAD(Context context){
        // A new instance starts idle with the USB type. setDeviceType switches to a serial type,
        // and it also creates serialDevice and the baud rate table that findBaudrate walks.
        mCurrentState = DEV_STATE.STATE_IDLE;
        this.mAppContext = context;
        mDeviceType = DEV_TYPE.USB;

        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);
        //USB 권한용 Intent 생성
        Intent intent = new Intent("com.briberel.win4pos.USB_PERMISSION");

        // From API level 34 a mutable PendingIntent must wrap an explicit intent, so the package
        // name is set to make this one explicit.
        if (34 <= android.os.Build.VERSION.SDK_INT) {
            intent.setPackage(mAppContext.getPackageName());
        }

        // Mutable so the platform can add the device and the grant result as extras when it sends
        // the permission broadcast.
        if (mPermissionIntent == null) {
            mPermissionIntent = PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
    }

    private void clearDeviceList(){
        // The old lists are emptied before being replaced, so a caller still holding the list
        // passed to onSearchUSBResult sees it empty after the next scan.
        if (mDevicePermissionList != null) {
            mDevicePermissionList.clear();
            mDevicePermissionList = null;
        }
        mDevicePermissionList = new ArrayList<>();

        if (mDeviceList != null) {
            mDeviceList.clear();
            mDeviceList = null;
        }
        mDeviceList = new ArrayList<>();
    }


    private int findStartResponse(){
        // Only runs when the reply start is not STX. The walk goes down from
        // signDataResponseStart, stops before index 0, and stores the first STX it meets in
        // signDataFindStart. With no STX found, or with STX already at the start, the previous
        // signDataFindStart is returned. Example: a start of 40 with STX at 37 and 12 returns 37.
        if( 0x02 != mReceiveSignBuffer[signDataResponseStart] ){    //응답 시작점이 STX가 아니면 앞쪽에서 STX를 찾는다
            for(int i=signDataResponseStart; i>0; i--){
                if( 0x02 == mReceiveSignBuffer[i]){
                    signDataFindStart = i;
                    break;
                }
            }
        }

        return signDataFindStart;
    }

    private byte[] getZeroBytes(){
        // Returns a new 1024-byte array of zeros, the capacity of mReceiveBuffer.
        byte[] byteData = new byte[1024];
        for( int index=0; index<byteData.length;index++ ){
            byteData[index] = 0;
        }
        return byteData;
    }


    /**
     * 서명패드 응답 명령어 판단
     */
    private boolean isSingPadCommand(byte[] data, int totalLen){
        // With more than 4 bytes received, a frame counts only if it starts with STX and byte 3 is
        // one of the nine command codes readPadDataProcess has cases for. With 4 or fewer bytes, a
        // leading STX is enough because byte 3 may not be in yet. Example: 02 00 02 06 with
        // receivePacketCnt 6 gives true, while 02 00 02 07 gives false.
        if( 0 <data.length ){

            if( 4 < receivePacketCnt ){
                if( 0x02 == data[0]){     //STX로 시작하는지 판단

                    byte cmd = data[3];
                    if( 6 == cmd || 21 == cmd || 27 == cmd || 4 == cmd || -45 == cmd ||
                            -79 == cmd || -78 == cmd || -68 == cmd || -77 == cmd){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }else if( 0x02 == data[0] ){
                return true;
            }
        }

        return false;
    }

    /**
     * Every device lacking permission is offered to the shared AppState.usbPermissionQueue. Each
     * request, though, is made for whatever peek returns, which is the device just offered only
     * when the queue held nothing before it.
     */
    private void permissionCheck(){
        if (mDevicePermissionList.size() != 0) {
            for (int i = 0; i < mDevicePermissionList.size(); i++) {
                if (!mUsbManager.hasPermission(mDevicePermissionList.get(i))) {
                    AppState.usbPermissionQueue.offer((UsbDevice) mDevicePermissionList.get(i));
                    AppState.permissionPending = true;
                    UsbDevice device = (UsbDevice) AppState.usbPermissionQueue.peek();
                    device.toString();
                    // The result arrives later through the broadcast wrapped by mPermissionIntent.
                    // startScan therefore returns before any grant is known, and these devices are
                    // not reported by this scan.
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    isPermissionPopup = true;
                }
            }
        }
    }

    /**
     * Parses a reader frame that readForDongle has checked. Byte 6 is the field that picks the
     * branch, bytes 7 to 8 are a length, byte 9 is the command, and byte 10 is a result that the
     * code treats as success when 0. Bytes 11 to 14 hold an event code, and most replies have a
     * 2-byte length at 15 followed at 17 by the info block that becomes mDeviceInfoItem. Replies
     * end up as listener calls or, on several failures, a dongle reset.
     */
    private void readDongleDataProcess(byte cmd, byte[] data){
        byte field = data[6];
        int packetLength = StringUtils.toInt(data, 7, 2);
        int receivePacketLegnth;

        // Field and command bytes are signed Java bytes, so codes of 0x80 and above appear
        // negative: field -31 is 0xE1, -29 is 0xE3 and -44 is 0xD4.
        if (-31 == field) {
            switch (cmd) {
                // Unsolicited event. mDeviceInfoItem is replaced before the listener check, so it
                // changes even when no listener is set. A zero result with an event from 753696 to
                // 753712 goes to onPinEvent, a -50 result goes to onDeviceEventMessage, and
                // anything else produces no call.
                case -1: {
                    ByteFieldReader.toHexString(data);
                    int event = StringUtils.toInt(data, 11, 4);
                    receivePacketLegnth = ByteFieldReader.readInt(data, 15, 2);
                    mDeviceInfoItem = new DeviceInfoItem(data, 17, receivePacketLegnth, 2);
                    //Set Used PortName
                    if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    } else {
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                    if (AppState.deviceListener == null) {
                        receiveBufferClear();
                        return;
                    }

                    byte result = data[10];
                    if (result == 0) {
                        if (event >= 753696 && event <= 753712) {
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onPinEvent(new DevicePinEventItem(event, data), new DeviceInfoItem());
                            } else {
                                mDeviceEventItem = new DeviceEventItem(event);
                                if (AppState.deviceListener != null) {
                                    AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                }
                            }
                        }
                    } else if (-50 == result) {
                        mDeviceEventItem = new DeviceEventItem(event);
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }
                    break;
                }

                // Hands the whole frame to onSecondTransaction without reading its result byte.
                case 49:
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onSecondTransaction(data);
                    }
                    break;

                //단말검증
                case 81:
                    // Verify reply. On success the info length is at 28, the block is at 30, and
                    // the single character at 27 is the verdict. The verdict is saved with
                    // saveVerify, together with the port name or USB serial, before the listener
                    // hears it, and only "Y" counts as passed. On failure the frame is read as an
                    // event reply: events 753670, 753671 and 753672 go to onDeviceEventMessage,
                    // and all others go to onDeviceStatus.
                    if (data[10] == 0) {
                        receivePacketLegnth = ByteFieldReader.readInt(data, 28, 2);
                        mDeviceInfoItem = new DeviceInfoItem(data, 30, receivePacketLegnth, 2);

                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if (data[10] == 0) {
                            String message = StringUtils.extractString(data, 27, 1);

                            String chipSerial = "";
                            if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                                chipSerial = mPortName;
                            } else {
                                chipSerial = mUsbDevice.getSerialNumber();
                            }

                            saveVerify(message, chipSerial);

                            if (message.equals("Y")) {
                                if (AppState.deviceListener != null) {
                                    AppState.deviceListener.onVerify(true, mDeviceInfoItem, mAppContext.getString(R.string.complete_check_verify));
                                }
                            } else {
                                if (AppState.deviceListener != null) {
                                    AppState.deviceListener.onVerify(false, mDeviceInfoItem, mAppContext.getString(R.string.err_txt_fail_verify));
                                }
                            }
                        } else {
                            StringUtils.extractString(data, 10, 1);
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onVerify(false, mDeviceInfoItem, mAppContext.getString(R.string.err_txt_fail_verify));
                            }
                        }
                    } else {
                        mDeviceEventItem = new DeviceEventItem(StringUtils.toInt(data, 11, 4));
                        receivePacketLegnth = ByteFieldReader.readInt(data, 15, 2);
                        mDeviceInfoItem = new DeviceInfoItem(data, 17, receivePacketLegnth, 2);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if ((753672 == mDeviceEventItem.getState()) || (753671 == mDeviceEventItem.getState()) || (753670 == mDeviceEventItem.getState())) {
                            if (mDeviceInfoItem != null) {
                                if (AppState.deviceListener != null) {
                                    AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                }
                                return;
                            }
                        }
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceStatus(mDeviceInfoItem);
                        }
                    }
                    break;

                //결제 정보 응답
                case 33: {
                    // Card data reply in the field -31 form. The field -29 form with command 17
                    // below follows the same steps with shifted offsets.
                    isInsertICCard = true;
                    if (data[10] == 0) {
                        Exception readError;
                        // The labelled block sends every parsing exception to the shared handler
                        // after it. That handler prints the exception and calls onCardReadFail
                        // with whatever mDeviceInfoItem then holds, possibly the item from an
                        // earlier reply. Each successful path returns from inside the block, so
                        // reaching the handler means a step threw.
                        parse: {
                            String ascString;
                            String trackType;
                            int offset;
                            try {
                                ByteFieldReader.readInt(data, 11, 2);
                                ByteFieldReader.toHexString(data);
                                // The track is a 2-digit ASCII length at 19 followed by that many
                                // Base64 characters from 21. Example: "48" at 19 to 20 puts the
                                // Base64 text at 21 to 68 and the track type character at 69.
                                int trackLen = Integer.parseInt(ByteFieldReader.readString(data, 19, 2));
                                String rawText = ByteFieldReader.readString(data, 21, trackLen);
                                byte[] decodedBytes = Base64.decode(rawText, Base64.NO_WRAP);
                                ascString = new String(decodedBytes);

                                int index = trackLen + 21;

                                trackType = ByteFieldReader.readString(data, index, 1);
                                offset = OffsetCalc.sum(index, 1, 2, 4);
                            } catch (Exception e) {
                                readError = e;
                                break parse;
                            }

                            String lengthText = ByteFieldReader.readString(data, offset, 4);
                            String qrSeq;
                            int infoOffset;
                            try {
                                // Four fields follow, each led by a 4-digit ASCII length that the
                                // chain skips; a length text of "0012" moves next1 to offset plus
                                // 16. After the fourth field, 2 more bytes are skipped, next5 lies
                                // a fixed 60 bytes past next4, and qrSeq is the one character 19
                                // bytes past next5. A non-numeric length text throws and ends in
                                // onCardReadFail.
                                int next1 = offset + 4 + Integer.parseInt(lengthText);
                                int next2 = next1 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next1, 4));
                                int next3 = next2 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next2, 4));
                                int next4 = next3 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next3, 4)) + 2;
                                ByteFieldReader.readString(data, next4, 4);
                                int next5 = next4 + 4 + 1 + 1 + 1 + 1 + 12 + 10 + 16 + 12 + 2;
                                ByteFieldReader.readString(data, next5, 1);
                                qrSeq = ByteFieldReader.readString(data, next5 + 1 + 2 + 16, 1);
                                // The info block is located a second way. The 2-byte value at 11
                                // plus 13 (its own offset and width) gives infoStart, where a
                                // length-prefixed field is skipped with OffsetCalc.sum before the
                                // info length is read at infoOffset.
                                int infoStart = ByteFieldReader.readInt(data, 11, 2) + 13;
                                infoOffset = OffsetCalc.sum(infoStart, 2, ByteFieldReader.readInt(data, infoStart, 2), 2);
                            } catch (Exception e) {
                                readError = e;
                                break parse;
                            }

                            receivePacketLegnth = ByteFieldReader.readInt(data, infoOffset, 2);
                            try {
                                int infoIndex = infoOffset + 2;
                                mDeviceInfoItem = new DeviceInfoItem(data, infoIndex, receivePacketLegnth, 2);
                                //Set Used PortName
                                if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                                    mDeviceInfoItem.setPortName(mPortName);
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                                } else {
                                    mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                                }

                                mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                                StringUtils.bytesToString(data, infoIndex, receivePacketLegnth);

                                // qrSeq counts as numeric when Integer.parseInt accepts it: "3" is
                                // numeric, while "A" or a space is not.
                                boolean isNumericSeq = true;
                                try{
                                    Integer.parseInt(qrSeq);
                                }catch (NumberFormatException ex){
                                    isNumericSeq = false;
                                }

                                // With AppState.fallbackEnabled and an "S" track containing "=", a
                                // non-numeric qrSeq plus isICCard reports event 753680 and no
                                // payment, while a numeric qrSeq plus isICCard selects fallback.
                                // In every other case fallback follows isNumericSeq alone. So with
                                // the setting off, an "S" track with qrSeq "3" still goes to
                                // onFallbackPay.
                                boolean isFallback = false;
                                if( AppState.fallbackEnabled && ascString.contains("=") && "S".equals(trackType)){
                                    if (!isNumericSeq) {
                                        if (isICCard(ascString)) {
                                            mDeviceEventItem = new DeviceEventItem(753680);
                                            if (AppState.deviceListener != null) {
                                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                            }

                                            receiveBufferClear();
                                            return;
                                        }
                                        isFallback = false;
                                    } else if (isICCard(ascString)) {
                                        isFallback = true;
                                    }
                                } else {
                                    isFallback = isNumericSeq;
                                }

                                // Track "C" goes to onICCardPay, and "S" goes to onFallbackPay or
                                // onMSCardPay. Any other track type gets no payment call, yet the
                                // method still returns as a success.
                                if (AppState.deviceListener != null) {
                                    //C - ic카드 , S - 마그네틱
                                    if("C".equals(trackType)){
                                        AppState.deviceListener.onICCardPay(data, mDeviceInfoItem);
                                    }else if( "S".equals(trackType) && isFallback){
                                        AppState.deviceListener.onFallbackPay(data, mDeviceInfoItem);
                                    }
                                    else if( "S".equals(trackType) ){
                                        AppState.deviceListener.onMSCardPay(data, mDeviceInfoItem);
                                    }
                                }

                                // data is the backing array of mReceiveBuffer, passed down by
                                // readForDongle, so this call works on the received frame itself.
                                StringUtils.fillZero(data);
                                return;
                            } catch (Exception e) {
                                readError = e;
                            }
                        }
                        readError.printStackTrace();
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onCardReadFail(mDeviceInfoItem);
                        }

                    }else {
                        // Failure reply. The && binds before ||, so event 753670 is forwarded
                        // whatever isResultOk says, while 753671 needs an ok item. A -32 result
                        // with one of the eight listed events is forwarded too. Otherwise a dongle
                        // reset is sent, except when the item is ok and the result is -32, which
                        // produces nothing.
                        int event = StringUtils.toInt(data, 11, 4);
                        mDeviceEventItem = new DeviceEventItem(event);
                        if( mDeviceEventItem.isResultOk() && mDeviceEventItem.getState()== 753671  ||
                                (753670 == mDeviceEventItem.getState()) ){
                            receivePacketLegnth = ByteFieldReader.readInt(data, 15,2);
                            mDeviceInfoItem = new DeviceInfoItem(data, 17,receivePacketLegnth,2 );
                            //Set Used PortName
                            if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                                mDeviceInfoItem.setPortName(mPortName);
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                            } else {
                                mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                            }

                            mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }

                        }else if( (-32 == data[10]) &&
                                ( 753680 == event || 753672 == event || 753682 == event || 753685 == event ||
                                        753670 == event || 753667 == event || 753666 == event || 753686 == event ) ) {

                            receivePacketLegnth = ByteFieldReader.readInt(data, 15,2);
                            mDeviceInfoItem = new DeviceInfoItem(data, 17,receivePacketLegnth,2 );
                            //Set Used PortName
                            if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                                mDeviceInfoItem.setPortName(mPortName);
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                            } else {
                                mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                            }

                            mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                            mDeviceEventItem = new DeviceEventItem(event);
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }

                        }else if( !mDeviceEventItem.isResultOk() || -32 != data[10] ) {
                            sendCommandResetDongle();
                        }
                    }
                    break;
                }

                case 34:
                    // A zero result is reported as the fixed event 753713 rather than the code at
                    // 11, and only when that item reports ok; a non-zero result produces no call.
                    // Without a listener the buffer is cleared and nothing else is done.
                    ByteFieldReader.toHexString(data);
                    StringUtils.toInt(data, 11, 4);
                    if (AppState.deviceListener == null) {
                        receiveBufferClear();
                        return;
                    }

                    if (data[10] == 0) {
                        mDeviceEventItem = new DeviceEventItem(753713);
                        receivePacketLegnth = ByteFieldReader.readInt(data, 15, 2);
                        mDeviceInfoItem = new DeviceInfoItem(data, 17, receivePacketLegnth, 2);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if (mDeviceEventItem.isResultOk()) {
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }
                        }
                    }
                    break;

                case 65: {
                    // Status reply, taken for result 0 or -32. Here the info block starts at 11
                    // and uses the header length from bytes 7 to 8 rather than a length at 15.
                    // Events 753672 and 753671 go to onDeviceEventMessage and return; everything
                    // else goes to onDeviceStatus.
                    ByteFieldReader.toHexString(data);
                    byte result = data[10];
                    if (result == 0 || -32 == result) {
                        int event = StringUtils.toInt(data, 11, 4);
                        mDeviceInfoItem = new DeviceInfoItem(data, 11, packetLength, 1);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        mDeviceEventItem = new DeviceEventItem(event);

                        if( (event == 753672) || (event == 753671) ){
                            if (mDeviceInfoItem != null) {
                                if (AppState.deviceListener != null) {
                                    AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                }
                                return;
                            }
                        }
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceStatus(mDeviceInfoItem);
                        }
                    }
                    break;
                }

                case 66:
                    break;

                case 17: {
                    // Device info reply. On success the item is built from offset 9 with the
                    // header length, gets mCompanyNo and mCatId when they are not empty, and goes
                    // to onDeviceInfo. On failure the frame is read as an event reply, but only
                    // event 753672 reaches the listener.
                    ByteFieldReader.toHexString(data);
                    if(data[10]==0){
                        int event = StringUtils.toInt(data, 11, 4);
                        mDeviceEventItem = new DeviceEventItem(event);

                        mDeviceInfoItem = new DeviceInfoItem(data, 9, packetLength, 0);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if (!StringUtils.isEmpty(mCompanyNo)) {
                            mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                        }

                        if (!StringUtils.isEmpty(mCatId)) {
                            mDeviceInfoItem.setCatId(mCatId.trim());
                        }

                        StringUtils.isEmpty(mDeviceInfoItem.getDeviceVersion());

                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                        }
                        break;
                    }

                    int event = StringUtils.toInt(data, 11, 4);
                    mDeviceEventItem = new DeviceEventItem(event);

                    receivePacketLegnth = ByteFieldReader.readInt(data, 15,2);

                    mDeviceInfoItem = new DeviceInfoItem(data, 17,receivePacketLegnth,2 );
                    //Set Used PortName
                    if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    } else {
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }

                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                    if( 753672 == event){
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }
                    break;
                }

                //Master KEK 다운로드
                case 18:
                    // Key exchange reply. Success hands the raw frame to onKeyExchange. Failure
                    // marks the key download incomplete, resets the dongle and reports error
                    // 10005.
                    if (data[10] == 0) {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onKeyExchange(data);
                        }
                        break;
                    }
                    isKeyDownloadCompleted = false;
                    sendCommandResetDongle();
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                    }
                    break;

                case 19:
                    // Key injection reply. Both outcomes are handled only while a listener is set,
                    // so without one isKeyDownloadCompleted keeps its old value and no reset is
                    // sent.
                    if (AppState.deviceListener != null) {
                        if (data[10] == 0) {
                            isKeyDownloadCompleted = true;
                            AppState.deviceListener.onIPEKInject();
                        } else {
                            isKeyDownloadCompleted = false;
                            sendCommandResetDongle();
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onUnKnowError(getErrorMessage(10006));
                            }
                        }
                    }
                    break;

                default:
                    // Commands without a case: a reset is sent when byte 10 is non-zero or when
                    // the frame has 10 bytes or fewer, and a zero result is ignored.
                    if( 10 < data.length ){
                        if( 0 != data[10] ){
                            sendCommandResetDongle();
                            ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;
                        }
                    }else {
                        sendCommandResetDongle();
                        ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;
                    }
                    break;
            }
        }else if(-29 == field){
            // Card data in the field -29 form. Offsets are 2 bytes past those of command 33: the
            // track length is at 21 and the Base64 text starts at 23. The info block lies at the
            // 2-byte value at 11 plus 13, with no extra field skipped first.
            if (cmd == 17) {
                isInsertICCard = true;
                if(data[10]==0){
                    Exception readError;
                    parse: {
                        int totalLength;
                        String ascString;
                        String trackType;
                        int offset;
                        try {
                            totalLength = ByteFieldReader.readInt(data, 11, 2);
                            ByteFieldReader.readInt(data, 11, 2);
                            ByteFieldReader.toHexString(data);
                            int trackLen = Integer.parseInt(ByteFieldReader.readString(data, 21, 2));
                            String rawText = ByteFieldReader.readString(data, 23, trackLen);
                            byte[] decodedBytes = Base64.decode(rawText, Base64.NO_WRAP);
                            ascString = new String(decodedBytes);

                            int index = trackLen + 23;

                            trackType = ByteFieldReader.readString(data, index, 1);
                            offset = OffsetCalc.sum(index, 1, 2, 4);
                        } catch (Exception e) {
                            readError = e;
                            break parse;
                        }

                        String lengthText = ByteFieldReader.readString(data, offset, 4);
                        try {
                            int next1 = offset + 4 + Integer.parseInt(lengthText);
                            int next2 = next1 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next1, 4));
                            int next3 = next2 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next2, 4));
                            int next4 = next3 + 4 + Integer.parseInt(ByteFieldReader.readString(data, next3, 4)) + 2;
                            ByteFieldReader.readString(data, next4, 4);
                            int next5 = next4 + 4 + 1 + 1 + 1 + 1 + 12 + 10 + 16 + 12 + 2;
                            ByteFieldReader.readString(data, next5, 1);
                            String qrSeq = ByteFieldReader.readString(data, next5 + 1 + 2 + 16, 1);

                            int infoStart = totalLength + 11 + 2;
                            receivePacketLegnth = ByteFieldReader.readInt(data, infoStart, 2);
                            int infoIndex = infoStart + 2;
                            mDeviceInfoItem = new DeviceInfoItem(data, infoIndex, receivePacketLegnth, 2);
                            //Set Used PortName
                            if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                                mDeviceInfoItem.setPortName(mPortName);
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                            } else {
                                mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                            }

                            mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                            StringUtils.bytesToString(data, infoIndex, receivePacketLegnth);

                            boolean isNumericSeq = true;
                            try{
                                Integer.parseInt(qrSeq);
                            }catch (NumberFormatException ex){
                                isNumericSeq = false;
                            }

                            boolean isFallback = false;
                            if( AppState.fallbackEnabled && ascString.contains("=") && "S".equals(trackType)){
                                if (!isNumericSeq) {
                                    if (isICCard(ascString)) {
                                        mDeviceEventItem = new DeviceEventItem(753680);
                                        if (AppState.deviceListener != null) {
                                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                        }

                                        receiveBufferClear();
                                        return;
                                    }
                                    isFallback = false;
                                } else if (isICCard(ascString)) {
                                    isFallback = true;
                                }
                            } else {
                                isFallback = isNumericSeq;
                            }

                            // This form also knows "R" for onRFPay and treats "K" as magnetic
                            // without fallback. "K" always goes to onMSCardPay, "S" goes there
                            // when fallback is not chosen, and "B" or any other letter gets no
                            // call.
                            if (AppState.deviceListener != null) {
                                //C - ic카드 , S/K - 마그네틱 , R - RF카드결제
                                if("C".equals(trackType)){
                                    AppState.deviceListener.onICCardPay(data, mDeviceInfoItem);
                                }else if( "S".equals(trackType) && isFallback){
                                    AppState.deviceListener.onFallbackPay(data, mDeviceInfoItem);
                                }else if( !"S".equals(trackType) && !"K".equals(trackType) ){
                                    if ("R".equals(trackType)) {
                                        AppState.deviceListener.onRFPay(data, mDeviceInfoItem);
                                    } else {
                                        "B".equals(trackType);
                                    }
                                }else {
                                    AppState.deviceListener.onMSCardPay(data, mDeviceInfoItem);
                                }
                            }

                            StringUtils.fillZero(data);
                            return;
                        } catch (Exception e) {
                            readError = e;
                        }
                    }
                    readError.printStackTrace();
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onCardReadFail(mDeviceInfoItem);
                    }
                }else {
                    // Failure reply. Here the info block sits past a length-prefixed field at 15,
                    // so infoStart is that length plus 17. Example: a value of 4 at 15 to 16 puts
                    // the info length at 21 and the block at 23.
                    int event = StringUtils.toInt(data, 11, 4);
                    mDeviceEventItem = new DeviceEventItem(event);
                    if( mDeviceEventItem.isResultOk() && mDeviceEventItem.getState()== 753671  ||
                            (753670 == mDeviceEventItem.getState()) ){
                        int infoStart = ByteFieldReader.readInt(data, 15, 2) + 2 + 15;
                        receivePacketLegnth = ByteFieldReader.readInt(data, infoStart, 2);
                        mDeviceInfoItem = new DeviceInfoItem(data, infoStart + 2, receivePacketLegnth, 2);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }

                    }else if( (-32 == data[10]) && (753680 == event || 753672 == event) ) {
                        int infoStart = ByteFieldReader.readInt(data, 15, 2) + 2 + 15;
                        receivePacketLegnth = ByteFieldReader.readInt(data, infoStart, 2);
                        mDeviceInfoItem = new DeviceInfoItem(data, infoStart + 2, receivePacketLegnth, 2);
                        //Set Used PortName
                        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        } else {
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }

                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                        mDeviceEventItem = new DeviceEventItem(event);
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }

                    }else {
                        // Event 720896 with result -32 or -38 is dropped with no reset. Any other
                        // result with 720896, and any result other than -32 for other events,
                        // sends a reset.
                        if (720896 == mDeviceEventItem.getState()) {
                            byte result = data[10];
                            if (-32 == result || -38 == result) {
                                return;
                            }
                        }
                        if (720896 == mDeviceEventItem.getState() || -32 != data[10]) {
                            sendCommandResetDongle();
                        }
                    }
                }
            } else if (cmd == 18) {
                //QR Barcode 반환
                isInsertICCard = true;
                // Barcode reply. The 2-byte length at 13 gives the code text from 15, and then a
                // length-prefixed field is skipped to reach the info block. The text goes to
                // onQRBarcodePay as read.
                if(data[10]==0){
                    ByteFieldReader.readInt(data, 11, 2);
                    int trackLen = ByteFieldReader.readInt(data, 13, 2);
                    String ascString = StringUtils.bytesToString(data, 15, trackLen);
                    int index = trackLen + 15;
                    int infoStart = index + 2 + ByteFieldReader.readInt(data, index, 2);
                    receivePacketLegnth = ByteFieldReader.readInt(data, infoStart, 2);

                    mDeviceInfoItem = new DeviceInfoItem(data, infoStart + 2, receivePacketLegnth, 2);
                    //Set Used PortName
                    if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    } else {
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }

                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                    AppState.deviceListener.onQRBarcodePay(ascString, mDeviceInfoItem);
                }
            }
        }else if(-44 == field){
            //비접촉 카드 태그읽기 결과
            byte result = data[9];
            // The tag result sits at byte 9, not 10. Results 0 and 1 pass the 16 bytes from offset
            // 10, trimmed, as the UID. Any other value fails with one of four fixed messages,
            // chosen for -1, -37, -14 or anything else.
            if (1 != result && result != 0) {
                String message = result == -1 ? "RF \uc77d\uae30\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4."
                        : result == -37 ? "SAM \uc778\uc99d\ud0a4\uac00 \ub2e4\ub984\ub2c8\ub2e4."
                        : result == -14 ? "\uce74\ub4dc\uac00 \uc778\uc2dd\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."
                        : "\uc54c\uc218\uc5c6\ub294 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd \ud558\uc600\uc2b5\ub2c8\ub2e4.";
                AppState.deviceListener.onTagResult("", false, message);
            } else {
                String uid = StringUtils.bytesToString(data, 10, 16);
                AppState.deviceListener.onTagResult(uid.trim(), true, "");
            }
        }
    }

    private void readForDongle(byte[] readBuffer){
        // Receives the whole 1024-byte backing array of mReceiveBuffer, not a copy of the frame. A
        // carriage return (13) at index 0 is reported as error 10003 and nothing is parsed.
        StringUtils.bytesToHex(readBuffer);
        byte cmd = readBuffer[9];

        if(13 ==readBuffer[0]){
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10003));
            }
            return;
        }

        // Keeps the last 0x03 anywhere in the array. receiveBufferClear zeroes the bytes of
        // earlier frames, so old data cannot supply a later 0x03. An ETX before index 9 leaves no
        // room for the command byte and is reported as error 10004.
        int etxIndex = 0;
        for(int idx = 0; idx< readBuffer.length; idx++){
            if (3 == readBuffer[idx]) {
                etxIndex = idx;
            }
        }

        if(etxIndex < 9){
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10004));
            }
            return;
        }

        byte lengthHigh = readBuffer[7];
        byte lengthLow = readBuffer[8];
        byte filed = readBuffer[6];
        try {
            if(8 < readBuffer.length){

                cmd= readBuffer[9];

                ByteFieldReader.byteToString(filed);
                ByteFieldReader.byteToString(cmd);

                // Only fields -31, -29 and -44 are parsed. Field 21 is reported as error 10005 and
                // any other field as 10007.
                if(-31 == filed || -29 == filed || -44 == filed){
                    readDongleDataProcess(cmd, readBuffer);
                }else if( 21 == filed ){
                    receiveBufferClear();
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                    }
                }else {
                    receiveBufferClear();
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10007));
                    }
                }

            }else {
                receiveBufferClear();
            }
        }catch (NullPointerException e){
            mCurrentState = DEV_STATE.STATE_DISCONNECTED;

            if (AppState.deviceListener != null) {
                AppState.deviceListener.onDisconnected(mUsbDevice);
            }
        }finally {
            // Runs after every outcome, so the next frame is gathered from index 0 of a zeroed
            // buffer.
            receiveBufferClear();
        }
    }


    public String getUsbSerialNum(){
        // Returns "" without a device or without permission, since newer platform versions give
        // the serial number only to an app holding USB permission. The command methods store the
        // result in singularity.
        if( null == mUsbDevice){
            return "";
        }

        if( mUsbManager.hasPermission(mUsbDevice)){
            return mUsbDevice.getSerialNumber();
        }
        return "";
    }


    /**
     * USB 재가동시 사전 데이터 초기화 후 재검색
     */
    public void reConnectDevice(){
        // Used by writeCommand when a serial write fails. The rescan only reports devices through
        // the listener, so connecting again is up to the listener.
        AppLog.log(mAppContext, "WIN4POS_PAY : [USBController reConnectDevice()]");
        releaseInterfaceForFindBaudrate();
        isConnected = false;
        isAutoConnect = false;
        if (mUsbDevice != null) {
            mUsbDevice = null;
        }
        mCurrentState = DEV_STATE.STATE_DISCONNECTED;
        startScan(isMultiPad);
    }

    /**
     * 서명패드 응답중 LRC일때 LRC 값이 올바른지 체크한다.
     *
     * @return 0 판단 실패 , 1 ETX 수신 , 2 LRC 확인
     */
    public int checkPacketLRC() {

        // Works on a copy of exactly the bytes received, so positions counted from the end (ETX at
        // count minus 2, LRC at count minus 1) refer to this frame and not to the zeros after it.
        // Fewer than 6 bytes always gives 0.
        byte[] acceptData = new byte[receivePacketCnt];
        System.arraycopy(mReceiveBuffer.array(), 0, acceptData, 0, receivePacketCnt);

        int rtnState = 0;

        if (6 <= receivePacketCnt) {
            //짧은 응답 패킷: 02 00 02 06 03 07 / 02 00 02 1B 03 07 / 02 00 02 BC 03 BD
            if ((0x02 == acceptData[0] && 0x00 == acceptData[1] && 0x02 == acceptData[2] &&
                    0x06 == acceptData[3] && 0x03 == acceptData[4] && 0x07 == acceptData[5])
                    || (0x02 == acceptData[0] && 0x00 == acceptData[1] && 0x02 == acceptData[2] &&
                    0x1B == acceptData[3] && 0x03 == acceptData[4] && 0x07 == acceptData[5])
                    || (0x02 == acceptData[0] && 0x00 == acceptData[1] && 0x02 == acceptData[2] &&
                    (byte) 0xBC == acceptData[3] && 0x03 == acceptData[4] && (byte) 0xBD == acceptData[5])) {
                // These three 6-byte replies are accepted by pattern alone, without calling
                // lrc. Only the first 6 bytes are compared, so anything received after them is
                // ignored.
                rtnState = 2;
            } else {
                // The expected layout is STX, payload, ETX, LRC. With 10 bytes received, ETX must
                // be at index 8 and the LRC at index 9, and lrc is called with length 8.
                int dataLength = receivePacketCnt - 2;
                if (0x03 == acceptData[dataLength]) {
                    rtnState = 1;
                    // The LRC comparison is repeated for each 0x03 in the frame but does not use
                    // i, so one match is enough and the result depends only on the last two bytes.
                    for (int i = 0; i < receivePacketCnt; i++) {
                        if (0x03 == acceptData[i]) {       //ETX 인덱스 위치 찾음
                            char[] table = StringUtils.CHAR_TABLE;
                            byte[] tempData = new byte[dataLength];
                            System.arraycopy(acceptData, 1, tempData, 0, dataLength);
                            StringUtils.toHex(tempData);

                            byte tempLrc = ByteSlicer.calcLrc(acceptData, dataLength);
                            int lrcIndex = receivePacketCnt - 1;
                            StringUtils.byteToHex(acceptData[lrcIndex]);
                            StringUtils.byteToHex(tempLrc);
                            if (tempLrc == acceptData[lrcIndex]) {
                                rtnState = 2;
                            }
                        }
                    }
                }
            }
        }

        return rtnState;
    }

    /**
     * Returns 1 once the last byte is ETX. It returns 2 when, in addition, more than 5 bytes are
     * in and the CRC up to index count-4 equals the two bytes just before the ETX. For a 12-byte
     * frame, the CRC covers bytes 1 to 8 (after the STX) and is compared with bytes 9 and 10; ETX
     * is at 11. The two values are compared as hex strings, so crc
     * must return its bytes in the order they appear in the frame.
     */
    public int checkPacketCRC(){
        //STX ETX CRC1 CRC2
        byte[] acceptData = new byte[receivePacketCnt];
        // Copies only the received bytes, so index count minus 1 is the last byte of this frame.
        // The method returns 0 while that byte is not ETX, which is the usual state between
        // chunks.
        System.arraycopy(mReceiveBuffer.array(),0,acceptData,0, receivePacketCnt);

        int rtnState = 0;

        if( acceptData[receivePacketCnt-1] == 0x03 ){  //마지막이 ETX
            rtnState = 1;

            for( int i=0; i<receivePacketCnt; i++ ){
                if( 0x03 == acceptData[i] && 5 < receivePacketCnt
                        && ByteFieldReader.toHexString(ByteSlicer.calcCrc(acceptData, receivePacketCnt - 4)).equals(ByteFieldReader.toHexString(new byte[]{acceptData[receivePacketCnt - 3], acceptData[receivePacketCnt - 2]}))){
                    rtnState = 2;
                }
            }
        }

        return rtnState;
    }

    public boolean checkUSB(UsbDevice usbDevice){
        // Accepts five product ids under vendor 0x0403 and one product under vendor 0x1DB2;
        // startScan ignores every other device, such as vendor 0x0403 with product 0x6012. 0x1DB2
        // is the 7602 that the connect paths test before setting line parameters.
        if (     (usbDevice.getVendorId() == 0x0403 && usbDevice.getProductId() == 0x6001)
            || (usbDevice.getVendorId() == 0x0403 && usbDevice.getProductId() == 0x6010)
            || (usbDevice.getVendorId() == 0x0403 && usbDevice.getProductId() == 0x6011)
            || (usbDevice.getVendorId() == 0x0403 && usbDevice.getProductId() == 0x6014)
            || (usbDevice.getVendorId() == 0x0403 && usbDevice.getProductId() == 0x6015)
            || (usbDevice.getVendorId() == 0x1DB2 && usbDevice.getProductId() == 0xDDDD)
        ) {
            return true;
        }else {
            return false;
        }

    }


    @Override
    public void autoConnectDevice(DeviceSession deviceData, Object device) {
        super.autoConnectDevice(deviceData, device);
        Objects.toString(mCurrentState);

        // A call while connecting or connected returns at once. The state becomes connecting
        // before any work, so a repeated call during this one also returns early. Most failure
        // paths below set the state back to idle or disconnected.
        if (mCurrentState == DEV_STATE.STATE_CONNECTED || mCurrentState == DEV_STATE.STATE_CONNECTING) {
            return;
        } else {
            mCurrentState = DEV_STATE.STATE_CONNECTING;
        }

        isAutoConnect = true;
        mAutoDeviceData = deviceData;

        // CAT_SERIAL follows the serial path here, and CAT_USB takes the USB path.
        if (mDeviceType.equals(DEV_TYPE.SERIAL) || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
            try {
                if(isMultiPad){
                    serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.MULTI_PAD);
                }else {
                    serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.SIGN_PAD);
                }

                // The serial branch opens the port at the session's saved rate, parsed with
                // Integer.parseInt, so no rate search runs. An IOException from lookup or connect
                // is rethrown unchecked to the caller.
                serialPort = serialDevice.findSerialPort(device);
                mPortName = deviceData.portName;

                mFoundBaudRate = Integer.parseInt(mAutoDeviceData.baudRate);

                serialDevice.requestSerialConnect(serialPort, mFoundBaudRate);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (serialDevice.getSerialPort() == null) {
                mCurrentState = DEV_STATE.STATE_IDLE;
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10000));
                }

                return;
            }

            isConnected = true;
            mCurrentState = DEV_STATE.STATE_CONNECTED;

            try {
                // Blocks the calling thread for 500 ms before onConnect.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            if (AppState.deviceListener != null) {
                AppState.deviceListener.onConnect(device);
            }
        } else {
            mUsbDevice = (UsbDevice)device;

            try {
                isConnected = false;

                if (mUsbDevice == null) {
                    mCurrentState = DEV_STATE.STATE_IDLE;
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10008));
                    }
                    return;
                }

                String deviceKor = deviceData.modelName;

                // Only the first port of the probed driver is used. A device with no matching
                // driver is reported through onNotSupportDevice and leaves the state idle.
                UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(mUsbDevice);
                if (driver == null) {
                    mCurrentState = DEV_STATE.STATE_IDLE;
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onNotSupportDevice(mUsbDevice);
                    }
                    return;
                }
                mUsbSerialPort = (UsbSerialPort) driver.getPorts().get(0);
                if (mUsbSerialPort  == null) {
                    mCurrentState = DEV_STATE.STATE_DISCONNECTED;
                    return;
                }
                if (mUsbSerialPort.getDevice() == null) {
                    mCurrentState = DEV_STATE.STATE_DISCONNECTED;
                    return;
                }
                mUsbConnection = mUsbManager.openDevice(mUsbDevice);

                if(mUsbConnection !=null){
                    try {
                        mCurrentVenderId = mUsbDevice.getVendorId();
                        mUsbSerialPort.open(mUsbConnection);

                        // Interface 0 is kept so that releaseInterfaceForFindBaudrate can release
                        // it before closing the connection.
                        mUsbInterface = mUsbSerialPort.getDevice().getInterface(0);

                        //7602 장치는 통신 파라메터를 설정하지 않는다
                        if(mCurrentVenderId != 7602){
                            // Line setup is the session's rate, 8 data bits, 1 stop bit and parity
                            // value 0.
                            mFoundBaudRate = Integer.parseInt(mAutoDeviceData.baudRate);
                            mUsbSerialPort.setParameters(mFoundBaudRate, 8, 1, 0);
                        }

                        //Connect Setting
                        isConnected = true;
                        mCurrentState = DEV_STATE.STATE_CONNECTED;
                        // One less than the write endpoint's maximum packet size; a 64-byte
                        // endpoint gives 63.
                        mMaxWriteBuffer = mUsbSerialPort.getWriteEndpoint().getMaxPacketSize() - 1;

                        if( withIoManager ){
                            withIoManager = false;
                            // 시리얼포트 통신을 위한 쓰레드 시작
                            usbIoManager = new SerialInputOutputManager(mUsbSerialPort, this);
                            usbIoManager.start();
                        }
                        // Blocks for 300 ms after the manager starts and before onConnect.
                        Thread.sleep(300);

                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onConnect(device);
                        }

                    } catch (Exception ex) {
                        // A failure after the connection was opened releases everything through
                        // releaseInterfaceForFindBaudrate and leaves the state idle without
                        // telling the listener.
                        ex.printStackTrace();
                        releaseInterfaceForFindBaudrate();
                        isConnected=false;
                        mCurrentState = DEV_STATE.STATE_IDLE;
                        return;
                    }
                } else {
                    mCurrentState = DEV_STATE.STATE_IDLE;
                }

            } catch (Exception e) {
                // Failures outside the inner handler tear down through destroyConnecter, which
                // also resets COMM_MODE to reader mode and marks the state disconnected.
                String deviceKor = deviceData.modelName;
                e.getMessage();
                destroyConnecter();
                mUsbDevice = null;
            }
        }

    }

    @Override
    public void connectDevice(Object device) {
        super.connectDevice(device);

        // Manual connection. Unlike autoConnectDevice, there is no state guard and no saved rate.
        // The port or device is only stored here, and findBaudrate opens it, probing rates from
        // the current baudRateIndex.
        isAutoConnect = false;
        if (mDeviceType.equals(DEV_TYPE.SERIAL) || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
            mPortName = device.toString();
            if(isMultiPad){
                serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.MULTI_PAD);
            }else {
                serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.SIGN_PAD);
            }
            serialPort = serialDevice.findSerialPort(device.toString());

        } else {
            mUsbDevice = (UsbDevice)device;
        }

        findBaudrate();
    }

    @Override
    public void destroyConnecter() {
        super.destroyConnecter();
        // Afterwards COMM_MODE is reader mode. CAT_USB is torn down like USB and CAT_SERIAL like
        // serial. For serial types serialDevice becomes null, and only setDeviceType creates a new
        // one, so it must run again before serial commands are sent.
        COMM_MODE = COMM_READER;

        if (mDeviceType.equals(DEV_TYPE.USB) || mDeviceType.equals(DEV_TYPE.CAT_USB)) {    //USB
            mCurrentState = DEV_STATE.STATE_DISCONNECTED;
            releaseInterfaceForFindBaudrate();
            mUsbDevice = null;
        } else if (mDeviceType.equals(DEV_TYPE.SERIAL) || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) { //Serial

            if (serialDevice != null) {
                serialDevice.requestDisconnectSerial();
            }

            serialDevice = null;
            receiveBufferClear();
        }
    }

    /**
     * Baudrate 찾는다, standardBaudRates 순서대로 시도
     */
    public void findBaudrate(){
        // Each failed probe calls findBaudrate again with the next index, and this check ends the
        // chain: the index returns to 0 and a failure message is reported. With the five rates
        // setDeviceType installs, indexes 0 to 4 are tried and index 5 stops. A device that never
        // answers costs five 5-second timeouts, about 25 s.
        if( baudRateIndex >= DeviceConnector.standardBaudRates.length){
            baudRateIndex = 0;

            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError("연결된 장치의 속도 찾기에 실패 하였습니다\n다시 진행 시켜 주시기 바랍니다.");
            }
            return;
        }

        // errorTimer is shared through DeviceConnector and is cancelled before probing, so it
        // cannot fire while a probe runs.
        CountDownTimer errorTimer = DeviceConnector.errorTimer;
        if( null != errorTimer ){
            errorTimer.cancel();
        }

        try {

            int baudRate = DeviceConnector.standardBaudRates[baudRateIndex];
            if (mDeviceType.equals(DEV_TYPE.SERIAL) || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
                isConnected = false;

                mFoundBaudRate = baudRate;

                // Serial probe: the same port file is reopened at this rate. If no port results,
                // the search stops and onNotSupportDevice is raised.
                serialDevice.requestSerialConnectForFindBaoudRate(serialPort, baudRate);
                if (serialDevice.getSerialPort() == null) {

                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onNotSupportDevice(serialDevice.getSerialPort());
                    }
                    return;
                }

                // The logon command is the probe. Whichever parser builds mDeviceInfoItem from the
                // reply ends the search through the timer below.
                sendCommandPadDongleLogon();

            } else {
                // Each USB probe starts from a released link, so the port is reopened at the new
                // rate and a fresh IO manager is started.
                releaseInterfaceForFindBaudrate();

                isConnected = false;

                UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(mUsbDevice);
                if (driver == null) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onNotSupportDevice(mUsbDevice);
                    }
                    return;
                }
                mUsbSerialPort = (UsbSerialPort) driver.getPorts().get(0);

                mUsbConnection = mUsbManager.openDevice(driver.getDevice());
                // When openDevice returns null nothing is sent, but the timer below still runs,
                // and after 5 s the next rate is tried.
                if (mUsbConnection != null) {

                    try {

                        mCurrentVenderId = mUsbDevice.getVendorId();
                        mUsbSerialPort.open(mUsbConnection);

                        mUsbInterface = mUsbSerialPort.getDevice().getInterface(0);

                        int baudRate2 = DeviceConnector.standardBaudRates[baudRateIndex];
                        mFoundBaudRate = baudRate2;
                        mUsbSerialPort.setParameters(baudRate2, 8, 1, 0);
                        isConnected = true;
                        mMaxWriteBuffer = mUsbSerialPort.getWriteEndpoint().getMaxPacketSize() - 1;

                        if( withIoManager ){
                            withIoManager = false;
                            // 시리얼포트 통신을 위한 쓰레드 시작
                            usbIoManager = new SerialInputOutputManager(mUsbSerialPort, this);
                            usbIoManager.start();
                        }

                        sendCommandPadDongleLogon();
                    } catch (Exception ex) {
                        // Any failure opening or configuring the port moves straight on to the
                        // next rate without waiting for a timeout.
                        ex.getStackTrace();

                        ++baudRateIndex;
                        findBaudrate();
                        return;
                    }
                }
            }

            // For vendor 7602 no timer is started. The index then moves only if the probe throws,
            // and no onDeviceInfo call comes from this method.
            if(mCurrentVenderId != 7602){
                if (findBaudTimer != null) {
                    findBaudTimer.cancel();
                    findBaudTimer = null;
                }

                // Polls every 200 ms for up to 5 s. At the first tick where mDeviceInfoItem is
                // non-null the search succeeds: the timer stops, the index returns to 0, and the
                // item is stamped with port name or chip serial, connect type and rate before
                // onDeviceInfo.
                findBaudTimer = new CountDownTimer(5000, 200) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        int nowBaudIndex = DeviceConnector.standardBaudRates[baudRateIndex];

                        if(mDeviceInfoItem != null){
                            cancel();
                            isConnected = true;
                            baudRateIndex =0;

                            // CAT types get their own connect type names here, while the reply
                            // handlers in this class label only SERIAL as serial.
                            if (mDeviceType.equals(DEV_TYPE.SERIAL)  || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
                                mDeviceInfoItem.setPortName(mPortName);

                                if(mDeviceType.equals(DEV_TYPE.SERIAL)){
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                                }else {
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.CAT_SERIAL.getName());
                                }

                            } else {
                                mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());

                                if(mDeviceType.equals(DEV_TYPE.USB)){
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                                }else {
                                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.CAT_USB.getName());
                                }
                            }
                            mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Timeout with no info item: the next rate is probed, which reopens the
                        // port.
                        if( null == mDeviceInfoItem){
                            ++baudRateIndex;
                            findBaudrate();
                        }
                    }
                }.start();
            }

        }catch (Exception e){
            ++baudRateIndex;
            findBaudrate();
        }
    }


    public  UsbDevice getDevice(){
        return mUsbDevice;
    }
    /**
     * These four overrides only return what DeviceConnector returns.
     */
    @Override
    public DeviceInfoItem getDeviceInfoItem() {
        return super.getDeviceInfoItem();
    }

    @Override
    public String getDeviceName() {
        return super.getDeviceName();
    }

    @Override
    public int getDeviceNum() {
        return super.getDeviceNum();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    public void parsingOnPin(){
    }


    @Override
    public void setDeviceType(DEV_TYPE deviceType) {
        // Sets the type and creates serialDevice for serial types. It then replaces the static
        // rate table shared by every DeviceConnector; findBaudrate walks that table from index 0,
        // so the slowest rate is tried first.
        mDeviceType = deviceType;
        if (mDeviceType.equals(DEV_TYPE.SERIAL)  || mDeviceType.equals(DEV_TYPE.CAT_SERIAL) ) {
            serialDevice = new SERIAL_DEVICE(mAppContext,mContext, this);
        }

        //9600, 19200, 38400, 57600, 115200
        DeviceConnector.standardBaudRates = new int[5];
        DeviceConnector.standardBaudRates[0] = 9600;
        DeviceConnector.standardBaudRates[1] = 19200;
        DeviceConnector.standardBaudRates[2] = 38400;
        DeviceConnector.standardBaudRates[3] = 57600;
        DeviceConnector.standardBaudRates[4] = 115200;
    }


    public void setMultiPad(boolean multiPad) {
        // Multi-pad devices start in reader mode and sign pads in sign pad mode. Serial connects
        // also use this flag to tell serialDevice which form to use.
        isMultiPad = multiPad;

        if(multiPad){
            COMM_MODE = COMM_READER;
        }else {
            COMM_MODE = COMM_SIGNPAD;
        }
    }

    public void startScan(boolean isMultiPad){
        setMultiPad(isMultiPad);

        if (mDeviceType.equals(DEV_TYPE.SERIAL)  || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
            // Serial types: the port list goes to onSerialPortResult, or an error is reported when
            // it is empty. A scan exception goes through onRunError, which reports only
            // FileNotFoundException.
            mDeviceSerialList = null;

            mDeviceList = new ArrayList<UsbDevice>();
            try {
                mDeviceSerialList = serialDevice.startPortScan();

            } catch (Exception e) {
                onRunError(e);
                return;
            }

            if (mDeviceSerialList.size() > 0) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onSerialPortResult(mDeviceSerialList);
                }
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError("연결된 SERIAL 단말기가 없습니다.");
                }
            }
            return;
        }


        if (mUsbManager != null) {
            clearDeviceList();

            // USB types: each attached device passing checkUSB lands in exactly one list, by
            // current permission. One scan can both report permitted devices and request
            // permission for the others; an error is raised only when both lists are empty.
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            UsbDevice device = null;

            while (iterator.hasNext()) {
                device = iterator.next();

                if (checkUSB(device) == true) {
                    if (!mUsbManager.hasPermission(device)) {
                        mDevicePermissionList.add(device);
                    }else {
                        mDeviceList.add(device);
                    }
                }
            }

            if (mDeviceList.size() > 0) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onSearchUSBResult(mDeviceList);
                }
            }

            if (mDevicePermissionList.size() > 0) {
                mCurrentState = DEV_STATE.STATE_DISCONNECTED;
                permissionCheck();
            }

            if (mDeviceList.size() == 0 && mDevicePermissionList.size() == 0 ) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError("연결된 USB 리더기가 없습니다.");
                }
            }
        } else {
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError("USB 지원하지 않는 기기");
            }
        }
    }

    @Override
    public void onRunError(Exception e) {
        // Nothing happens without a listener. Serial: only FileNotFoundException is reported, as
        // error 10009. USB: the link is released and onDisconnected raised only when the port is
        // still open and the message is one of the three request failures. Other errors are
        // dropped, though isAutoConnect is still cleared.
        if (AppState.deviceListener != null) {
            if (mDeviceType.equals(DEV_TYPE.SERIAL)  || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
                if( e instanceof FileNotFoundException){
                    if( null != AppState.deviceListener){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10009));
                    }
                    return;
                }
            }else {
                if (mUsbDevice != null) {
                    isAutoConnect = false;

                    if( (null != mUsbSerialPort) && mUsbSerialPort.isOpen() ){
                        if("USB get_status request failed".equals(e.getMessage()) ||
                                "Queueing USB request failed".equals(e.getMessage()) ||
                                "Waiting for USB request failed".equals(e.getMessage())){

                            releaseInterfaceForFindBaudrate();
                            mCurrentState = DEV_STATE.STATE_DISCONNECTED;
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onDisconnected(mUsbDevice);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 연결중인 장치의 속도 찾기 위한 동작시 timer 및 read,write attach 정리
     */
    public void releaseInterfaceForFindBaudrate(){
        isConnected = false;
        withIoManager = true;

        // The IO manager is stopped before the port it reads is closed, and the interface is
        // released before the connection is closed. Close errors are ignored so the rest of the
        // teardown still runs. serialDevice is disconnected whenever it exists, even for USB
        // types.
        if( null != serialDevice) serialDevice.requestDisconnectSerial();
        if( null != usbIoManager) usbIoManager.stop();
        if( null != mUsbSerialPort) {
            try {
                mUsbSerialPort.close();
            } catch (Exception e) {
            }
        }

        mUsbSerialPort = null;
        usbIoManager = null;

        if (DeviceConnector.errorTimer != null) {
            DeviceConnector.errorTimer.cancel();
            DeviceConnector.errorTimer = null;
        }

        if (mUsbConnection != null) {
            if (mUsbInterface != null) {
                mUsbConnection.releaseInterface(mUsbInterface);
            }

            mUsbConnection.close();
        }

        mUsbConnection = null;

        // Both receive buffers are emptied so bytes read before the teardown cannot join the next
        // frame.
        receiveBufferClear();
        receiveSignBufferClear();
    }

    @Override
    public void onNewData (int cnt, byte[] data){
        // Called with each chunk the reader delivers. Chunks gather in mReceiveBuffer until the
        // mode's check returns 2; results 0 and 1 just wait for more bytes. A chunk that would
        // overflow the 1024 bytes drops everything gathered so far along with itself.
        int datalen = data.length;
        StringUtils.toHex(data);

        if( COMM_READER.equals(COMM_MODE)){
            if( data.length > mReceiveBuffer.remaining() ){
                receiveBufferClear();
                return;
            }
            // receivePacketCnt must stay equal to the buffer's put position, because the checks
            // copy that many bytes from index 0.
            receivePacketCnt += data.length;
            mReceiveBuffer.put(data);
            StringUtils.toHex(mReceiveBuffer.array());

            if( 2 == checkPacketCRC() ){    //정상 응답처리
                readForDongle(mReceiveBuffer.array());
            }
        }
        else if( COMM_SIGNPAD.equals(COMM_MODE)){
            if( data.length > mReceiveBuffer.remaining() ){
                receiveBufferClear();
                return;
            }
            receivePacketCnt += data.length;
            mReceiveBuffer.put(data);
            StringUtils.toHex(mReceiveBuffer.array());

            // Sign pad and PIN pad replies end in ETX and an LRC. A complete frame goes to its
            // parser, which clears the buffer.
            if( 2 == checkPacketLRC() ){    //정상 응답처리
                readPadDataProcess(mReceiveBuffer.array());
            }
        }
        else if( COMM_PINPAD.equals(COMM_MODE)){

            StringUtils.toHex(data);

            if( data.length > mReceiveBuffer.remaining() ){
                receiveBufferClear();
                return;
            }
            receivePacketCnt += data.length;
            mReceiveBuffer.put(data);

            //데이터 조립 완료 패킷으로 판단
            if(2 == checkPacketLRC()) {
                StringUtils.toHex(mReceiveBuffer.array());
                readPinDataProcess(mReceiveBuffer.array());
            }
        }else if( COMM_REAL_SIGN.equals(COMM_MODE) ){

            StringUtils.toHex(data);

            // Signature mode: each chunk first goes to the 5120-byte sign buffer, and an overflow
            // there drops both buffers.
            if( data.length > mReceiveSignBuffer.length - receiveSignPacketCnt ){
                receiveSignBufferClear();
                receiveBufferClear();
                return;
            }

            System.arraycopy(data, 0, mReceiveSignBuffer, receiveSignPacketCnt, data.length);

            receiveSignPacketCnt += data.length;

            boolean isSignData = false;
            boolean isResponseData = false;

            // Scans from signDataFindStart for STX followed by 0xB1, which starts coordinate
            // records, or STX with 0xB2 three bytes later, which starts a pad reply. The first
            // match stops the scan, so each call treats the data as either coordinates or a reply,
            // not both.
            for(int i=signDataFindStart; i<receiveSignPacketCnt; i++){
                // The casts are needed because bytes are signed: 0xB1 as an int is 177, which no
                // byte value equals.
                if( (i + 1 < mReceiveSignBuffer.length && 0x02 == mReceiveSignBuffer[i] && (byte) 0xB1 == mReceiveSignBuffer[i+1]) ){
                    signDataFindStart = i;
                    isSignData = true;
                    break;
                }

                if( i + 3 < mReceiveSignBuffer.length && 0x02 == mReceiveSignBuffer[i] && (byte) 0xB2 == mReceiveSignBuffer[i+3]){
                    signDataResponseStart =  i;
                    isResponseData = true;
                    break;
                }
            }

            if( isSignData ){
                //실서명 좌표는 6바이트 단위
                int totalCount  = (receiveSignPacketCnt-signDataFindStart)/6;
                for( int idx=0; idx<totalCount; idx++){

                    int x = ByteFieldReader.readInt(mReceiveSignBuffer, signDataFindStart+2,1 );
                    int y = ByteFieldReader.readInt(mReceiveSignBuffer, signDataFindStart+3,1 );

                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onDrawSign(x , y, 128);
                    }

                    signDataFindStart += 6;

                    if(0xee == x && 0xee == y ){
                        receiveSignBufferClear();   //실서명 초기화
                    }
                }
            }

            if( isResponseData ){
                // When mReceiveBuffer is empty, signDataFindStart is first moved back by
                // findStartResponse. The reply is then copied from signDataResponseStart to the
                // end of the sign data, dropping the coordinate bytes in front. Later chunks are
                // appended whole, and the result is checked with checkPacketLRC like a sign pad
                // reply.
                if( 0 == receivePacketCnt){
                    signDataFindStart = findStartResponse();

                    int newArrayLen = receiveSignPacketCnt - signDataResponseStart;
                    if( newArrayLen > mReceiveBuffer.remaining() ){
                        receiveBufferClear();
                        receiveSignBufferClear();
                        return;
                    }
                    byte[] newArray = new byte[newArrayLen];

                    System.arraycopy(mReceiveSignBuffer, signDataResponseStart, newArray, 0, newArrayLen );

                    receivePacketCnt += newArrayLen;
                    mReceiveBuffer.put(newArray);

                }else {
                    if( data.length > mReceiveBuffer.remaining() ){
                        receiveBufferClear();
                        receiveSignBufferClear();
                        return;
                    }
                    receivePacketCnt += data.length;
                    mReceiveBuffer.put(data);
                }

                StringUtils.toHex(mReceiveBuffer.array());

                if(2 == checkPacketLRC()) {
                    readPadDataProcess(mReceiveBuffer.array());
                }
            }
        }
    }

    public void writeCommand(){
        // Serial: a failed write calls reConnectDevice, which rescans. USB: the write times out
        // after 2000 ms. On any exception the link is released and, if autoConnectDevice saved a
        // session, reconnected with it; otherwise onDisconnected is raised. The command in
        // mSendData is not written again after reconnecting.
        if (mDeviceType.equals(DEV_TYPE.SERIAL) || mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) {
            isConnected = true;

            if( !serialDevice.write(mSendData) ){
                reConnectDevice();
            }
        } else {
            try {
                mUsbSerialPort.write(mSendData, 2000);
            } catch (Exception e) {
                //쓰기 실패시 다시 연결한다.
                releaseInterfaceForFindBaudrate();
                mCurrentState = DEV_STATE.STATE_DISCONNECTED;
                if (mAutoDeviceData != null) {
                    autoConnectDevice(mAutoDeviceData, mUsbDevice);
                } else if (AppState.deviceListener != null) {
                    AppState.deviceListener.onDisconnected(mUsbDevice);
                }
            }
        }
    }

    private void receiveBufferClear(){
        // Writes receivePacketCnt zeros from position 0, then clears again, leaving position 0 and
        // the used bytes zeroed. The zeros matter because readForDongle and readPadDataProcess
        // receive the whole backing array, and readForDongle searches it to the end for ETX.
        if( 0 != receivePacketCnt ){
            if(null != mReceiveBuffer) {
                mReceiveBuffer.clear();
                mReceiveBuffer.put(new byte[receivePacketCnt]);
                mReceiveBuffer.clear();
            }
        }

        mReceiveBuffer.position();
        receivePacketCnt = 0;
        receiveIndex = 0;
    }

    private void receiveSignBufferClear(){
        // Resets every signature-mode position, so the next chunk in that mode is searched from
        // index 0.
        receiveSignPacketCnt = 0;
        realSignPosition = 0;

        detectIndex =0;
        realSignDataLen = 0 ;
        signDataFindStart = 0;
        signDataResponseStart = 0;
        signDataSendedStart = 0;
        if( null != mReceiveSignBuffer && 0 < mReceiveSignBuffer.length ){
            StringUtils.fillZero(mReceiveSignBuffer);
        }
    }

    private void readPadDataProcess(byte[] outData){
        StringUtils.toHex(outData);

        // Byte 3 of a pad frame is the command. After the switch both receive buffers are cleared,
        // so each frame is handled once.
        switch (outData[3]) {

            case -68:
                AppState.deviceListener.onSignPadCancel();
                break;

            case -45:
                // Info reply: the whole frame goes to DeviceInfoItem. Setting mDeviceInfoItem here
                // is what ends a running findBaudrate search at its next timer tick.
                mDeviceInfoItem = new DeviceInfoItem(outData, 0, outData.length, 3);
                //Set Used PortName
                if (mDeviceType.equals(DEV_TYPE.SERIAL)) {
                    mDeviceInfoItem.setPortName(mPortName);
                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                } else {
                    mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                }

                mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                }
                break;

            case 4:
                break;

            case 6:
                // An acknowledgement means initialisation finished only when the last command was
                // sendCommandPadInit; then onSignPadInit gets the key that call stored. After any
                // other command it is ignored.
                if( -96 == command_sub_id){
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onSignPadInit(mInitForCommand);
                    }
                }
                break;

            case 21:
            case 27:
                break;

            //서명값 반환
            case -79:
            case -78: {
                // Bytes 4 to 11 are read and discarded. The result code is at 12 to 13 and the
                // signature length at 20 to 21. The bounds test keeps the first 22 bytes, the
                // signature, 1 byte and a 32-byte field inside the array, so in the 1024-byte
                // buffer the longest accepted signature is 969 bytes.
                StringUtils.bytesToString(outData, 4, 1);
                StringUtils.bytesToString(outData, 5, 2);
                StringUtils.bytesToString(outData, 7, 3);
                StringUtils.bytesToString(outData, 10, 2);
                String resultCode = StringUtils.bytesToString(outData, 12, 2);
                int signLength = StringUtils.parseLength(outData, 20, 2);
                if( signLength < 0 || signLength > outData.length - (22 + 1 + 32) ){
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError("");
                    }
                    break;
                }
                byte[] signData = new byte[signLength];
                System.arraycopy(outData, 22, signData, 0, signLength);
                // The result is the 2-character code, the literal "S1", the 32 characters after
                // the signature and one skipped byte, then the signature in hex. With a 3-byte
                // signature at 22 to 24, the 32 characters are read from 26.
                String signResult = resultCode + "S1" + StringUtils.bytesToString(outData, signLength + 1 + 22, 32) + StringUtils.toHex(signData);
                AppState.deviceListener.onSigned(signResult);
                // The end-of-transmission command goes out at once. It clears both buffers and
                // sets sign pad mode itself, before the clears that follow this switch.
                sendCommandPadSignEOT();
                StringUtils.fillZero(outData);
                break;
            }

            //서명패드 리더기능
            case -77:
                // Only when byte 4 is 0 does the listener get the 1-character field at 5 and the
                // 37 characters from 7; byte 6 is not read.
                if( 0 == outData[4] ){
                    String triData = StringUtils.bytesToString(outData, 5,1);
                    String triLength = StringUtils.bytesToString(outData, 7,37);
                    AppState.deviceListener.onSamsungPay(triData,triLength);
                }
                StringUtils.fillZero(outData);
                break;

            default:
                // Any other command is reported as an unknown error with an empty message.
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError("");
                }
                break;
        }

        receiveBufferClear();
        receiveSignBufferClear();
    }

    private void readPinDataProcess(byte[] readBuffer){
        // PIN pad replies: -9 and -1 hand the whole frame to onPin. Case 6 calls onPinInit and
        // falls into case 21, so it calls it twice, while 21 calls it once. Every path clears the
        // buffer; the default returns right after its own clear.
        switch (readBuffer[3]) {
            case -9:
            case -1:
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onPin(readBuffer);
                }
                break;

            case 6:
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onPinInit("");
                }
                // falls through
            case 21:
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onPinInit("");
                }
                break;

            default:
                receiveBufferClear();
                return;
        }
        receiveBufferClear();
    }

    @Override
    public void sendCommandCheckVerify(){
        super.sendCommandCheckVerify();
        // CAT device types return here without writing, as in every command override below except
        // sendCommandInsertDongleKey, which reports error 10010. Otherwise each command follows
        // one pattern. It sets the reply mode and clears the buffer before writing, so the reply
        // is parsed from index 0, and then records the port name or USB serial in singularity.
        if( (mDeviceType.equals(DEV_TYPE.CAT_USB))  || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }

        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeDongleVerify();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            // USB commands are gated on mUsbConnection, serial ones on the port from serialDevice.
            // Without it, error 10010 is reported and nothing is sent.
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();
                byte[] sendData = MultiPadPacket.makeDongleVerify();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandGetDeviceInfo() {
        super.sendCommandGetDeviceInfo();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Reader mode, so the reply is checked with checkPacketCRC and parsed by
                // readForDongle.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeDongleInfo();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();
                byte[] sendData = MultiPadPacket.makeDongleInfo();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    /**
     * 단말기 상태 요청
     */
    @Override
    public void sendCommandGetDeviceStatus(){
        super.sendCommandGetDeviceStatus();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.dongleStatus();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();
                byte[] sendData = MultiPadPacket.dongleStatus();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                // getUsbSerialNum gives "" without permission, so singularity can end up empty on
                // USB.
                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandInsertDongleKey(String data, byte[] keyValue){
        super.sendCommandInsertDongleKey(data,keyValue);

        // Unlike the other commands, CAT types report error 10010 here. A missing port or
        // connection sends nothing and reports nothing.
        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
            }
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                // The key bytes are Base64-encoded without line breaks before framing; data goes
                // into the frame as given.
                byte[] bytesData =  Base64.encode(keyValue, Base64.NO_WRAP);

                byte[] sendData = MultiPadPacket.makeIPEKExchange(data, bytesData);

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] bytesData =  Base64.encode(keyValue, Base64.NO_WRAP);

                byte[] sendData = MultiPadPacket.makeIPEKExchange(data, bytesData);

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            }
        }
    }

    @Override
    public void sendCommandKeyExchange(byte[] keyTable){
        super.sendCommandKeyExchange(keyTable);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                // The key table also goes out Base64-encoded without line breaks.
                byte[] bytesData =  Base64.encode(keyTable, Base64.NO_WRAP);
                byte[] sendData = MultiPadPacket.makeKeyExchange(bytesData);
                if (null != mSendData) {
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] bytesData =  Base64.encode(keyTable, Base64.NO_WRAP);
                byte[] sendData = MultiPadPacket.makeKeyExchange(bytesData);

                if (null != mSendData) {
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadDongleLogon(){
        super.sendCommandPadDongleLogon();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Sign pad mode with both buffers cleared, since the reply comes through
                // checkPacketLRC. findBaudrate sends this at each rate it probes.
                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -46;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = MultiPadPacket.makePadLogon();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -46;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = MultiPadPacket.makePadLogon();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadInit(String key){
        super.sendCommandPadInit(key);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                // The key is stored before sending because the acknowledgement handler in
                // readPadDataProcess hands it to onSignPadInit. makePadInit takes no key, so it is
                // not sent.
                mInitForCommand = key;

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -96;      //전송한 명령에 따라 수신 응답 처리
                byte[] sendData = MultiPadPacket.makePadInit();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;

                }
                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                mInitForCommand = key;

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -96;      //전송한 명령에 따라 수신 응답 처리
                byte[] sendData = MultiPadPacket.makePadInit();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadMSTFlag(String pointNo, boolean isOn){
        super.sendCommandPadMSTFlag(pointNo, isOn);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -92;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData;

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                // pointNo picks the frame and mode. Text containing "IC" uses the reader flag
                // frame in reader mode, even "IC MS"; text with "MS" but no "IC" uses the flag
                // frame in sign pad mode.
                if( pointNo.contains("IC")){
                    COMM_MODE = COMM_READER;
                    sendData = MultiPadPacket.makePadReaderFlag(isOn);
                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                }else if( !pointNo.contains("IC") && pointNo.contains("MS")){
                    COMM_MODE = COMM_SIGNPAD;
                    sendData = MultiPadPacket.makePadMSTFlag(isOn);
                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                }

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -92;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData;

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                if( pointNo.contains("IC")){
                    COMM_MODE = COMM_READER;
                    sendData = MultiPadPacket.makePadReaderFlag(isOn);

                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                }else if( !pointNo.contains("IC") && pointNo.contains("MS")){
                    COMM_MODE = COMM_SIGNPAD;
                    sendData = MultiPadPacket.makePadMSTFlag(isOn);

                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                }

                writeCommand();
                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadMSTRequest(String pointNo, String data1, String data2, int dataSeq){
        super.sendCommandPadMSTRequest(pointNo,data1,data2, dataSeq);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) ||  (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }

        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                // command_sub_id -93 is recorded, but readPadDataProcess acts only on -96, so this
                // reply is handled by its command byte alone.
                command_sub_id = -93;      //전송한 명령에 따라 수신 응답 처리
                byte[] sendData = MultiPadPacket.makePadRequestMST(pointNo, data1, data2, dataSeq);
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -93;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = MultiPadPacket.makePadRequestMST(pointNo, data1, data2, dataSeq);
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadSignCancel(){
        super.sendCommandPadSignCancel();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                // Switching to sign pad mode ends signature-mode parsing, so any coordinate bytes
                // still arriving go through checkPacketLRC instead.
                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -84;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = MultiPadPacket.makePadCancel();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -84;      //전송한 명령에 따라 수신 응답 처리
                byte[] sendData = MultiPadPacket.makePadCancel();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadSignEOT(){
        super.sendCommandPadSignEOT();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                // Leaves command_sub_id as it was. readPadDataProcess calls this right after a
                // signature result, so it then runs inside that frame's parsing.
                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                byte[] sendData = MultiPadPacket.makePadEOT();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                byte[] sendData = MultiPadPacket.makePadEOT();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadSignRequest(String pointNo, String amount, String currency, String totalCashBackAmount, String curTotCashBackAmount, String totCashBackSurTax, String paySerialNo){
        super.sendCommandPadSignRequest(pointNo,amount,currency, totalCashBackAmount, curTotCashBackAmount, totCashBackSurTax, paySerialNo);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) ||  (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                // Signature mode: the reply lands in mReceiveSignBuffer first, where onNewData
                // splits coordinate records from the pad's answer.
                COMM_MODE = COMM_REAL_SIGN;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -95;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = null;
                // Only the text before the first "=" is sent as the amount: "1000=5" sends "1000".
                if( amount.contains("=")){
                    String[] msg = amount.split("=");
                    sendData = MultiPadPacket.makePadRequestSign(pointNo, msg[0], currency, totalCashBackAmount, curTotCashBackAmount, totCashBackSurTax, paySerialNo);
                }else {
                    sendData = MultiPadPacket.makePadRequestSign(pointNo, amount, currency, totalCashBackAmount, curTotCashBackAmount, totCashBackSurTax, paySerialNo);
                }

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_REAL_SIGN;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -95;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = null;
                if( amount.contains("=")){
                    String[] msg = amount.split("=");
                    sendData = MultiPadPacket.makePadRequestSign(pointNo, msg[0], currency, totalCashBackAmount, curTotCashBackAmount, totCashBackSurTax, paySerialNo);
                }else {
                    sendData = MultiPadPacket.makePadRequestSign(pointNo, amount, currency, totalCashBackAmount, curTotCashBackAmount, totCashBackSurTax, paySerialNo);
                }

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPadSignResponse(){
        super.sendCommandPadSignResponse();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) ||  (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {

                // Returns to sign pad mode and records -94, ending signature-mode parsing.
                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -94;      //전송한 명령에 따라 수신 응답 처리

                byte[] sendData = MultiPadPacket.makePadEnterSign();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_SIGNPAD;
                receiveBufferClear();
                receiveSignBufferClear();

                command_sub_id = -94;      //전송한 명령에 따라 수신 응답 처리
                byte[] sendData = MultiPadPacket.makePadEnterSign();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPayDisposition(String readerData, boolean isSamSung, String orderNo, String amount, String curency, String cashAmount, String pinExFlag){
        super.sendCommandPayDisposition(readerData, isSamSung, orderNo, amount, curency, cashAmount, pinExFlag);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Only mReceiveBuffer is cleared; the sign buffer keeps its bytes, which reader
                // mode never reads.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.make2ndAcRequest(readerData, isSamSung, orderNo, amount, curency, cashAmount, pinExFlag);
                if (null != mSendData) {
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.make2ndAcRequest(readerData, isSamSung, orderNo, amount, curency, cashAmount, pinExFlag);

                if (null != mSendData) {
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPinAlive(){
        super.sendCommandPinAlive();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Sends the same frame as sendCommandPinVersion. PIN pad mode sends the reply
                // through checkPacketLRC and readPinDataProcess.
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinVersion();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinVersion();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }

    }

    @Override
    public void sendCommandPinBoot(){
        super.sendCommandPinBoot();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinBoot();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinBoot();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }

    }

    @Override
    public void sendCommandPinClear(){
        super.sendCommandPinClear();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Like the other PIN commands, only mReceiveBuffer is cleared, since PIN pad mode
                // never reads the sign buffer.
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinClear();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinClear();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPinConfirm(){
        super.sendCommandPinConfirm();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinConfirm();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinConfirm();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }

    }

    @Override
    public void sendCommandPinInit(String initType){
        super.sendCommandPinInit(initType);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // initType reaches only the superclass; makePinInit takes no argument.
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinInit();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinInit();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPinMachineNumber(){
        super.sendCommandPinMachineNumber();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinMachineNumber();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinMachineNumber();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPinRequest(boolean isDeepSleep, String accountName, String accountNumber, String currency){
        super.sendCommandPinRequest(isDeepSleep,accountName,accountNumber, currency);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // The deep-sleep flag, account name, account number and currency all go into the
                // frame builder.
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinRequest(isDeepSleep, accountName, accountNumber, currency);

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinRequest(isDeepSleep, accountName, accountNumber, currency);

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandPinVersion(){
        super.sendCommandPinVersion();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if ( (mDeviceType.equals(DEV_TYPE.SERIAL))  ) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinVersion();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if ( mUsbConnection != null ) {

                COMM_MODE = COMM_PINPAD;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makePinVersion();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandReTryRequest(){
        super.sendCommandReTryRequest();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // sendCommandRequestCardData also sends this in place of a new card request when
                // the last event was 753672.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeReTryRequest();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeReTryRequest();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandReadTagUID(){
        super.sendCommandReadTagUID();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Reader mode; readDongleDataProcess turns a field -44 reply into onTagResult.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeReadTagUID();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeReadTagUID();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandRequestCardData(String outData, boolean isAnyCard, boolean isMSCard, boolean isRFCard, boolean isISO14443Card, boolean isISO18000Card, String amount, String quota, String amountOfTax, String serviceAmount){

        super.sendCommandRequestCardData(outData, isAnyCard, isMSCard, isRFCard, isISO14443Card, isISO18000Card, amount, quota, amountOfTax,serviceAmount);

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                // When the last event item holds 753672, a retry is sent and the card arguments go
                // unused. The item keeps that code until a later reply replaces mDeviceEventItem,
                // so repeated calls keep sending retries.
                if( (mDeviceEventItem != null) && (mDeviceEventItem.getState() == 753672)){
                    sendCommandReTryRequest();

                } else {
                    receiveBufferClear();
                    byte[] sendData = MultiPadPacket.makeTransRequest(outData, true, isAnyCard, isMSCard, isRFCard, isISO14443Card, isISO18000Card, amount, quota, amountOfTax, serviceAmount);

                    if( null != mSendData ){
                        StringUtils.fillZero(mSendData);
                        mSendData = null;
                    }

                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                    writeCommand();

                    singularity = mPortName;
                }
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                if( (mDeviceEventItem != null) && (mDeviceEventItem.getState() == 753672)){
                    sendCommandReTryRequest();
                } else {
                    receiveBufferClear();
                    byte[] sendData = MultiPadPacket.makeTransRequest(outData, true, isAnyCard, isMSCard, isRFCard, isISO14443Card, isISO18000Card, amount, quota, amountOfTax, serviceAmount);

                    if( null != mSendData ){
                        StringUtils.fillZero(mSendData);
                        mSendData = null;
                    }

                    mSendData = new byte[sendData.length];
                    System.arraycopy(sendData,0,mSendData,0,sendData.length);
                    writeCommand();

                    singularity = getUsbSerialNum();

                }
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    @Override
    public void sendCommandRequestQRBarcode(){
        super.sendCommandRequestQRBarcode();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Reader mode; a field -29 reply with command 18 is what readDongleDataProcess
                // passes to onQRBarcodePay.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeTransRequestQRBarcode();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                writeCommand();

                singularity = mPortName;
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeTransRequestQRBarcode();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);
                writeCommand();

                singularity = getUsbSerialNum();

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }

    /**
     * 단말 기기 초기화
     */
    @Override
    public void sendCommandResetDongle(){
        super.sendCommandResetDongle();

        if( (mDeviceType.equals(DEV_TYPE.CAT_USB)) || (mDeviceType.equals(DEV_TYPE.CAT_SERIAL)) ){
            return;
        }
        if (mDeviceType.equals(DEV_TYPE.SERIAL)) {  //Serial 단말
            if (serialDevice.getSerialPort() != null) {
                // Writes the frame itself rather than through writeCommand, so a failed write
                // never starts a reconnect; readDongleDataProcess sends this from several error
                // paths. USB write errors are dropped without a report.
                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeDongleInit();
                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                if( null != mUsbConnection ){
                    try {
                        mUsbSerialPort.write(mSendData, 0);
                    }catch (Exception ex){
                    }

                }else if (serialDevice.getSerialPort() != null) {
                    if( !serialDevice.write(mSendData)){
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                        }
                    }
                }
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        } else {        //USB 단말
            if (mUsbConnection != null) {

                COMM_MODE = COMM_READER;
                receiveBufferClear();

                byte[] sendData = MultiPadPacket.makeDongleInit();

                if( null != mSendData ){
                    StringUtils.fillZero(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[sendData.length];
                System.arraycopy(sendData,0,mSendData,0,sendData.length);

                if( null != mUsbConnection ){
                    try {
                        mUsbSerialPort.write(mSendData, 0);
                    }catch (Exception ex){
                    }

                }else if (serialDevice.getSerialPort() != null) {
                    if( !serialDevice.write(mSendData)){
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                        }
                    }
                }

            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                }
            }
        }
    }


    /**
     * The four overrides from here to the end only delegate to DeviceConnector.
     */
    @Override
    public void sendCommandMakeAck() {
        super.sendCommandMakeAck();
    }

    @Override
    public void sendCommandRequestPin(){
        super.sendCommandRequestPin();
    }

    @Override
    public void sendCommandSendPIN(String cardNo){
        super.sendCommandSendPIN(cardNo);
    }


    @Override
    public void stopSerialThread(){
        super.stopSerialThread();
    }

}
