/*
 * Drives a card-reader dongle attached either over USB, through a USB-serial driver and a
 * background SerialInputOutputManager, or over a serial port through SERIAL_DEVICE, and turns its
 * replies into callbacks on AppState.deviceListener. A connection starts with startScan and then
 * one of two calls: connectDevice probes baud rates in findBaudrate until a device-info reply
 * arrives, while autoConnectDevice reuses the rate saved in a DeviceSession. Each sendCommand
 * method wipes and replaces mSendData, and writeCommand frames it according to mCurrentVenderId.
 * Incoming bytes reach onNewData and are reassembled into mReceiveBuffer by parsingHID or
 * parsingFTDI. Once complete they go through readForDongle to readDongleDataProcess, which
 * dispatches on the command byte, while write and transport failures release the port through
 * releaseInterfaceForFindBaudrate and then either reconnect or report a disconnect.
 */
package com.briberel.win4pos.device;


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
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.briberel.win4pos.R;
import com.briberel.win4pos.device.usb.UsbSerialDriver;
import com.briberel.win4pos.device.usb.UsbSerialPort;
import com.briberel.win4pos.device.usb.UsbSerialProber;
import com.briberel.win4pos.device.usb.usbutils.SerialInputOutputManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

import app.settings.DeviceSettingFragment;

import app.payment2.DeviceSession;

import app.matrix.ByteSlicer;

import util.AppState;
import codec.ByteFieldReader;
import app.payment.core.AppLog;
import calc.OffsetMath;
import app.payment.core.StringUtils;




/**
 * Implements SerialInputOutputManager.Listener, so the manager started in findBaudrate or
 * autoConnectDevice delivers received bytes to onNewData and transport failures to onRunError.
 * Fields such as mCurrentState, mDeviceType, serialDevice, isConnected, mDeviceInfoItem,
 * errorTimer and standardBaudRates come from DeviceConnector.
 */
public class USB_DEVICE extends DeviceConnector implements SerialInputOutputManager.Listener {
    private String TAG                          = "USB_DEVICE";
    private static IntentFilter mPermissionFilter;
    /**
     * Static, so the broadcast PendingIntent is built by the first instance's constructor and
     * reused by every later instance; permissionCheck hands it to UsbManager.requestPermission so
     * each grant result comes back as a broadcast.
     */
    private static PendingIntent mPermissionIntent;
    /**
     * UI context used for the Toast in startScan and for AppLog; system services and string
     * resources go through mAppContext instead. setUICallbackHandler can replace it.
     */
    private Context mContext;

    private UsbManager mUsbManager;
    /**
     * Opened in findBaudrate or autoConnectDevice on the first port of the probed driver, and
     * closed and set to null by releaseInterfaceForFindBaudrate.
     */
    private UsbSerialPort mUsbSerialPort;
    private UsbInterface mUsbInterface;
    /**
     * A null connection means no USB device is open; the command methods check it for non-serial
     * types and report error 10010 instead of writing.
     */
    public UsbDeviceConnection mUsbConnection;
    public UsbDevice mUsbDevice;
    private ArrayList<String> mDeviceSerialList;
    /**
     * Rebuilt by clearDeviceList on each USB scan: mDeviceList holds matching devices that already
     * have permission and is the very list passed to onSearchUSBResult, while
     * mDevicePermissionList holds those still waiting for permission.
     */
    private ArrayList<UsbDevice>mDeviceList;
    private ArrayList<UsbDevice>mDevicePermissionList;

    /** USB QINHENG 관련 **/
    private SerialInputOutputManager.Listener mIOListener;
    private SerialInputOutputManager usbIoManager;
    /**
     * True means the next port opening must create and start a new SerialInputOutputManager;
     * opening sets it false and releaseInterfaceForFindBaudrate sets it back, so one manager runs
     * per opened port.
     */
    private boolean withIoManager               = true;

    /**
     * Set by autoConnectDevice and cleared by connectDevice, reConnectDevice and the give-up path
     * of onRunError.
     */
    boolean isAutoConnect                       = false;
    /**
     * Session saved by autoConnectDevice; reconnectAfterWriteFailure reconnects with it when a USB
     * write fails and falls back to onDisconnected when it is null.
     */
    private DeviceSession mAutoDeviceData;
    private Handler mCallbackHandler;
    /**
     * Chooses the write framing in writeCommand and sendCommandResetDongle: 7602 uses split
     * HID-style frames, 1027 writes the packet unchanged and 0 writes through serialDevice. It
     * starts at 0 and changes only when a USB port is opened, which is why serial types take the 0
     * branch.
     */
    private int     mCurrentVenderId;

    /**
     * Counts reconnects made by onRunError for the three listed USB transfer errors; once it
     * reaches 3, onRunError stops reconnecting and moves to its disconnect path.
     */
    public int retryConnectCount;

    /**
     * Packet for writeCommand to send. Each command method wipes the previous packet with
     * StringUtils.wipe before replacing it with a fresh copy of the newly built one.
     */
    public byte[]                               mSendData;
    private File serialPort;

    /**
     * Rate last tried by findBaudrate or taken from the session in autoConnectDevice; it is
     * stamped onto every DeviceInfoItem built from a reply. Opening a vendor 7602 port sets no
     * line parameters and leaves this value as it was.
     */
    public int mFoundBaudRate                   = 0;
    /**
     * Index into standardBaudRates for the next probe; it rises by one per failed rate and returns
     * to 0 on success or after the last rate fails.
     */
    public int baudRateIndex                    = 0;
    /**
     * Timer of the probe in progress; findBaudrate cancels the previous one before arming another,
     * so only one is waiting at a time.
     */
    private CountDownTimer findBaudTimer        = null;


    private final int MAX_USB_BUFFER            = 1024;
    /**
     * Shared reassembly buffer for incoming packets. Its backing array is what readForDongle and
     * the listeners receive, and receiveBufferClear zeroes all 1024 bytes between packets.
     */
    public ByteBuffer mReceiveBuffer            = ByteBuffer.allocate(MAX_USB_BUFFER);
    private int mMaxWriteBuffer                 = 0;
    /**
     * Endpoint max packet size minus one, set when a USB port opens; it is the length of each
     * HID-style frame built in writeCommand and sendCommandResetDongle, so a 64-byte endpoint
     * gives 63-byte frames.
     */
    private int mMaxReadBuffer                  = 0;
    /**
     * Meaning depends on the path: parsingFTDI adds every received byte to it, while parsingHID
     * overwrites it with the total frame count from each frame header. receiveIndex holds the HID
     * frame index from the same header.
     */
    public int receivePacketCnt                 = 0;
    public int receiveIndex                     = 0;
    /** 업체 식별번호 **/
    private String mCompanyNo                   = "";
    /**
     * Like mCompanyNo, copied onto the DeviceInfoItem of a successful command 17 reply after
     * trimming, and only when not empty.
     */
    private String mCatId                       = "";
    boolean isInsertICCard                      = false;
    private boolean isPermissionPopup           = false;
    /**
     * Set true only when a command 19 reply succeeds, and false when a command 18 or 19 reply
     * fails.
     */
    private boolean isKeyDownloadCompleted      = false;

    /** Serial ports **/
    public String mPortName                     = "";
    DeviceSettingFragment mSetDeviceFragment;

