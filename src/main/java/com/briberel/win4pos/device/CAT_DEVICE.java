/*
 * Runs a card payment terminal linked over serial or USB, and can also probe one over Ethernet
 * through FDK_Module. Each command method is called twice: the first call sends ENQ and stores the
 * pending command in mNextCommand, and the terminal's ACK comes back through onNewData, which sets
 * isACK and calls the same method again so it sends the real frame and starts a timeout. Reply
 * bytes build up in mReceiveBuffer through parsingTerminal, are checked by checkPacketLRC, parsed
 * by readForTerminal and answered with ACK. The final EOT makes onNewData report the result stored
 * for mEOTCommand to AppState.deviceListener, and a 100 ms Timer ends the exchange when a reply is
 * late.
 */
package com.briberel.win4pos.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.briberel.win4pos.R;

import fdk.FDK_Module;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import amount.Amount;

import app.payment2.FieldSplitter;
import app.payment2.ResponseParser;

import app.matrix.ByteSlicer;
import codec.ByteFieldReader;

import util.AppState;
import app.payment.core.StringUtils;


/**
 * The handshake state in mNextCommand, mEOTCommand, isACK and reSendCount is read and written by
 * onNewData, the timer thread and every sendCommand method, so these fields must be changed
 * together along the ENQ, ACK, frame, ACK and EOT order.
 */
public class CAT_DEVICE extends USB_DEVICE {
    int iRet = 0;
    /**
     * Static, so it is shared by every instance; it holds the handle returned by FDK_Module.Creat
     * for the probe in progress, and Destroy is called on that handle at the end of the same
     * probe.
     */
    public static int iProcID;
    /**
     * The ip and port hold the address used by the latest Ethernet probe; isConnected overwrites
     * them from AppState.deviceSessions before each probe.
     */
    String ip = "";
    String port = "";
    /**
     * 명령전달딜레이 핸들러
     */
    public Handler mSendDelayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what codes 1, 2 and 3 start the device info, verify and card request commands,
            // and the card request reuses the request fields stored by the earlier ENQ step.
            switch (msg.what) {
                case 1:
                    sendCommandGetDeviceInfo();
                    break;
                case 2:
                    sendCommandCheckVerify();
                    break;
                case 3:
                    sendCommandRequestCardDataTerminal(mPayType, mIsSale, mBizNum, mInstallment, mAmount, mTid, mArgs);

            }
        }
    };
    private String TAG = "CAT_DEVICE";
    /**
     * Holds the latest parsed payment reply until the EOT for READ_CARD reports it, or until the
     * ACK timeout in startTimer reports it.
     */
    private ResponseParser mTerminalPayAuthItem;
    /**
     * Filled by a "DL" frame and handed to onTerminalDownload when the EOT for CAT_DOWN arrives.
     */
    private FieldSplitter mTerminalDownloadItem;
    /**
     * Counts NAK resends, capped at three, and ACKs received while no command is pending; ENQ, EOT
     * and every data frame reset it to 0.
     */
    private int reSendCount = 0;
    /**
     * The command whose frame goes out after the next ACK or NAK; it is CAT_ACK after this class
     * has sent its own ACK, and USER_CANCEL after a reset.
     */
    public DeviceConnector.COMMAND mNextCommand;
    /**
     * Set when a frame is actually sent, so the later EOT knows which result to report; each EOT
     * sets it back to NONE.
     */
    public DeviceConnector.COMMAND mEOTCommand;
    /**
     * True only while a command method is re-entered from the ACK or NAK branch, which makes it
     * send the frame instead of a new ENQ; onNewData clears it again right after.
     */
    boolean isACK = false;


    /**
     * 요청쪽 파라미터 Start
     */
    private String mPayType;
    /**
     * initPayData sets this to false, so the initializer only matters before the first request.
     */
    private boolean mIsSale = true;
    private String mBizNum;
    private int mInstallment = 0;
    /**
     * initPayData does not clear this; each new card request overwrites it.
     */
    private Amount mAmount;
    private String mTid;
    /**
     * Owned copy of the request extras made by copyArgs, so clearing it never touches the caller's
     * map.
     */
    private HashMap<String, String> mArgs;
    /**
     * 요청쪽 파라미터 End
     */

    private String mProductNum;

    private String mBarcodeType;
    int PRINT_MAX = 47;
    /**
     * Stored at the ENQ step because the ACK re-entry sends this field, not the argument of that
     * later call.
     */
    private String receiptData = "";
    /**
     * Used for the Toast and the unknown error text; mAppContext supplies the verify result
     * messages.
     */
    private Context mContext;
    private Context mAppContext;

    /**
     * 장치와 통신 타이머
     */
    private Timer mCheckTimer;
    private TimerTask mCheckTimerTask;
    /**
     * The limit is in milliseconds; the counter starts at -100 so that the first tick, which runs
     * at once, brings it to 0.
     */
    private long mCheckTimerLimit = 0;
    /**
     * For example, with a limit of 1000 the ticks read 0, 100, and so on up to 1000, and the limit
     * is crossed only at 1100, about 1.1 s after startTimer.
     */
    private long mCheckTimerValue = -100;

    /**
     * Starts as the CAT type, which makes isConnected probe over Ethernet; the serial and USB
     * branches elsewhere apply only once mDeviceType is CAT_SERIAL or CAT_USB.
     */
    public CAT_DEVICE(Context appContext, Context context) {
        super(appContext, context);
        mAppContext = appContext;
        this.mContext = context;
        mDeviceType = DeviceFiserv.DEV_TYPE.CAT;
    }

    /**
     * Clears the stored card request before a new one is stored; the resend count goes back to 0
     * and the owned args map is emptied and dropped.
     */
    private void initPayData() {
        reSendCount = 0;
        mTid = null;
        mBizNum = null;
        mPayType = null;
        mIsSale = false;
        mInstallment = 0;
        if (mArgs != null) {
            mArgs.clear();
            mArgs = null;
        }

    }
    /**
     * The first byte is read at once, so an empty array throws; onNewData catches that and reports
     * an unknown error.
     */
    private void parsingTerminal(byte[] mData){
        StringUtils.dumpBytes(mData);
        // A leading DLE is dropped and only the bytes after it are buffered, so a lone DLE adds
        // nothing to the buffer or the count.
        if ( mData[0] == TerminalPacket.DLE) { //페이 컨디션 체크
            if (1 != mData.length) {
                // receivePacketCnt must match the bytes put into the buffer, because
                // checkPacketLRC copies exactly that many from the start of the backing array.
                receivePacketCnt += (mData.length - 1);
                byte[] txTemp = new byte[mData.length - 1];
                System.arraycopy(mData, 1, txTemp, 0, txTemp.length);
                mReceiveBuffer.put(txTemp);

            }
        } else {
            receivePacketCnt += mData.length;
            mReceiveBuffer.put(mData);
        }
        // Only a verified frame (result 2) is parsed and acknowledged; result 1 is answered with a
        // NAK, and result 0 leaves the bytes buffered for the next read.
        int lrcResult = checkPacketLRC();
        // The timer is stopped and the count reset before parsing, so a slow parse cannot trigger
        // the timeout for a frame that has already arrived.
        if (2 == lrcResult) { //파싱완료 단말에서 EOT 전달
            stopTimer();
            reSendCount = 0;
            // The whole backing array is passed, and readForTerminal clears the buffer when it
            // finishes.
            readForTerminal(mReceiveBuffer.array());
            try {
                // Waits 10 ms before the ACK; an exception from the sleep or the ACK is ignored
                // here, so the parsed result stays stored.
                Thread.sleep(10);
                sendCommandMakeAck();
            } catch (Exception e) {
            }
        } else if (1 == lrcResult) {
            // The pending command is passed on unchanged, so the terminal's resend is still
            // matched to the same request.
            sendCommandMakeNAK(mNextCommand);
        }
    }

    /**
     * Expects a two-character form type starting at offset 1 and an ETX later in the frame; the
     * form type chooses which result object is filled.
     */
    private void readForTerminal(byte[] data) {
        int index = 0;
        StringUtils.dumpBytes(data);
        // A first byte of 13 is reported as error 10003 and nothing is parsed.
        if ( 13 == data[index] ) {
            if ( null != AppState.deviceListener ) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10003));
            }
            return;
        }

        int etxIndex = 0; //etx flag

        // Keeps the position of the last ETX (value 3); it stays 0 when there is none.
        for (int dataIndex = 0; dataIndex < data.length; dataIndex++) {
            if (3 == data[dataIndex]) { // ETX
                etxIndex = dataIndex;
            }
        }

        // A frame with no ETX, or with its last ETX before index 5, is rejected as error 10004;
        // for example, an ETX only at index 4 fails this check.
        if (5 > etxIndex) {
            if ( null != AppState.deviceListener ) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10004));
            }
            return;
        }


        try {

            String formType = StringUtils.readString(data, 1, 2);
            switch (formType) {
                case "IS"://장치 등록
                    // The device info is built from the whole frame; the later branches add the
                    // connection details this parse does not carry.
                    mDeviceInfoItem = new DeviceInfoItem(data, 0, data.length, 4);
                    // A serial terminal is identified by its port name, and any other type by the
                    // USB device serial number, which is the same key saveVerify uses later.
                    if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)){
                        mDeviceInfoItem.setPortName(mPortName);
                        mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.CAT_SERIAL.getName());
                    }else{
                        mDeviceInfoItem.setChipSerialNum(mUsbDevice.getSerialNumber());
                        mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.CAT_USB.getName());
                    }
                    mDeviceInfoItem.setBaudRate(mFoundBaudRate);
                    break;
                case "D6": //신용 승인
                case "P6": //신용 승인
                case "D9": //신용 취소
                case "P7": //신용 취소
                case "D7": //현금영수증 승인
                case "K6": //현금영수증 승인
                case "D8": //현금영수증 취소
                case "K7": //현금영수증 취소
                    // Approvals and cancels of credit and cash receipts all use the same parser,
                    // and the result is held until the EOT.
                    mTerminalPayAuthItem = new ResponseParser(data);
                    break;
                case "DL"://단말 다운로드
                    mTerminalDownloadItem = new FieldSplitter(data);
                    break;
                case "EE":
                    // The parse is followed by sendCommandMakeAck in parsingTerminal, which sets
                    // this to CAT_ACK again whenever the port is open.
                    mNextCommand = DeviceConnector.COMMAND.NONE;
                    int idx = 0;
                    StringBuilder sb = new StringBuilder();
                    // Appends the range from each FS up to the next FS; text after the last FS is
                    // not appended. For example, with FS at 5, 12 and 20, the ranges (5, 7) and
                    // (12, 8) are joined.
                    for (int dIndex = 0; dIndex < data.length; dIndex++) {
                        if (data[dIndex] == TerminalPacket.FS) {
                            if (idx != 0) {
                                sb.append(StringUtils.readRange(data, idx, (dIndex - idx)));
                            }
                            idx = dIndex;
                        }
                    }
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalError(-7005, sb.toString());
                    break;
            }
        }catch(NullPointerException e) {
            e.printStackTrace();
            mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
            if (null != AppState.deviceListener) {
                AppState.deviceListener.onDisconnected(mUsbDevice);
            }
        } finally {
            // The buffer is cleared on every path through the try, so the next frame starts from
            // an empty buffer.
            receiveBufferClear();
        }
    }

    /**
     * Only starts when no timer exists, so a second call while one runs keeps the old limit;
     * callers always stop the timer first through the ACK, NAK and EOT paths.
     */
    private void startTimer(long endTime) {
        if (mCheckTimer == null) {
            mCheckTimerValue = -100;
            mCheckTimerLimit = endTime;

            mCheckTimerTask = new TimerTask() {
                // Runs on the Timer thread, so the listener calls made on a timeout come from that
                // thread and not from the main looper.
                public void run() {
                    mCheckTimerValue += 100;
                    if (mCheckTimerLimit < mCheckTimerValue) {
                        stopTimer();
                        if (mNextCommand.equals(DeviceConnector.COMMAND.CAT_ACK)) {
                            if (null != AppState.deviceListener)
                                // ACK 전송 후 시간 초과: 마지막 승인 정보로 결제 결과 전달
                                AppState.deviceListener.onTerminalPay(AppState.ackResultCode, mTerminalPayAuthItem);
                        } else {
                            // Other timeouts first send the reset frame when isAutoConnect is set,
                            // and then report error -5016.
                            if(isAutoConnect) sendCommandResetDongle();
                            if (null != AppState.deviceListener)
                                AppState.deviceListener.onTerminalError(-5016, "명령 전달 및 받기 대기 시간이 길어 거래를 중단 합니다.");
                        }
                    }

                }
            };

            mCheckTimer = new Timer();
            mCheckTimer.schedule(mCheckTimerTask, 0, 100);
        }
    }

    /**
     * Synchronized because both the timer thread and the receive path call it; it also resets the
     * counter and limit, so it can be called when no timer exists.
     */
    private synchronized void stopTimer() {
        mCheckTimerValue = -100;
        mCheckTimerLimit = 0;
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimerTask.cancel();
            mCheckTimer = null;
            mCheckTimerTask = null;
        }
    }

    /**
     * Probes an Ethernet terminal through FDK_Module, where a result of 0 means it answered.
     * Device info is built and isConnected set only when AppState.deviceListener is present.
     */
    public void checkConnectDevice(String ip, String port) {
        // The address is saved even when the probe fails.
        this.ip = ip;
        this.port = port;

        try {
            // The FDK_Module calls run in the order Creat, Input, Execute, Output and Destroy, and
            // each probe has its own handle.
            iProcID = FDK_Module.Creat();
            FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/Use", "true");
            FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/IP", ip);
            FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/PORT", port);
            iRet = FDK_Module.Execute(iProcID, "PaymentTerminal/Read/CATInformationSecurityCertification_ISD");

            if (iRet == 0) {
                String model = FDK_Module.Output(iProcID, "H/W Model Name");
                String version = FDK_Module.Output(iProcID, "F/W Version");
                String serial = FDK_Module.Output(iProcID, "H/W Serial Number");
                if (null != AppState.deviceListener) {
                    mDeviceInfoItem = new DeviceInfoItem();
                    mDeviceInfoItem.setIp(ip);
                    mDeviceInfoItem.setPort(port);
                    mDeviceInfoItem.setDeviceVersion(version);
                    mDeviceInfoItem.setModelName(model);
                    mDeviceInfoItem.setChipSerialNum(serial);
                    mDeviceInfoItem.setConntectType(getDeviceType().getNAME());
                    AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                    isConnected = true;
                }
            } else {
                // The Toast is the only failure signal here; no listener callback is made when
                // Execute returns nonzero.
                Toast.makeText(mContext, "IP주소 및 PORT번호를 통한 기기연결에 실패 하였습니다. 다시 설정 해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
            }
            FDK_Module.Destroy(iProcID);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(mContext.getString(R.string.err_txt_unknown_error));
        }

    }

    /**
     * Returns 0 when the frame is incomplete, 1 when the ETX is in place but the checksum differs,
     * and 2 when it matches.
     */
    public int checkPacketLRC() {
        int ret = 0;
        //LRC 비교 서명
        byte[] src = new byte[receivePacketCnt];
        byte[] src1 = mReceiveBuffer.array();

        System.arraycopy(src1, 0, src, 0, src.length);

        // The frame must be at least 5 bytes long, with the ETX second to last and the check byte
        // last; for example, a six-byte frame with value 3 at index 4 gives at least 1.
        if (4 < src.length) {//DLE 제어코드 분석
            if (3 == src[src.length - 2]) { // ETX
                ret = 1;
                boolean isChk = false;
                for (int index = 0; index < src.length; index++) {
                    if (3 == src[index]) { // ETX
                        // Compares the hex text of ByteSlicer.checksum over src with the hex text
                        // of the final byte. The comparison does not depend on index, so any number of ETX bytes gives the same outcome.
                        String calStr = StringUtils.byteToHex(ByteSlicer.checksum(src, src.length));
                        String lrcStr = ByteFieldReader.toHexString(src[src.length - 1]);
                        if (calStr.equals(lrcStr)) isChk = true;
                    }
                }
                if (isChk) ret = 2;
            }
        }

        return ret;
    }

    /**
     * Makes a new map with the same keys and values, so later clears in initPayData affect only
     * this copy; a null src throws, so callers check for null first.
     */
    public void copyArgs(HashMap<String, String> src) {
        mArgs = new HashMap<>();
        for (String key : src.keySet()) {
            mArgs.put(key, src.get(key));
        }
    }

    @Override
    public void destroyConnecter() {
        // Clears the timer, the stored request and the pending command, so nothing left over from
        // the last exchange is answered after the connection is torn down.
        super.destroyConnecter();

        stopTimer();
        initPayData();
        mNextCommand = DeviceConnector.COMMAND.NONE;
        // After this, the handler field is null, so any later use of it must check for null.
        if (null != mSendDelayHandler) mSendDelayHandler = null;
    }

    /**
     * For the CAT type the Ethernet terminal is probed again using the first entry of
     * AppState.deviceSessions, which must exist. Other types return the current flag. A failed
     * probe leaves isConnected as it was.
     */
    @Override
    public boolean isConnected() {
        // Unlike checkConnectDevice, this probe sends no onDeviceInfo callback, shows no Toast and
        // ignores exceptions; iRet is set to 0 before each attempt.
        super.isConnected();
        if (mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT)) {
            ip = AppState.deviceSessions.get(0).ipAddress;
            port = AppState.deviceSessions.get(0).portNumber;

                try {
                    iRet = 0;
                    iProcID = FDK_Module.Creat();
                    FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/Use", "true");
                    FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/IP", ip);
                    FDK_Module.Input(iProcID, "@/PaymentTerminal/Ethernet/PORT", port);
                    iRet = FDK_Module.Execute(iProcID, "PaymentTerminal/Read/CATInformationSecurityCertification_ISD");

                    if (iRet == 0) {
                        String model = FDK_Module.Output(iProcID, "H/W Model Name");
                        String version = FDK_Module.Output(iProcID, "F/W Version");
                        String serial = FDK_Module.Output(iProcID, "H/W Serial Number");
                        if (null != AppState.deviceListener) {
                            mDeviceInfoItem = new DeviceInfoItem();
                            mDeviceInfoItem.setIp(ip);
                            mDeviceInfoItem.setPort(port);
                            mDeviceInfoItem.setDeviceVersion(version);
                            mDeviceInfoItem.setModelName(model);
                            mDeviceInfoItem.setChipSerialNum(serial);
                            mDeviceInfoItem.setConntectType(getDeviceType().getNAME());
                            isConnected = true;
                        }
                    }
                    FDK_Module.Destroy(iProcID);
                } catch (Exception e) {
                }
                return isConnected;
        }
        return isConnected;
    }

    @Override
    public void onNewData(int i, byte[] data) {
        // A single ACK, NAK or EOT byte is a control reply; any other input is frame data for
        // parsingTerminal.
        super.onNewData(i, data);
        StringUtils.dumpBytes(data);
        try {
            // The timer is stopped and isACK set, so the command method called below sends its
            // frame instead of another ENQ.
            if (1 == data.length && TerminalPacket.ACK == data[0]) {
                stopTimer();
                receiveBufferClear();
                isACK = true;
                // The count is raised before the NONE check; with no command pending, the first
                // and second such ACKs restart verification, and the third stops the serial thread
                // and reports -5016.
                reSendCount++;
                if (mNextCommand.equals(DeviceConnector.COMMAND.DEVICE_INFO)) { // 단말 초기화
                    mEOTCommand = DeviceConnector.COMMAND.DEVICE_INFO;
                    sendCommandGetDeviceInfo();
                } else if (mNextCommand.equals(DeviceConnector.COMMAND.VERIFY)) { // 단말 검증
                    mEOTCommand = DeviceConnector.COMMAND.VERIFY;
                    sendCommandCheckVerify();
                } else if (mNextCommand.equals(DeviceConnector.COMMAND.READ_CARD)) { // 단말 카드 승인
                    mEOTCommand = DeviceConnector.COMMAND.READ_CARD;
                    sendCommandRequestCardDataTerminal(mPayType, mIsSale, mBizNum, mInstallment, mAmount, mTid, mArgs);
                } else if (mNextCommand.equals(DeviceConnector.COMMAND.CAT_DOWN)) { // 단말 다운로드
                    mEOTCommand = DeviceConnector.COMMAND.CAT_DOWN;
                    sendCommandCATDownload(mBizNum, mProductNum);
                } else if (mNextCommand.equals(DeviceConnector.COMMAND.CAT_PRINT)) { // 단말 프린트
                    mEOTCommand = DeviceConnector.COMMAND.CAT_PRINT;
                    sendCommandPrintReceipt(receiptData);
                } else if (mNextCommand.equals(DeviceConnector.COMMAND.NONE)) {
                    // sendCommandMakeENQ resets the count when the port is open.
                    if (3 > reSendCount) {
                        isACK = false;
                        mNextCommand = DeviceConnector.COMMAND.VERIFY;
                        mEOTCommand = DeviceConnector.COMMAND.VERIFY;
                        sendCommandCheckVerify();
                    } else {
                        if(null != serialDevice) serialDevice.stopSerialThread();
                        reSendCount = 0;
                        mNextCommand = DeviceConnector.COMMAND.NONE;
                        if (null != AppState.deviceListener)
                            AppState.deviceListener.onTerminalError(-5016, "명령 전달 및 받기 대기 시간이 길어 거래를 중단 합니다.");

                    }
                }
                // Cleared after the re-entry, so the next call from outside starts again with ENQ.
                isACK = false;
            } else if (1 == data.length && TerminalPacket.NAK == data[0]) {
                stopTimer();
                receiveBufferClear();
                isACK = false;
                // Post-increment: NAKs arriving at counts 0, 1 and 2 are resent, so the fourth NAK
                // in a row reports -7006 and resets the count.
                if (3 > reSendCount++) {
                    isACK = true;   // the frame itself goes again: a new ENQ would reset the count
                    if (mNextCommand.equals(DeviceConnector.COMMAND.DEVICE_INFO)) { // 단말 초기화
                        mEOTCommand = DeviceConnector.COMMAND.DEVICE_INFO;
                        sendCommandGetDeviceInfo();
                    } else if (mNextCommand.equals(DeviceConnector.COMMAND.VERIFY)) { // 단말 검증
                        mEOTCommand = DeviceConnector.COMMAND.VERIFY;
                        sendCommandCheckVerify();
                    } else if (mNextCommand.equals(DeviceConnector.COMMAND.READ_CARD)) { // 단말 카드 승인
                        mEOTCommand = DeviceConnector.COMMAND.READ_CARD;
                        sendCommandRequestCardDataTerminal(mPayType, mIsSale, mBizNum, mInstallment, mAmount, mTid, mArgs);
                    } else if (mNextCommand.equals(DeviceConnector.COMMAND.CAT_DOWN)) { // 단말 다운로드
                        mEOTCommand = DeviceConnector.COMMAND.CAT_DOWN;
                        sendCommandCATDownload(mBizNum, mProductNum);
                    } else if (mNextCommand.equals(DeviceConnector.COMMAND.CAT_PRINT)) { // 단말 프린트
                        mEOTCommand = DeviceConnector.COMMAND.CAT_PRINT;
                        sendCommandPrintReceipt(receiptData);
                    }
                    isACK = false;
                } else {
                    if(null != serialDevice) serialDevice.stopSerialThread();
                    reSendCount = 0;
                    mNextCommand = DeviceConnector.COMMAND.NONE;
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalError(-7006, "장치 통신 CAT에서 NAK 발생");

                }
            } else if (1 == data.length && TerminalPacket.EOT == data[0]) {
                // Reports the result that belongs to the command recorded in mEOTCommand when its
                // frame was sent.
                stopTimer();
                receiveBufferClear();
                isACK = false;
                if (mEOTCommand.equals(DeviceConnector.COMMAND.DEVICE_INFO)) { // 단말 초기화
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);

                } else if (mEOTCommand.equals(DeviceConnector.COMMAND.VERIFY)) { // 단말 검증
                    if (null != AppState.deviceListener) {
                        // The verify result is saved under the serial port name or the USB chip
                        // serial number, matching the key set when the "IS" frame was parsed.
                        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL)) {
                            mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.CAT_SERIAL.getName());
                            saveVerify(mDeviceInfoItem.getVerifyResult(), mDeviceInfoItem.getPortName());
                        }else if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_USB)) {
                            mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.CAT_USB.getName());
                            saveVerify(mDeviceInfoItem.getVerifyResult(), mDeviceInfoItem.getChipSerialNum());
                        }
                        if (mDeviceInfoItem.getVerifyResult().equals("Y")) {
                            if (null != AppState.deviceListener) {
                                AppState.deviceListener.onVerify(true, mDeviceInfoItem, mAppContext.getString(R.string.complete_check_verify));
                            }
                        } else {
                            if (null != AppState.deviceListener) {
                                AppState.deviceListener.onVerify(false, mDeviceInfoItem, mAppContext.getString(R.string.err_txt_fail_verify));
                            }
                        }
                    }

                } else if (mEOTCommand.equals(DeviceConnector.COMMAND.READ_CARD)) { // 단말 카드 승인
                    int errCode = 0;

                    // A result code of "0000" is reported as 0, and any other code as
                    // AppState.payErrorCode; a missing parsed reply throws and ends in the catch
                    // below.
                    if (!"0000".equals(mTerminalPayAuthItem.code)) {
                        errCode = AppState.payErrorCode;
                    }
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalPay(errCode, mTerminalPayAuthItem);

                } else if (mEOTCommand.equals(DeviceConnector.COMMAND.USER_CANCEL)) { // 단말 카드 승인 취소
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalError(-7005, "장치 통신 CAT에서 취소 발생");
                } else if (mEOTCommand.equals(DeviceConnector.COMMAND.CAT_DOWN)) { // 단말 다운로드
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalDownload(mTerminalDownloadItem);
                } else if (mEOTCommand.equals(DeviceConnector.COMMAND.CAT_PRINT)) { // 단말 프린트
                    if (null != AppState.deviceListener)
                        AppState.deviceListener.onTerminalPrintEnd();
                }
                // Each EOT ends the exchange, so the count and mEOTCommand go back to their idle
                // values.
                reSendCount = 0;
                mEOTCommand = DeviceConnector.COMMAND.NONE;
            } else {
                // The count is reset on every data chunk, so NAK retries count only over
                // consecutive control replies.
                reSendCount = 0;
                parsingTerminal(data);
            }

        } catch (Exception e) {
            // Any failure in the handshake stops the timer, so no timeout fires later, and the
            // failure is reported as an unknown error.
            stopTimer();
            e.printStackTrace();
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(mContext.getString(R.string.err_txt_unknown_error));
        }
    }
    @Override
    public void sendCommandCATDownload(String bizNum, String productTypeFlag) {
        super.sendCommandCATDownload(bizNum, productTypeFlag);
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected) {
            mBizNum = bizNum;
            mProductNum = productTypeFlag;
            // The first call stores the request fields and sends ENQ; the ACK re-entry calls again
            // with those stored fields.
            if (!isACK) sendCommandMakeENQ(DeviceConnector.COMMAND.CAT_DOWN);
            else {
                isACK = false;
                receiveBufferClear();

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                // On the ACK re-entry the arguments are the stored mBizNum and mProductNum.
                byte[] data = TerminalPacket.makePosDownload(bizNum, productTypeFlag);

                // The previous send buffer is cleared before it is replaced by a copy of the new
                // frame.
                if (null != mSendData) {
                    StringUtils.clearBytes(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[data.length];
                System.arraycopy(data, 0, mSendData, 0, data.length);
                writeCommand();

                // The timer waits 60 s for the terminal's reply frame.
                startTimer(60000);
                singularity = getUsbSerialNum();
            }
        } else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandCheckVerify() {
        super.sendCommandCheckVerify();
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected) {
            if (!isACK) sendCommandMakeENQ(DeviceConnector.COMMAND.VERIFY);
            else {
                isACK = false;
                receiveBufferClear();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                byte[] data = TerminalPacket.makeVerify();

                if (null != mSendData) {
                    StringUtils.clearBytes(mSendData);
                    mSendData = null;
                }
                mSendData = new byte[data.length];
                System.arraycopy(data, 0, mSendData, 0, data.length);
                writeCommand();

                // The verify reply may take up to 60 s before the timer ends the exchange.
                startTimer(60000);
                singularity = getUsbSerialNum();
            }
        } else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandGetDeviceInfo() {
        super.sendCommandGetDeviceInfo();
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected) {
            if (!isACK) sendCommandMakeENQ(DeviceConnector.COMMAND.DEVICE_INFO);
            else {
                isACK = false;
                receiveBufferClear();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                byte[] data = TerminalPacket.makeDeviceInfo();

                if (null != mSendData) {
                    StringUtils.clearBytes(mSendData);
                    mSendData = null;
                }
                mSendData = new byte[data.length];
                System.arraycopy(data, 0, mSendData, 0, data.length);
                writeCommand();

                startTimer(60000);
                singularity = getUsbSerialNum();
            }
        } else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandGetDeviceStatus() {
        // The status request runs the same exchange as the device info request.
        super.sendCommandGetDeviceStatus();
        sendCommandGetDeviceInfo();
    }

    @Override
    public void sendCommandMakeAck() {
        super.sendCommandMakeAck();
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected){
            receiveBufferClear();
            mNextCommand = DeviceConnector.COMMAND.CAT_ACK;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            byte[] data = TerminalPacket.makeACK();

            if (null != mSendData) {
                StringUtils.clearBytes(mSendData);
                mSendData = null;
            }
            mSendData = new byte[data.length];
            System.arraycopy(data, 0, mSendData, 0, data.length);
            writeCommand();

            startTimer(1000);
            singularity = getUsbSerialNum();
        }else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandMakeENQ(DeviceConnector.COMMAND nextCommand) {
        super.sendCommandMakeENQ(nextCommand);
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected){
            reSendCount = 0;
            mNextCommand = nextCommand;
            receiveBufferClear();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            byte[] data = TerminalPacket.makeENQ();

            if (null != mSendData) {
                StringUtils.clearBytes(mSendData);
                mSendData = null;
            }
            mSendData = new byte[data.length];
            System.arraycopy(data, 0, mSendData, 0, data.length);
            writeCommand();

            startTimer(1000);
            singularity = getUsbSerialNum();
        }else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandMakeNAK(DeviceConnector.COMMAND nextCommand) {
        super.sendCommandMakeNAK(nextCommand);
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected){
            receiveBufferClear();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            byte[] data = TerminalPacket.makeNAK();

            if (null != mSendData) {
                StringUtils.clearBytes(mSendData);
                mSendData = null;
            }
            mSendData = new byte[data.length];
            System.arraycopy(data, 0, mSendData, 0, data.length);
            writeCommand();

            singularity = getUsbSerialNum();
        }else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandPrintReceipt(String bufferData) {
        super.sendCommandPrintReceipt(bufferData);
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected) {
            if (!isACK) {
                receiptData = bufferData;
                sendCommandMakeENQ(DeviceConnector.COMMAND.CAT_PRINT);
            } else {
                isACK = false;
                receiveBufferClear();

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                byte[] data = TerminalPacket.makePrintReceipt(receiptData);

                if (null != mSendData) {
                    StringUtils.clearBytes(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[data.length];
                System.arraycopy(data, 0, mSendData, 0, data.length);
                writeCommand();

                startTimer(60000);
                singularity = getUsbSerialNum();
            }
        } else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandRequestCardDataTerminal(String payType, boolean isSale, String bizNum, int installment, Amount amount, String tid, HashMap<String, String> args) {
        super.sendCommandRequestCardDataTerminal(payType, isSale, bizNum, installment, amount, tid, args);
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected) {
            if (!isACK) {
                // The map is copied before initPayData, because when the caller passes mArgs
                // itself, the clear in initPayData would otherwise empty it before copyArgs reads
                // it.
                if (null != args) args = new HashMap<>(args);
                initPayData();
                mPayType = payType;
                mIsSale = isSale;
                mBizNum = bizNum;
                mInstallment = installment;
                mAmount = amount;
                mTid = tid;
                if (null != args) copyArgs(args);
                sendCommandMakeENQ(DeviceConnector.COMMAND.READ_CARD);
            } else {
                isACK = false;
                receiveBufferClear();

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                // On the ACK re-entry these arguments are the fields stored by the first call.
                byte[] data = TerminalPacket.makeTerminalPay(payType, isSale, bizNum, installment, amount, tid, args);

                if (null != mSendData) {
                    StringUtils.clearBytes(mSendData);
                    mSendData = null;
                }

                mSendData = new byte[data.length];
                System.arraycopy(data, 0, mSendData, 0, data.length);
                writeCommand();

                // The payment reply has 40 s before the timer ends the exchange.
                startTimer(40000);
                singularity = getUsbSerialNum();
            }
        } else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    @Override
    public void sendCommandResetDongle() {
        super.sendCommandResetDongle();
        boolean isConnected = false;
        if(mDeviceType.equals(DeviceFiserv.DEV_TYPE.CAT_SERIAL))
            isConnected = (null != serialDevice.getSerialPort()) ? true : false;
        else
            isConnected = (null != mUsbConnection) ? true : false;
        if (isConnected){
            mNextCommand = DeviceConnector.COMMAND.USER_CANCEL;
            mEOTCommand = DeviceConnector.COMMAND.USER_CANCEL;
            receiveBufferClear();

            byte[] data = TerminalPacket.makeDestroy();

            if (null != mSendData) {
                StringUtils.clearBytes(mSendData);
                mSendData = null;
            }
            mSendData = new byte[data.length];
            System.arraycopy(data, 0, mSendData, 0, data.length);
            writeCommand();

            singularity = getUsbSerialNum();
            // The serial read thread is stopped after the write, so no more replies are read on a
            // serial link.
            if (null != serialDevice) serialDevice.stopSerialThread();
        }else {
            if (null != AppState.deviceListener)
                AppState.deviceListener.onUnKnowError(getErrorMessage(10010));
        }
    }

    /**
     * Rebuilds the device info from the first session entry without talking to the device; nothing
     * happens when the session list or the listener is null.
     */
    public void setDeviceInfoItem() {
        if (AppState.deviceSessions != null) {
            if (null != AppState.deviceListener) {
                mDeviceInfoItem = new DeviceInfoItem();
                if(DeviceFiserv.DEV_TYPE.CAT_USB.equals(mDeviceType) || DeviceFiserv.DEV_TYPE.CAT_SERIAL.equals(mDeviceType)){
                    mDeviceInfoItem.setConntectType(getDeviceType().getNAME());
                    mDeviceInfoItem.setModelName(AppState.deviceSessions.get(0).modelName);
                    mDeviceInfoItem.setChipSerialNum(AppState.deviceSessions.get(0).chipSerialNum);
                    // The stored baud rate must be numeric text, or parseInt throws.
                    mDeviceInfoItem.setBaudRate(Integer.parseInt(AppState.deviceSessions.get(0).baudRate));
                    mDeviceInfoItem.setDeviceVersion(AppState.deviceSessions.get(0).deviceVersion);
                    mDeviceInfoItem.setDongleSerial(AppState.deviceSessions.get(0).dongleSerial);
                }else {
                    mDeviceInfoItem.setConntectType(getDeviceType().getNAME());
                    mDeviceInfoItem.setIp(AppState.deviceSessions.get(0).ipAddress);
                    mDeviceInfoItem.setPort(AppState.deviceSessions.get(0).portNumber);
                    mDeviceInfoItem.setModelName(AppState.deviceSessions.get(0).modelName);
                    mDeviceInfoItem.setChipSerialNum(AppState.deviceSessions.get(0).chipSerialNum);
                    mDeviceInfoItem.setDeviceVersion(AppState.deviceSessions.get(0).deviceVersion);
                    // This replaces the connect type set at the start of the branch, so an
                    // Ethernet entry ends up with the CAT connect type name.
                    mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.CAT.getName());
                    // Marks the Ethernet terminal as connected without probing it.
                    isConnected = true;
                }

            }
        }
    }

    @Override
    public DeviceInfoItem getDeviceInfoItem() {
        return super.getDeviceInfoItem();
    }
}