    /**
     * pContext supplies the UsbManager and the package name, pUIContext is kept for UI use. The
     * type starts as USB, so setDeviceType must run before any serial use, because serialDevice is
     * only created there in this class.
     */
    public USB_DEVICE(Context pContext, Context pUIContext){
        super();
        mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;

        mAppContext = pContext;
        mContext    = pUIContext;
        mIOListener = this;
        mDeviceType = DeviceFiserv.DEV_TYPE.USB;

        // May be null on a device without USB host support; startScan shows a Toast and stops in
        // that case.
        mUsbManager = (UsbManager)mAppContext.getSystemService(Context.USB_SERVICE);

        //퍼미션 요청을 위한 데이터 설정
        Intent tIntent = new Intent("com.briberel.win4pos.USB_PERMISSION");
        // From UPSIDE_DOWN_CAKE on, a mutable PendingIntent may not wrap an implicit intent, so
        // the action intent is tied to this app's package there. FLAG_MUTABLE lets the system add
        // the device and grant-result extras to the broadcast.
        if(Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT){
            tIntent.setPackage(mAppContext.getPackageName());
        }
        // Only the first instance creates the PendingIntent, with request code 0; later instances
        // reuse it even when constructed with a different context.
        if( mPermissionIntent == null ) {
            mPermissionIntent = PendingIntent.getBroadcast(mAppContext, 0, tIntent, PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * 기존 장치 리스트 비우기
     */
    private void clearDeviceList(){
        // The old lists are cleared in place before being replaced, so a list a listener kept from
        // an earlier onSearchUSBResult call becomes empty at the next USB scan.
        if( mDevicePermissionList != null ){
            mDevicePermissionList.clear();
            mDevicePermissionList = null;
        }
        mDevicePermissionList = new ArrayList<UsbDevice>();
        if( mDeviceList != null ){
            mDeviceList.clear();
            mDeviceList = null;
        }
        mDeviceList = new ArrayList<UsbDevice>();
    }

    /**
     * 수신된 패킷을 검증하고 명령별 처리로 넘김
     * @param buffer
     */
    private void readForDongle(byte[] buffer) {
        // Called with the whole 1024-byte backing array of mReceiveBuffer, not only the received
        // bytes. As read here, byte 6 is the packet type, byte 9 the command and byte 10 the
        // result: types -31 and -29 go to readDongleDataProcess, type 21 reports 10005 and any
        // other type 10007. Every path leaves the receive buffer cleared, either directly before
        // returning or through the finally block.
        StringUtils.bytesToHex(buffer);

        // A reply starting with byte 13 is reported as 10003. This return and the ETX check below
        // both come before the try, so they clear the receive buffer themselves.
        if(13 == buffer[0]){
            if (AppState.deviceListener != null){
                AppState.deviceListener.onUnKnowError(getErrorMessage(10003));
            }
            receiveBufferClear();
            return;
        }
        /** ETX 찾기 **/
        int ETX = 0;
        // The loop keeps the last 0x03 in the array, not the first. A packet ending with 0x03 at
        // index 40 gives ETX 40; if the only 0x03 sits at index 5, or there is none and ETX stays
        // 0, the reply is rejected as 10004.
        for(int i=0;i<buffer.length;i++){
            if( 3 == buffer[i] ){
                ETX = i;
            }
        }
        if(ETX < 9){
            /** 응답 한 값이 잘못되었음. **/
            if (AppState.deviceListener != null){
                AppState.deviceListener.onUnKnowError(getErrorMessage(10004));
            }
            receiveBufferClear();
            return;
        }
        int STR_PIN_CNT = buffer[7];
        int STR_TYPE_CNT= buffer[8];

        /**************************************************** 아래부터 정상 구간 ****************************************************/
        try{
            if(buffer.length >= 9){
                byte byType = buffer[6];
                byte byCmd  = buffer[9];
                ByteFieldReader.logByte(byType);
                ByteFieldReader.logByte(byCmd);
                // Java bytes are signed, so -31 and -29 match 0xE1 and 0xE3 on the wire, and the
                // -50, -32 and -1 used in readDongleDataProcess match 0xCE, 0xE0 and 0xFF.
                if(byType == -31 || byType == -29){
                    readDongleDataProcess(byCmd, buffer);
                    receiveBufferClear();
                }else if(byType == 21){
                    receiveBufferClear();
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                    }
                }else{
                    receiveBufferClear();
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10007));
                    }
                }
            }else{
                receiveBufferClear();
            }
        } catch (NullPointerException e) {
            mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
            if (AppState.deviceListener != null){
                AppState.deviceListener.onDisconnected(mUsbDevice);
            }
        } catch (IndexOutOfBoundsException e) {
            if (AppState.deviceListener != null){
                AppState.deviceListener.onUnKnowError(getErrorMessage(10004));
            }
        }finally {
            receiveBufferClear();
        }
    }

    /**
     * 전달되어진 데이터로 이벤트 진행 상태처리
     * @param byteCmd
     * @param buffer
     */
    private void readDongleDataProcess(byte byteCmd, byte[] buffer) {
       // Dispatches on the command byte at index 9. Most branches read a 4-byte result code at 11
       // and a device-info block whose 2-byte length sits at 15 and whose data starts at 17,
       // rebuild mDeviceInfoItem from it, then stamp the port name or USB serial number,
       // connection type and mFoundBaudRate. The 2-byte unDataLength at 7 is used only by the
       // command 17 and 65 branches. Setting mDeviceInfoItem is also what ends a running baud-rate
       // probe in findBaudrate, and early returns still leave the buffer cleared by readForDongle.
       int unDataLength = StringUtils.bytesToInt(buffer , 7 , 2);
        switch (byteCmd){
            /** PIN 이벤트 **/
            case -1:{
                // Command -1. The info block is built before the listener check; with result byte
                // 0 only codes 753696 to 753712 inclusive go to onPinEvent, so 753700 is forwarded
                // and 753713 dropped, while result byte -50 forwards any code as a device event.
                ByteFieldReader.toHex(buffer);
                int nResCode    = StringUtils.bytesToInt(buffer , 11 , 4);
                int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                // Only SERIAL takes the port-name branch; any other type reads the serial number
                // from mUsbDevice, which must then be non-null. CAT types never reach this method
                // because onNewData ignores their data.
                if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                    mDeviceInfoItem.setPortName(mPortName);
                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                }else{
                    mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                    mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                }
                mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                if (AppState.deviceListener == null){
                    receiveBufferClear();
                    return;
                }
                if( 0 == buffer[10] ){
                    if( nResCode >= 753696 && nResCode <= 753712 ){
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onPinEvent(new DevicePinEventItem(nResCode, buffer), new DeviceInfoItem());
                        }else{
                            mDeviceEventItem = new DeviceEventItem(nResCode);
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }
                        }
                    }
                }else if( -50 == buffer[10] ){
                    mDeviceEventItem = new DeviceEventItem(nResCode);
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                    }
                }
                break;
            }
            /** 초기화 및 서비스유효성, 제조사,버전,시리얼번호 결과값 **/
            case 17:{
                // Command 17 answers the device-info request that findBaudrate waits for. With
                // result byte 0 the info block is read from offset 9 using the length at 7 and 8,
                // the company number and CAT id are added when set, and onDeviceInfo fires. On any
                // other result byte the block at 17 is built and only code 753672 is forwarded, as
                // a device event.
                int dataLen = buffer.length;
                /** 로그 메시지 출력 **/
                ByteFieldReader.toHex(buffer);
                if( 0 == buffer[10] ) {
                    /** 결과 값 정상갑임. **/
                    int nResCode = StringUtils.bytesToInt(buffer , 11 , 4);
                    mDeviceEventItem = new DeviceEventItem(nResCode);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 9, unDataLength, 0);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    if( ! StringUtils.isEmpty(mCompanyNo)){
                        mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                    }
                    if( ! StringUtils.isEmpty(mCatId)){
                        mDeviceInfoItem.setCatId(mCatId.trim());
                    }
                    StringUtils.isEmpty(mDeviceInfoItem.getDeviceVersion());
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                    }
                }else{
                    int nResCode = StringUtils.bytesToInt(buffer , 11 , 4);
                    mDeviceEventItem = new DeviceEventItem(nResCode);
                    int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    if(753672 == nResCode){
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }
                }
                break;
            }
            /** IC 카드 데이터 - 소켓에 카드 삽입을 인식 하는 이벤트*/
            case 33:{
                // Command 33 carries card data. Card kind "C" goes to onICCardPay and "S" to
                // onFallbackPay or onMSCardPay depending on nFallback; any other kind reaches no
                // listener. Any exception while parsing inside the try, such as non-digit length
                // text or an index past the array, ends in onCardReadFail. A non-zero result byte
                // is handled in the else branch below from the result code alone.
                isInsertICCard = true;
                if( 0 == buffer[10] ) {
                    try{
                        int nICCardFlag     = ByteFieldReader.readUnsigned(buffer, 11, 2);

                        /** LOG **/
                        ByteFieldReader.toHex(buffer);
                        /** Track 2 Length **/
                        int nTr2Len         = Integer.parseInt(ByteFieldReader.readString(buffer, 19, 2));
                        // Track 2 is a two-digit ASCII length at 19 followed by Base64 text that
                        // is decoded before use: with "16" in bytes 19 and 20, the text spans
                        // sixteen characters from index 21 and the card-kind character sits at
                        // index 37.
                        int FS2_INDEX       = 19 + 2;

                        /** Track 2 Data **/
                        String sTr2Data     = ByteFieldReader.readString(buffer, FS2_INDEX, nTr2Len);
                        sTr2Data            = new String(Base64.decode(sTr2Data, Base64.NO_WRAP));
                        /** MSR/IC 구분 **/
                        int nCardKindIdx    = FS2_INDEX + nTr2Len;
                        String sCardKind    = ByteFieldReader.readString(buffer, nCardKindIdx, 1);

                        /** 길이 필드가 앞에 붙은 가변 영역 4개를 건너뜀 **/
                        int nOptionIdx      = OffsetMath.advance(nCardKindIdx, 1, 2, 4);
                        // Each step reads a four-character decimal length at the current index and
                        // jumps past those four characters plus that many bytes; with nOptionIdx
                        // at 50 holding "0012", nSetID becomes 66. The last step adds a further 2.
                        int nSetID          = nOptionIdx + 4 + Integer.parseInt(ByteFieldReader.readString(buffer , nOptionIdx , 4));
                        int nWeightIdx      = nSetID + 4 + Integer.parseInt(ByteFieldReader.readString(buffer , nSetID , 4));
                        int nCardDataIdx    = nWeightIdx + 4 + Integer.parseInt(ByteFieldReader.readString(buffer , nWeightIdx , 4));
                        int nTr2INDEX       = nCardDataIdx + 4 + Integer.parseInt(ByteFieldReader.readString(buffer , nCardDataIdx , 4)) + 2;
                        ByteFieldReader.readString(buffer, nTr2INDEX, 4);
                        // Skips fixed-width fields totalling 60 bytes after the four-character
                        // field at nTr2INDEX; sEncYN is the next character and sFlag lies 19 bytes
                        // beyond it.
                        nTr2INDEX           += (4 + 1 + 1 + 1 + 1 + 12 + 10 + 16 + 12 + 2);
                        String sEncYN       = ByteFieldReader.readString(buffer, nTr2INDEX, 1);
                        String sFlag        = ByteFieldReader.readString(buffer, nTr2INDEX + 1 + 2 + 16, 1);

                        /** 여기서부터는 장치 정보값 **/
                        int nDeviceINFO     = ByteFieldReader.readUnsigned(buffer, 11, 2) + 13;
                        int nInfoLenIdx     = OffsetMath.advance(nDeviceINFO, 2, ByteFieldReader.readUnsigned(buffer, nDeviceINFO, 2), 2);
                        int nInfoLen        = ByteFieldReader.readUnsigned(buffer, nInfoLenIdx, 2);
                        int nInfoIdx        = nInfoLenIdx + 2;
                        /** 장치정보 **/
                        mDeviceInfoItem = new DeviceInfoItem(buffer, nInfoIdx, nInfoLen, 2);
                        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        }else{
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }
                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                        StringUtils.clearRange(buffer, nInfoIdx, nInfoLen);

                        /** IC , MS 구분 처리 **/
                        int nICKind = 1;
                        // nICKind is 1 when sFlag parses as an integer and 0 otherwise. nFallback
                        // follows nICKind except when fallback is enabled, track 2 contains '='
                        // and the kind is "S": then flag 0 on an IC card stops with event 753680
                        // and no payment callback, and flag 1 counts only if isICCard agrees. With
                        // fallback disabled, kind "S" and flag "5", onFallbackPay is called; with
                        // fallback enabled, '=' present and isICCard false, the same card goes to
                        // onMSCardPay.
                        try{
                            Integer.parseInt(sFlag);
                        }catch(NumberFormatException e){
                            nICKind = 0;
                        }
                        int nFallback = 0;
                        if( AppState.fallbackEnabled && sTr2Data.contains("=") && "S".equals(sCardKind) ){
                            if(nICKind == 0){
                                /** IC 카드를 MS로 읽은 경우 **/
                                if( isICCard(sTr2Data) ){
                                    mDeviceEventItem = new DeviceEventItem(753680);
                                    if (AppState.deviceListener != null){
                                        AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                                    }
                                    receiveBufferClear();
                                    return;
                                }
                            }else if( isICCard(sTr2Data) ){
                                nFallback = nICKind;
                            }
                        }else{
                            nFallback = nICKind;
                        }
                        /**********************************************************************************************************/
                        if (AppState.deviceListener != null){
                            if("C".equals(sCardKind)){
                                AppState.deviceListener.onICCardPay(buffer, mDeviceInfoItem);
                            }else if( "S".equals(sCardKind) && nFallback != 0 ){
                                AppState.deviceListener.onFallbackPay(buffer, mDeviceInfoItem);
                            }else if( "S".equals(sCardKind) ){
                                AppState.deviceListener.onMSCardPay(buffer, mDeviceInfoItem);
                            }
                        }
                        // buffer is mReceiveBuffer's own backing array, so listeners see the card
                        // bytes only during their call; it is wiped here and cleared again by
                        // readForDongle, so a listener that needs the data later must copy it.
                        StringUtils.wipe(buffer);
                    }catch (Exception e){
                        e.printStackTrace();
                        /** 카드 읽기 실패 **/
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onCardReadFail(mDeviceInfoItem);
                        }
                    }
                }else{
                    int nResCode    = StringUtils.bytesToInt(buffer , 11 , 4);
                    mDeviceEventItem= new DeviceEventItem(nResCode);
                    // The operators group as (isResultOk and state 753671) or state 753670, so
                    // 753670 is forwarded even when isResultOk is false. Otherwise result byte -32
                    // with one of the listed codes is forwarded; a failed result or any result
                    // byte other than -32 resets the dongle; a successful -32 reply with an
                    // unlisted code does nothing.
                    if( mDeviceEventItem.isResultOk() && mDeviceEventItem.getState() == 753671 ||
                        753670  == mDeviceEventItem.getState() ){
                        int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                        mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        }else{
                           mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }
                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);

                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }else if( -32 == buffer[10] &&
                            ( 753680 == nResCode ||
                                    753672 == nResCode ||
                                    753682 == nResCode ||
                                    753685 == nResCode ||
                                    753670 == nResCode ||
                                    753667 == nResCode ||
                                    753666 == nResCode ||
                                753686 == nResCode ) ){
                        int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                        mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                            mDeviceInfoItem.setPortName(mPortName);
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                        }else{
                            mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                            mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                        }
                        mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                        mDeviceEventItem= new DeviceEventItem(nResCode);
                        if( AppState.deviceListener != null){
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }else if( !mDeviceEventItem.isResultOk() || -32 != buffer[10] ){
                        sendCommandResetDongle();
                    }
                }
                break;
            }
            case 34:{
                // Command 34: with result byte 0 a fixed event 753713 is built and forwarded only
                // if that item reports isResultOk; other result bytes produce no callback.
                ByteFieldReader.toHex(buffer);
                StringUtils.bytesToInt(buffer , 11 , 4);
                if (AppState.deviceListener == null){
                    receiveBufferClear();
                    return;
                }
                if( 0 == buffer[10] ){
                    mDeviceEventItem = new DeviceEventItem(753713);
                    int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    if( mDeviceEventItem.isResultOk() ){
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                        }
                    }
                }
                break;
            }
            /** 장치상태 정보 **/
            case 65:{
                // Command 65 reports device status. Result bytes 0 and -32 are both accepted and
                // the info block is read from 11 with the length from 7 and 8; codes 753672 and
                // 753671 are sent as device events and return early, any other code goes to
                // onDeviceStatus.
                int dataLen = buffer.length;
                ByteFieldReader.toHex(buffer);
                byte byResult = buffer[10];
                if( 0 == byResult || -32 == byResult ){
                    int nResCode = StringUtils.bytesToInt(buffer , 11 , 4);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 11, unDataLength, 1);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    mDeviceEventItem = new DeviceEventItem(nResCode);
                    if( 753672 == nResCode || 753671 == nResCode ){
                        if( mDeviceInfoItem != null ){
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }
                            return;
                        }
                    }
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onDeviceStatus(mDeviceInfoItem);
                    }
                }
                break;
            }
            /** 처리 없음 **/
            case 66:{
                break;
            }
            case 18:{
                // Command 18: on success the raw reply array goes to onKeyExchange, valid only
                // during the call as with card data; on failure the dongle is reset and 10005
                // reported.
                if( 0 == buffer[10] ){
                    /** KEY 교환 결과 **/
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onKeyExchange(buffer);
                    }
                }else{
                    isKeyDownloadCompleted = false;
                    sendCommandResetDongle();
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                    }
                }
                break;
            }
            case 19:{
                // Command 19: the flag and callbacks change only when a listener is set; with no
                // listener the reply leaves isKeyDownloadCompleted and the dongle untouched.
                if (AppState.deviceListener != null){
                    if( 0 == buffer[10] ){
                        isKeyDownloadCompleted = true;
                        AppState.deviceListener.onIPEKInject();
                    }else{
                        isKeyDownloadCompleted = false;
                        sendCommandResetDongle();
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10006));
                        }
                    }
                }
                break;
            }
            /** 검증 결과 **/
            case 81:{
                // Command 81 returns the verify result. On success the info length sits at 28 and
                // 29 and the block at 30, and the single character at 27 is the verdict: it is
                // saved against the serial port name or USB serial number, and only "Y" yields
                // onVerify(true). A failed result is handled like command 65, with 753670 also
                // sent as a device event.
                if( 0 == buffer[10] ){
                    int nLenData    = ByteFieldReader.readUnsigned(buffer, 28, 2);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 30, nLenData, 2);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    if( 0 == buffer[10] ){
                        String verify = StringUtils.bytesToString(buffer,10+17,1);
                        saveVerify(verify,mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL)? mPortName : mUsbDevice.getSerialNumber());
                        if(verify.equals("Y")) {
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onVerify(true, mDeviceInfoItem, mAppContext.getString(R.string.complete_check_verify));
                            }
                        }else {
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onVerify(false, mDeviceInfoItem, mAppContext.getString(R.string.err_txt_fail_verify));
                            }
                        }
                    }else{
                        StringUtils.bytesToString(buffer, 10, 1);
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onVerify(false, mDeviceInfoItem, mAppContext.getString(R.string.err_txt_fail_verify));
                        }
                    }
                }else{
                    mDeviceEventItem = new DeviceEventItem(StringUtils.bytesToInt(buffer , 11 , 4));
                    int nLenData    = ByteFieldReader.readUnsigned(buffer, 15, 2);
                    mDeviceInfoItem = new DeviceInfoItem(buffer, 17, nLenData, 2);
                    if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) ){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    if( 753672 == mDeviceEventItem.getState() || 753671 == mDeviceEventItem.getState()
                            || 753670 == mDeviceEventItem.getState() ){
                        if( mDeviceInfoItem != null ){
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, mDeviceInfoItem);
                            }
                            return;
                        }
                    }
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onDeviceStatus(mDeviceInfoItem);
                    }
                }
                break;
            }
            case 49:{
                if (AppState.deviceListener != null){
                    // Command 49: the raw reply array is passed on and is valid only for the
                    // duration of the call.
                    AppState.deviceListener.onSecondTransaction(buffer);
                }
                break;
            }
            default: {
                // Unhandled commands reset the dongle when the result byte is non-zero or the
                // array has 10 bytes or fewer; a zero result is ignored.
                if( 10 < buffer.length ){
                    if( 0 != buffer[10] ){
                        /** 에러 처리 안내 **/
                        sendCommandResetDongle();
                        ArrayList<DeviceSession> sessions = AppState.deviceSessions;
                    }
                }else{
                    sendCommandResetDongle();
                    ArrayList<DeviceSession> sessions = AppState.deviceSessions;
                }
                break;
            }
        }
    }

    /**
     * ETX 및 CRC 검사 (0: ETX 없음, 1: ETX 있음, 2: CRC 일치)
     * @return
     */
    public int checkPacketCRC(){
        // Works on the first receivePacketCnt bytes, which in parsingFTDI is the running byte
        // total. ETX status depends only on the final byte; the check compares the hex of
        // ByteSlicer.slice over the packet with the hex of the two bytes just before ETX, and
        // needs more than 5 bytes. parsingFTDI dispatches only on 2, so a packet split across
        // chunks waits until its last chunk ends with 0x03 and matches.
        int CRC_RESULT      = 0;
        byte[] wholePacket  = mReceiveBuffer.array();
        if( receivePacketCnt <= 0 || receivePacketCnt > wholePacket.length ){
            return CRC_RESULT;
        }
        byte[] tmpPacket    = new byte[receivePacketCnt];
        System.arraycopy(wholePacket, 0, tmpPacket, 0, receivePacketCnt);
        /** ETX 검증 **/
        if(tmpPacket[receivePacketCnt-1] == 0x03) {
            CRC_RESULT = 1;
            for(int i=0;i<tmpPacket.length;i++){
                if( tmpPacket[i] == 0x03 ){
                    if( 5 < receivePacketCnt ){
                        // For a 12-byte packet the slice is taken with 8 and the compared pair is
                        // bytes 9 and 10. The comparison is repeated for each 0x03 found, with the
                        // same inputs and outcome each time.
                        String RESULT_CRC = ByteFieldReader.toHex(ByteSlicer.slice(tmpPacket, receivePacketCnt - 4));
                        byte[] resultByte =  new byte[2];
                        resultByte[0]     = tmpPacket[receivePacketCnt-3];
                        resultByte[1]     = tmpPacket[receivePacketCnt-2];
                        String HEX_CRC    = ByteFieldReader.toHex(resultByte);
                        if( RESULT_CRC.equals(HEX_CRC) ){
                            CRC_RESULT = 2;
                        }
                    }
                }
            }
        }
        return CRC_RESULT;
    }

    /**
     * Accepts only the listed vendor and product pairs: five with vendor 1027, one with 7602 and
     * one with 1659. Any other device is left out of both scan lists and is never asked for
     * permission.
     */
    public boolean checkUSB(UsbDevice device){
        return device.getVendorId() == 1027 && device.getProductId() == 24577
                || device.getVendorId() == 1027 && device.getProductId() == 24592
                || device.getVendorId() == 1027 && device.getProductId() == 24593
                || device.getVendorId() == 1027 && device.getProductId() == 24596
                || device.getVendorId() == 1027 && device.getProductId() == 24597
                || device.getVendorId() == 7602 && device.getProductId() == 56797
                || device.getVendorId() == 1659 && device.getProductId() == 8963;
    }

    /** A failed USB write reconnects through the saved session, or reports the device gone when there is none. */
    private void reconnectAfterWriteFailure() {
        // Releasing first gives autoConnectDevice a closed port to reopen, and the state must be
        // DISCONNECTED beforehand because autoConnectDevice returns at once while CONNECTED or
        // CONNECTING.
        releaseInterfaceForFindBaudrate();
        mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
        if (mAutoDeviceData != null) {
            // mUsbDevice is still set here, since releaseInterfaceForFindBaudrate does not clear
            // it.
            autoConnectDevice(mAutoDeviceData, mUsbDevice);
        } else if (AppState.deviceListener != null) {
            AppState.deviceListener.onDisconnected(mUsbDevice);
        }
    }

    public void receiveBufferClear(){
        // Zeroes the whole capacity and rewinds to position 0. With a count of 0 only the
        // counters are reset. The
        // zeroing matters because readForDongle scans the whole array for the last 0x03.
        if( 0 != receivePacketCnt ){
            if( mReceiveBuffer != null ){
                /** BEFORE CLEAR **/
                mReceiveBuffer.clear();
                // The clear before the put makes the zero fill start at index 0 and cover the full
                // capacity; the clear after it leaves position 0 for the next packet.
                int nClearLen = mReceiveBuffer.capacity();
                byte[] tmpPacket = new byte[nClearLen];
                mReceiveBuffer.put(tmpPacket);
                /** AFTER CLEAR **/
                mReceiveBuffer.clear();
            }
        }
        mReceiveBuffer.position();
        receivePacketCnt = 0;
        receiveIndex = 0;
    }


    /** QINHENG 칩 수신 데이터는 처리하지 않음 **/
    private void parsingQINHENG(byte[] byteResult){
    }

    /**
     * HID 패킷에서 짝수 위치 데이터만 추출하여 수신 버퍼에 누적
     */
    private void parsingHID(int nRead, byte[] buffer){
        // Each HID frame carries the total frame count in bytes 1 and 2, this frame's index in
        // bytes 3 and 4 and the payload length in byte 5, with payload only at even positions from
        // 6. Frames shorter than 6 bytes or with a length byte of 128 or more, negative as a
        // signed byte, are dropped. The whole array goes to readForDongle once the frame with
        // index count minus one arrives, so a three-frame reply dispatches on index 2.
        if (nRead > 0) {
            if (nRead < 6 || nRead > buffer.length) {
                return;
            }
            byte[] ByteCommandData = new byte[nRead];
            System.arraycopy(buffer, 0, ByteCommandData, 0, nRead);
            String.format("Message received of lengths %s and content: %s", nRead, ByteFieldReader.toHex(ByteCommandData));

            this.receivePacketCnt = ((ByteCommandData[1] & 0xFF) << 8) | (ByteCommandData[2] & 0xFF);
            receiveIndex = ((ByteCommandData[3] & 0xFF) << 8) | (ByteCommandData[4] & 0xFF);
            byte nDataLength = ByteCommandData[5];
            if (nDataLength < 0) {
                return;
            }
            byte[] ByteDeviceResData = new byte[nDataLength];
            int k = 0;
            for (int j = 6; j < nRead; j++) {
                // With nRead 64 and a length byte of 20, the loop copies the bytes at 6, 8 and so
                // on up to 44 and ignores the rest of the frame.
                if ((j % 2) == 0 && nDataLength > k) { // 짝수 데이터만 추출, 더미번호 다음 부터 추출
                    // A full receive buffer discards the partial reply together with this frame
                    // instead of writing past the capacity.
                    if (!mReceiveBuffer.hasRemaining()) {
                        receiveBufferClear();
                        return;
                    }
                    ByteDeviceResData[k] = ByteCommandData[j];
                    mReceiveBuffer.put(mReceiveBuffer.position(), ByteCommandData[j]);
                    mReceiveBuffer.position(mReceiveBuffer.position() + 1);
                    ++k;
                }
            }
            // Frames are appended in arrival order; the index is only compared with the count and
            // is not used to place the bytes.
            if(receivePacketCnt == (receiveIndex+1) ) {
                String.format("receivePacketCnt : %d , receiveIndex = %d" , receivePacketCnt, receiveIndex );
                readForDongle(mReceiveBuffer.array());
            }
        }
    }

    /**
     * 퍼미션이 필요하지 확인 및 요청
     */
    private void permissionCheck() {
        // Each device lacking permission is queued in AppState.usbPermissionQueue.
        // Permission is then requested for the head of that queue as returned by peek, which is
        // the oldest queued device and not necessarily the one just added. Results come back by
        // broadcast through mPermissionIntent.
        if (mDevicePermissionList.size() != 0) {
            int i;
            for (i = 0; i < mDevicePermissionList.size(); i++) {
                // With two devices A and B lacking permission and an empty queue, both iterations
                // request permission for A, the queue head, and B stays queued behind it.
                if (!mUsbManager.hasPermission(mDevicePermissionList.get(i))) {
                    /** 퍼미션 요청한 장치 보류 상태 업데이트 **/
                    AppState.usbPermissionQueue.offer(mDevicePermissionList.get(i));
                    AppState.permissionPending = true;
                    UsbDevice tmpDevice = AppState.usbPermissionQueue.peek();
                    tmpDevice.toString();
                    mUsbManager.requestPermission(tmpDevice, mPermissionIntent);
                    isPermissionPopup = true;
                }
            }
        }
    }

    /**
     * 연결 가능한 장치 조회 요청
     *
     */
    public void startScan(){
        // Serial types take the port list from serialDevice, so setDeviceType must have created
        // it; a scan failure goes to onRunError, which reports only FileNotFoundException. For
        // USB, devices that have permission are reported through onSearchUSBResult before
        // permission is requested for the rest, and an error is raised only when both lists are
        // empty.
        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)){
            mDeviceSerialList = null;
            mDeviceList      = new ArrayList<>();
            try{
                mDeviceSerialList = serialDevice.startPortScan();
            }catch(Exception e){
                onRunError(e);
                return;
            }
            /** 아이템 찾음 **/
            if( 0 < mDeviceSerialList.size() ){
                if (AppState.deviceListener != null){
                    AppState.deviceListener.onSerialPortResult(mDeviceSerialList);
                }
            }else{
                if (AppState.deviceListener != null){
                    AppState.deviceListener.onUnKnowError("연결된 SERIAL 단말기가 없습니다.");
                }
            }
        }else{
            if( mUsbManager == null ){
                Toast.makeText(mContext, "USB 지원하지 않는 기기", Toast.LENGTH_SHORT).show();
                return;
            }
            /** 주변장치 찾기용 장치목록 리스트 초기화 필요 **/
            clearDeviceList();

            HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
            Collection<UsbDevice> deviceValues = deviceMap.values();
            //어뎁터의 권한 여부를 확인
            for (UsbDevice adapter : deviceValues) {
                if( checkUSB(adapter) ){
                    if (!mUsbManager.hasPermission(adapter)) {
                        mDevicePermissionList.add(adapter);
                    }else{
                        mDeviceList.add(adapter);
                    }
                }
            }
            /** 장치 찾음 **/
            if( 0 < mDeviceList.size() ){
                if (AppState.deviceListener != null){
                    AppState.deviceListener.onSearchUSBResult(mDeviceList);
                }
            }

            /** 권한 없는 장치는 권한 요청 */
            if( 0 < mDevicePermissionList.size() ){
                // The state becomes DISCONNECTED whenever a matching device still needs
                // permission, even when other devices were reported above.
                mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                permissionCheck();
            }

            if( ( 0 == mDeviceList.size() ) && ( 0 == mDevicePermissionList.size() ) ){
                if (AppState.deviceListener != null){
                    AppState.deviceListener.onUnKnowError("연결된 USB 리더기가 없습니다.");
                }
            }
        }
    }

    /**
     * serialMode picks the parser: 7602 goes to parsingHID, 1027 or 0 to parsingFTDI and 6790 to
     * parsingQINHENG, which does nothing. Any other mode, either CAT type, or a missing listener
     * drops the data without buffering it.
     */
    @Override
    public void onNewData(int serialMode, byte[] data) {
        if(AppState.deviceListener != null && !mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_USB)
                && !mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)){
            if(serialMode == 7602){//HID
                parsingHID(data.length,data);
            }else if(serialMode == 1027 || serialMode == 0){//0x403 FTDI
                parsingFTDI(data);
            }else if(serialMode == 6790){//0x1a86 QINHENG
                parsingQINHENG(data);
            }
        }
    }

    /** FTDI **/
    private void parsingFTDI(byte[] byteResult){
        // Bytes accumulate until checkPacketCRC returns 2. A chunk that does not fit discards the
        // pending partial packet and is stored from index 0: with 1000 bytes pending, a 40-byte
        // chunk does not fit in the 24 remaining, so the buffer is cleared first. A chunk larger
        // than 1024 bytes is dropped.
        StringUtils.logBytes(byteResult);
        if( byteResult.length > mReceiveBuffer.remaining() ){
            receiveBufferClear();
            if( byteResult.length > mReceiveBuffer.remaining() ){
                return;
            }
        }
        receivePacketCnt += byteResult.length;
        mReceiveBuffer.put(byteResult);
        StringUtils.logBytes(mReceiveBuffer.array());

        int nPacketLen = checkPacketCRC();
        if( 2 == nPacketLen ){
            readForDongle(mReceiveBuffer.array());
        }
    }

    /**
     * Serial types report only FileNotFoundException, as 10009. For USB the error is acted on only
     * while a device and an open port exist and the message is one of the three listed transfer
     * failures: while retryConnectCount is below 3 each one triggers reConnectDevice, and after
     * that the device is marked disconnected once the IO manager reports STOPPED. Every other
     * exception is ignored.
     */
    @Override
    public void onRunError(Exception e) {
        if( AppState.deviceListener != null ){
            if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL) ) {
                if (e instanceof FileNotFoundException) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10009));
                }
            }else{
                /** 장치 리셋 및 Interface 변경 오류 처리 **/
                if( mUsbDevice != null && mUsbSerialPort != null ){
                    boolean isConnected = mUsbSerialPort.isOpen();
                    if( isConnected ){
                        if ("USB get_status request failed".equals(e.getMessage()) ||
                                "Queueing USB request failed".equals(e.getMessage()) ||
                                "Waiting for USB request failed".equals(e.getMessage())) {
                            /** USB DEVICE MODE **/
                            if( 3 > retryConnectCount ){
                                retryConnectCount += 1;
                                reConnectDevice();
                            }else{
                                /** 연결 해체 상태로 업데이트 **/
                                if (SerialInputOutputManager.State.STOPPED == usbIoManager.getState() ) {
                                    isAutoConnect = false;
                                    releaseInterfaceForFindBaudrate();
                                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                                    if (AppState.deviceListener != null){
                                        AppState.deviceListener.onDisconnected(mUsbDevice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * USB 재 연결 시키기
     */
    public void reConnectDevice(){
        // Reopens nothing itself: it releases the port, drops mUsbDevice and rescans, so the link
        // returns only when connectDevice or autoConnectDevice is called again with a device from
        // that scan.
        AppLog.log(mContext, "WIN4POS_PAY : [USBController reConnectDevice()]");
        releaseInterfaceForFindBaudrate();
        isConnected = false;
        isAutoConnect = false;
        if(mUsbDevice != null){
            mUsbDevice = null;
        }
        mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
        startScan();
    }

    /** 연결시도 실패한 리소스는 해체한다. **/
    public void releaseInterfaceForFindBaudrate(){
        // Each resource is null-checked, so this can run when nothing is open, as findBaudrate
        // does before every USB attempt. The IO manager is stopped before its port is closed,
        // close errors are ignored, the interface is released before the connection closes, and
        // withIoManager is reset so the next open starts a new manager. mUsbDevice and
        // findBaudTimer are left as they are.
        isConnected         = false;

        withIoManager       = true;

        if( serialDevice != null ){
            serialDevice.requestDisconnectSerial();
        }
        if( usbIoManager != null ){
            usbIoManager.stop();
        }

        if(mUsbSerialPort != null) {
            try{
                mUsbSerialPort.close();
            }catch (Exception e){

            }
        }

        mUsbSerialPort  = null;
        usbIoManager    = null;

        if( errorTimer != null ){
            errorTimer.cancel();
            errorTimer = null;
        }

        if( mUsbConnection != null ){
            if( mUsbInterface != null ){
                mUsbConnection.releaseInterface(mUsbInterface);
            }
            mUsbConnection.close();
        }

        mUsbConnection  = null;
        receiveBufferClear();
    }

    /**
     * USB 장치에 명령어 수신 정지
     * @param
     */
    @Override
    public void stopSerialThread(){
        super.stopSerialThread();
    }

    /**
     * Each call with a serial type creates a new SERIAL_DEVICE; USB types leave serialDevice as it
     * was. It also sets the rates findBaudrate tries, lowest first.
     */
    @Override
    public void setDeviceType(DeviceFiserv.DEV_TYPE pDeviceType){
        mDeviceType = pDeviceType;
        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            serialDevice = new SERIAL_DEVICE(mAppContext, mContext, this);
        }
        standardBaudRates = new int[]{
                9600, 19200, 38400, 57600, 115200
        };
    }

    /**
     * Later Toasts and AppLog calls use the new context; the handler is kept in mCallbackHandler.
     */
    public void setUICallbackHandler(Context pUiContext ,Handler pHandler) {
        mContext        = pUiContext;
        mCallbackHandler = pHandler;
    }

    /**
     * Tries standardBaudRates[baudRateIndex] and moves to the next index on failure, recursing
     * until a reply sets mDeviceInfoItem or the list runs out, when the index returns to 0 and the
     * listener gets a failure message. Serial types reconnect serialDevice at the rate and send
     * the info request at once; USB types reopen the port from scratch and send it 20 ms later.
     * Except for vendor 7602, a timer then polls every 200 ms for 5 seconds, 10 for CAT types, so
     * five silent rates fail a USB reader after about 25 seconds.
     */
    public void findBaudrate(){
        if( baudRateIndex >= standardBaudRates.length ){
            baudRateIndex = 0;
            if (AppState.deviceListener != null){
                AppState.deviceListener.onUnKnowError("연결된 장치의 속도 찾기에 실패 하였습니다\n다시 진행 시켜 주시기 바랍니다.");
            }
            return;
        }
        if ( errorTimer != null ) {
            errorTimer.cancel();
        }

        try {
            int nCurrentBaudrate = standardBaudRates[baudRateIndex];
            /** HID OR FTDI**/
            if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
                isConnected = false;
                mFoundBaudRate = standardBaudRates[baudRateIndex];
                /** 최초 생성 장치 클래스 재 활용 **/
                serialDevice.requestSerialConnectForFindBaoudRate(serialPort, mFoundBaudRate);
                if (serialDevice.getSerialPort() == null) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onNotSupportDevice(serialDevice.getSerialPort());
                    }
                    return;
                }
                sendCommandGetDeviceInfo();
            }else{
                releaseInterfaceForFindBaudrate();
                isConnected = false;
                UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(mUsbDevice);
                if (driver == null) {
                    /** 해당 장치 지원 하지 않음.**/
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onNotSupportDevice(mUsbDevice);
                    }
                    return;
                }

                // Only the first port of the driver is used; an empty port list throws here and
                // the outer catch moves to the next rate.
                mUsbSerialPort = driver.getPorts().get(0);
                mUsbConnection = mUsbManager.openDevice(driver.getDevice());
                // A null connection from openDevice skips the send but still arms the timer below,
                // so this rate is given up when the timer expires.
                if (mUsbConnection != null) {
                    try {
                        mCurrentVenderId = mUsbDevice.getVendorId();
                        mUsbSerialPort.open(mUsbConnection);
                        mUsbInterface = mUsbSerialPort.getDevice().getInterface(0);
                        /** serial mode **/
                        if (mCurrentVenderId != 7602) {
                            // For vendor 7602 no line parameters are set and no timer is armed
                            // below, so that path makes a single attempt and depends on the reply
                            // alone.
                            mFoundBaudRate = standardBaudRates[baudRateIndex];
                            mUsbSerialPort.setParameters(mFoundBaudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                        }
                        isConnected = true;
                        mMaxWriteBuffer = mUsbSerialPort.getWriteEndpoint().getMaxPacketSize() - 1;
                        /** HID OR FTDI **/
                        if (withIoManager) {
                            withIoManager = false;
                            usbIoManager = new SerialInputOutputManager(mUsbSerialPort, this);
                            usbIoManager.start();
                        }
                        /** BaudRate Find Message 전송. **/
                        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommandGetDeviceInfo();
                            }
                        }, 20);
                    } catch (Exception e) {
                        e.getStackTrace();
                        baudRateIndex++;
                        findBaudrate();
                        return;
                    }
                }
            }
            /** 다음 찾기 명령어 준비 **/
            if( mCurrentVenderId != 7602 ){
                if( findBaudTimer != null ){
                    findBaudTimer.cancel();
                    findBaudTimer = null;
                }
                int nCnt        = 5000;
                if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_USB) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
                    nCnt = 10000;
                }
                // onTick stops as soon as any reply has set mDeviceInfoItem, resets baudRateIndex
                // to 0 and calls onDeviceInfo, so a successful command 17 reply reaches the
                // listener both from readDongleDataProcess and from here. onFinish tries the next
                // rate only if nothing arrived during the whole period.
                findBaudTimer = new CountDownTimer(nCnt, 200) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        logTag(USB_DEVICE.this);
                        int nCurrentBaudrate = standardBaudRates[baudRateIndex];
                        /** 현재 연결 장치가 정상적인 통신중이라면 반복 타이머 종료 **/
                        if( mDeviceInfoItem != null ) {
                            logTag(USB_DEVICE.this);
                            cancel();
                            isConnected = true;
                            baudRateIndex = 0;
                            if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
                                mDeviceInfoItem.setPortName(mPortName);
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.SERIAL.getName());
                            }else{
                                mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                                mDeviceInfoItem.setConntectType(CONNECT_TYPE.USB.getName());
                            }
                            mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                            if (AppState.deviceListener != null){
                                AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        if( mDeviceInfoItem == null ){
                            logTag(USB_DEVICE.this);
                            baudRateIndex++;
                            findBaudrate();
                        }
                    }
                };
                findBaudTimer.start();
            }
        } catch (Exception e) {
            baudRateIndex += 1;
            findBaudrate();
        }
    }

    /**
     * 조회된 장치의 시리얼 번호 가져오기
     * @return
     */
    public String getUsbSerialNum(){
        // Returns an empty string when there is no device or no permission; reading the serial
        // number without permission throws a SecurityException on recent Android versions. The
        // serial connect paths do not set mUsbDevice.
        String sUsbSerNum   = "";
        if( mUsbDevice == null )
            return sUsbSerNum;
        if (mUsbManager.hasPermission(mUsbDevice)) {
            sUsbSerNum = mUsbDevice.getSerialNumber();
        }
        return sUsbSerNum;
    }

    /**
     * USB 장치 전송 명령 처리
     */
    public void writeCommand(){
        // For vendor 7602 the packet is split into frames of mMaxWriteBuffer bytes, each with a
        // six-byte header: 'O', 0, the frame count, 0, the frame index and 0x1D. Payload bytes
        // take the even positions from 6 onward, one random byte fills every odd position of a
        // frame, and leftover even slots are zero. Vendor 1027 writes the packet unchanged and
        // vendor 0 goes through serialDevice; any other vendor id sends nothing.
        if( 7602 == mCurrentVenderId ){
            /** HID: 짝수 위치에 데이터, 홀수 위치에 임의 바이트를 넣어 전송 **/
            byte[] sBuffer = new byte[6];
            int sendData = 58;
            // sendCount is the ceiling of (2 × length − 1) / 58: a 40-byte packet gives 79, which
            // is one full 58 plus 21, so 2 frames. It is stored in a single byte, so only its low
            // 8 bits reach the device.
            int sendCount = ((mSendData.length * 2 - 1) / sendData) + (((mSendData.length * 2 - 1) % sendData > 0) ? 1 : 0);
            sBuffer[0] = 'O';
            sBuffer[1] = (byte) 0x00;
            sBuffer[2] = (byte) sendCount;
            sBuffer[3] = (byte) 0x00;
            sBuffer[4] = (byte) 0x00;
            sBuffer[5] = (byte) 0x1D;
            int nPacketPos = 0;         //mSendData 포지션 저장 하기 위한 변수
            for (int w = 0; w < sendCount; w++) {
                sBuffer[4] = (byte) w;
                byte[] b = new byte[mMaxWriteBuffer];
                System.arraycopy(sBuffer, 0, b, 0, sBuffer.length);
                Random random = new Random();
                int nCnt = 0;
                byte randByte = (byte) random.nextInt(255);
                for (int j = 6; j < b.length; j++) {
                    if ((j % 2) == 0) {
                        // With 63-byte frames the even positions 6 to 62 carry 29 bytes, so a
                        // 40-byte packet sends bytes 0 to 28 in frame 0 and 29 to 39 in frame 1,
                        // with nPacketPos holding the offset reached.
                        if ((mSendData.length) > (nCnt + nPacketPos)) {
                            if (w == 0) {
                                b[j] = mSendData[nCnt];
                            } else {
                                b[j] = mSendData[nCnt + nPacketPos];
                            }
                            nCnt += 1;
                        } else {
                            b[j] = 0x00; //h00
                        }
                    } else {
                        b[j] = randByte;
                    }
                }
                nPacketPos += nCnt;     //참조하는 mSendData 포지션을 보낸 갯수 만큼 옴기도록 함.
                ByteFieldReader.toHex(b);

                if (mUsbConnection == null) {
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                } else {
                    // A failed write releases the port, so later frames in this loop find
                    // mUsbConnection null and each report 10010 unless autoConnectDevice has
                    // reopened it; a failure on frame 0 of 3 gives two such reports.
                    try {
                        mUsbSerialPort.write(b, 2000);
                    } catch (Exception e) {
                        reconnectAfterWriteFailure();
                    }
                }
            }
        }else if( 1027 == mCurrentVenderId ){
            try {
                mUsbSerialPort.write(mSendData, 2000);
            } catch (Exception e) {
                reconnectAfterWriteFailure();
            }
        }else if(mCurrentVenderId == 0){
            // A failed serial write triggers reConnectDevice, and isConnected is set true whatever
            // the outcome.
            if (!serialDevice.write(mSendData)) {
                reConnectDevice();
            }
            isConnected = true;
        }
    }

    /**
     * 장치에 명령어 전송 명령어 생산
     * @param
     */
    @Override
    public void sendCommandGetDeviceInfo(){
        // Most command methods below follow the same steps: CAT types stop after the superclass
        // call; otherwise the serial port or USB connection must exist or 10010 is reported, the
        // receive buffer is cleared so the reply starts at index 0, the old packet is wiped and a
        // copy of the new one is written. This one also stores the USB serial number in
        // singularity, an empty string for serial types.
        super.sendCommandGetDeviceInfo();
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            byte[] tmpByte = FiservPacket.makeDongleInfo();
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
            String sUsbSerNum   = getUsbSerialNum();
            singularity = sUsbSerNum;
        }
    }

    /**
     * 장치에 명령어 전송 명령어 생산
     * @param
     */
    @Override
    public void sendCommandGetDeviceStatus() {
        // Same steps with the dongleStatus packet; singularity is refreshed as in
        // sendCommandGetDeviceInfo.
        super.sendCommandGetDeviceStatus();
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            byte[] tmpByte = FiservPacket.dongleStatus();
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
            String sUsbSerNum   = getUsbSerialNum();
            singularity = sUsbSerNum;
        }
    }

    /**
     * 검증 기능 요청
     * @param
     */
    @Override
    public void sendCommandCheckVerify(){
        // Sends the verify request answered as command 81; unlike the two info requests it leaves
        // singularity unchanged.
        super.sendCommandCheckVerify();
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            byte[] tmpByte = FiservPacket.makeDongleVerify();
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
        }
    }

    /**
     * The key is Base64-encoded without line breaks before FiservPacket packs it with sSolId;
     * byteKey itself is not modified.
     */
    @Override
    public void sendCommandInsertDongleKey(String sSolId, byte[]byteKey){
        super.sendCommandInsertDongleKey(sSolId, byteKey);
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            byte[] encodePacket = Base64.encode(byteKey, Base64.NO_WRAP);
            byte[] tmpByte = FiservPacket.makeIPEKExchange(sSolId, encodePacket);
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
        }
    }

    /**
     * Same as sendCommandInsertDongleKey without sSolId; the key goes out Base64-encoded without
     * line breaks.
     */
    @Override
    public void sendCommandKeyExchange(byte []byteKey){
        super.sendCommandKeyExchange(byteKey);
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            byte[] encodePacket = Base64.encode(byteKey, Base64.NO_WRAP);
            byte[] tmpByte = FiservPacket.makeKeyExchange(encodePacket);
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
        }
    }

    /**
     * 2차 승인 요청 전송
     * @param sVendorKey
     * @param bCancel
     */
    @Override
    public void sendCommandPayDisposition(String sVendorKey, boolean bCancel,
                                          String sCatID, String sCompanyNum, String sSaleAmt,
                                          String sTaxAmt, String sVATAmt) {
        // The amount, CAT id and company fields go into make2ndAcRequest as given, with bCancel
        // passed through; the receive buffer is cleared before the packet is built.
        super.sendCommandPayDisposition(sVendorKey, bCancel, sCatID, sCompanyNum, sSaleAmt,
                sTaxAmt, sVATAmt);
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            byte[] tmpByte = FiservPacket.make2ndAcRequest(sVendorKey, bCancel, sCatID, sCompanyNum,
                    sSaleAmt, sTaxAmt, sVATAmt);
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
        }
    }

    /**
     * 동글이 장치 초기화
     * @param
     */
    @Override
    public void sendCommandResetDongle(){
        // Writes on its own instead of through writeCommand, with the same HID-style framing for
        // vendor 7602. USB writes use a timeout of 0 and swallow errors, so a failed reset neither
        // reconnects nor reports anything; a failed serial write reports 10010.
        super.sendCommandResetDongle();
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            byte[] tmpByte = FiservPacket.makeDongleInit();
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            if(7602 == mCurrentVenderId){
                byte[] sBuffer = new byte[6];
                int sendData = 58;
                // Same frame count formula as writeCommand: a 10-byte packet gives 19, which fits
                // in one frame of 58.
                int sendCount = ((mSendData.length * 2 - 1) / sendData) + (((mSendData.length * 2 - 1) % sendData > 0) ? 1 : 0);
                sBuffer[0] = 'O';
                sBuffer[1] = (byte) 0x00;
                sBuffer[2] = (byte) sendCount;
                sBuffer[3] = (byte) 0x00;
                sBuffer[4] = (byte) 0x00;
                sBuffer[5] = (byte) 0x1D;

                int nPacketPos = 0;      //mSendData 포지션 저장
                for(int j = 0; j < sendCount; j++){
                    sBuffer[4] = (byte) j;
                    byte[] b = new byte[mMaxWriteBuffer];
                    System.arraycopy(sBuffer, 0, b, 0, sBuffer.length);
                    int nCnt = 0;
                    Random random = new Random();
                    byte randByte = (byte) random.nextInt(255);
                    for (int i = 6; i < b.length; i++) {
                        if ((i % 2) == 0) {
                            if (mSendData.length > (nCnt + nPacketPos)) {
                                if (j == 0) {
                                    b[i] = mSendData[nCnt];
                                } else {
                                    b[i] = mSendData[nCnt + nPacketPos];
                                }
                                nCnt += 1;
                            } else {
                                b[i] = 0x00;
                            }
                        } else {
                            b[i] = randByte;
                        }
                    }
                    nPacketPos += nCnt; //참조하는 mSendData 포지션을 보낸 갯수 만큼 옴기도록 함.
                    ByteFieldReader.toHex(b);
                    if (mUsbConnection == null) {
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                        }
                    } else {
                        try {
                            mUsbSerialPort.write(b, 0);
                        } catch (Exception e) {

                        }
                    }
                }
            }else if(1027 == mCurrentVenderId){
                try {
                    mUsbSerialPort.write(mSendData, 0);
                } catch (Exception e) { }
            }else if(0 == mCurrentVenderId){
                if (!serialDevice.write(mSendData)) {
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                }
            }
        }
    }

    /**
     * 명령 결과 2 차 요청 처리
     */
    @Override
    public void sendCommandReTryRequest(){
        // Sends makeReTryRequest; when sendCommandRequestCardData calls it, the superclass retry
        // call and the buffer clear run a second time.
        super.sendCommandReTryRequest();
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            byte[] tmpByte = FiservPacket.makeReTryRequest();
            if( mSendData != null ){
                StringUtils.wipe(mSendData);
                mSendData = null;
            }
            mSendData = new byte[tmpByte.length];
            System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
            writeCommand();
        }
    }

    /**
     * 카드 정보 요청 app > pos 명령어 전송
     *
     * @param sCIDValue
     * @param bIsFallBackUse
     * @param bIsICCardUse
     * @param bIsKeyExchange
     * @param bIsSignature
     * @param bIsEMVData
     * @param sAppCount ,sDDCount,sPinPad,sAppTimeout
     */
    @Override
    public void sendCommandRequestCardData(String sCIDValue, boolean bIsFallBackUse,
                                           boolean bIsICCardUse, boolean bIsKeyExchange,
                                           boolean bIsSignature, boolean bIsEMVData,
                                           String sAppCount, String sDDCount, String sPinPad,
                                           String sAppTimeout
    ) {
        // Requests card data, which the dongle returns as command 33 and handles through the
        // fallback rules in readDongleDataProcess.
        super.sendCommandRequestCardData(sCIDValue, bIsFallBackUse, bIsICCardUse, bIsKeyExchange, bIsSignature, bIsEMVData, sAppCount, sDDCount, sPinPad, sAppTimeout);
        if( ! DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) && ! mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)  ){
            if( DeviceFiserv.DEV_TYPE.SERIAL.equals(mDeviceType)){
                if( serialDevice.getSerialPort() == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }else{
                if( mUsbConnection == null ){
                    if (AppState.deviceListener != null){
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
                    }
                    return;
                }
            }
            receiveBufferClear();
            // When the last device event held state 753672, the card request is replaced by a
            // retry request and the other arguments are not sent.
            if(mDeviceEventItem != null && mDeviceEventItem.getState()== 753672) {
                sendCommandReTryRequest();
            }else {
                // The second argument of makeTransRequest is always true here, whatever the caller
                // passed.
                byte[] tmpByte = FiservPacket.makeTransRequest(
                        sCIDValue,
                        true,
                        bIsFallBackUse,
                        bIsICCardUse,
                        bIsKeyExchange,
                        bIsSignature,
                        bIsEMVData,
                        sAppCount,
                        sDDCount,
                        sPinPad,
                        sAppTimeout
                );
                if (mSendData != null) {
                    StringUtils.wipe(mSendData);
                    mSendData = null;
                }
                mSendData = new byte[tmpByte.length];
                System.arraycopy(tmpByte, 0, mSendData, 0, tmpByte.length);
                writeCommand();
            }
        }
    }

    /**
     * 주변장치 연결시 공통 스레드 실행 전 장치 접근을 위한 객체 생성
     * @param deviceObj
     */
    @Override
    public void connectDevice(Object deviceObj){
        // Manual connection. For serial types the object's toString is both the port name and the
        // lookup key, and the device form follows the type; for USB types the object must be a
        // UsbDevice or the cast throws. Probing starts at the current baudRateIndex, which
        // findBaudrate resets to 0 only after success or after the last rate.
        super.connectDevice(deviceObj);
        isAutoConnect = false;
        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL) ){
            mPortName = deviceObj.toString();
            if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL) ){
                serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.TERMINAL);
            }else{
                serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.CARD_READER);
            }
            serialPort   = serialDevice.findSerialPort(deviceObj.toString());
        }else{
            mUsbDevice = (UsbDevice)deviceObj;
        }
        findBaudrate();
    }

    /**
     * Reconnects with the rate stored in the session instead of probing. It returns at once while
     * CONNECTED or CONNECTING and leaves the state at CONNECTING on success;
     * reconnectAfterWriteFailure and the disconnect paths set DISCONNECTED, which lets a later
     * call through. Both branches sleep on the calling thread before onConnect, 500 ms for serial
     * and 300 ms for USB.
     */
    @Override
    public void autoConnectDevice(DeviceSession pItem, Object deviceObj){
        super.autoConnectDevice(pItem, deviceObj);
        Objects.toString(mCurrentState);
        if( mCurrentState == DeviceFiserv.DEV_STATE.STATE_CONNECTED ||
                mCurrentState == DeviceFiserv.DEV_STATE.STATE_CONNECTING ){
            return;
        }

        mCurrentState = DeviceFiserv.DEV_STATE.STATE_CONNECTING;
        isAutoConnect = true;
        mAutoDeviceData = pItem;
        /** SERIAL or CAT-503 **/
        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL) ){
            try {
                if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL) ){
                    serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.TERMINAL);
                }else{
                    serialDevice.setDeviceForm(SERIAL_DEVICE.DeviceForm.CARD_READER);
                }
                serialPort   = serialDevice.findSerialPort(deviceObj);
                mPortName = pItem.portName;
                // Only IOException is caught in this branch and rethrown unchecked; a non-numeric
                // baudRate throws NumberFormatException straight to the caller, with the state
                // left at CONNECTING.
                mFoundBaudRate = Integer.parseInt(pItem.baudRate);
                serialDevice.requestSerialConnect(serialPort, mFoundBaudRate);
            }catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (serialDevice.getSerialPort() == null) {
                mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;
                if (AppState.deviceListener != null){
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10000));
                }
                return;
            }
            isConnected = true;
            try{
                Thread.sleep(500);
            }catch (Exception e){}
            if (AppState.deviceListener != null){
                AppState.deviceListener.onConnect(deviceObj);
            }
        }else{
            mUsbDevice = (UsbDevice)deviceObj;
            try {
                isConnected = false;
                if( mUsbDevice == null ){
                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10008));
                    }
                    return;
                }
                /** USB Device Mode Only **/
                String sModule = mAutoDeviceData.modelName;
                // Any exception outside the port-opening try, such as a null session or an empty
                // port list, ends in destroyConnecter with mUsbDevice cleared and no listener
                // callback.
                UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(mUsbDevice);
                if (driver == null) {
                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(getErrorMessage(10009));
                    }
                    return;
                }
                mUsbSerialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
                if( mUsbSerialPort == null ){
                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                    return;
                }
                if( mUsbSerialPort.getDevice() == null ){
                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                    return;
                }
                // A null connection from openDevice sets IDLE without notifying the listener.
                mUsbConnection = mUsbManager.openDevice(driver.getDevice());
                if( mUsbConnection != null ){
                    try {
                        // Failures from here on, including a non-numeric baudRate on a vendor
                        // other than 7602, release the port and set IDLE without a listener
                        // callback.
                        mCurrentVenderId = mUsbDevice.getVendorId();
                        mUsbSerialPort.open(mUsbConnection);
                        mUsbInterface = mUsbSerialPort.getDevice().getInterface(0);
                        /** serial mode **/
                        if( mCurrentVenderId != 7602){
                            /** 설정 UI로 부터 장치 서비스 코드 연계정보를 가져옴. **/
                            mFoundBaudRate = Integer.parseInt(pItem.baudRate);
                            mUsbSerialPort.setParameters(mFoundBaudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                        }
                        isConnected = true;
                        mMaxWriteBuffer = mUsbSerialPort.getWriteEndpoint().getMaxPacketSize()-1;
                        if( withIoManager ){
                            withIoManager = false;
                            usbIoManager = new SerialInputOutputManager(mUsbSerialPort, this); // callback 등록
                            usbIoManager.start();
                        }
                        Thread.sleep(300);

                        /** 연결 테스트 완료 전달 **/
                        if (AppState.deviceListener != null){
                            AppState.deviceListener.onConnect(deviceObj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        releaseInterfaceForFindBaudrate();
                        isConnected = false;
                        mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;
                    }
                } else {
                    mCurrentState = DeviceFiserv.DEV_STATE.STATE_IDLE;
                }
            }catch (Exception e){
                String sModule = mAutoDeviceData.modelName;
                String sErrMsg = e.getMessage();
                destroyConnecter();
                mUsbDevice = null;
            }
        }
    }

    /**
     * 읽기 , 응답 스레드 반드시 종료 설정
     */
    @Override
    public void destroyConnecter(){
        // USB types end DISCONNECTED with the port released and the device dropped. Serial types
        // disconnect and drop serialDevice, so setDeviceType must run again before the next serial
        // scan or connect; that branch leaves the state unchanged.
        super.destroyConnecter();

        if( mDeviceType.equals(DeviceFiserv.DEV_TYPE.USB) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_USB)){
            mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
            releaseInterfaceForFindBaudrate();
            mUsbDevice = null;
        }else if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.SERIAL) || mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)){
            if( serialDevice != null ){
                serialDevice.requestDisconnectSerial();
            }
            serialDevice = null;
            receiveBufferClear();
        }
    }

    /**
     * 로그 태그 참조
     */
    public static void logTag(USB_DEVICE tmp){
        String sTag = tmp.TAG;
    }

    /**
     * Null before a USB connect and after destroyConnecter, reConnectDevice or a failed
     * autoConnectDevice.
     */
    public UsbDevice getDevice()
    {
        return mUsbDevice;
    }

    /**
     * The overrides from here to the end pass straight to DeviceConnector; unlike the command
     * methods above, they add no connection check, buffer clear or write in this class.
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

    @Override
    public void sendCommandMakeAck() {
        super.sendCommandMakeAck();
    }

    @Override
    public void sendCommandRequestPin() {
        super.sendCommandRequestPin();
    }

    @Override
    public void sendCommandRequestQRBarcode() {
        super.sendCommandRequestQRBarcode();
    }

    @Override
    public void sendCommandSendPIN(String sPin) {
        super.sendCommandSendPIN(sPin);
    }

}
