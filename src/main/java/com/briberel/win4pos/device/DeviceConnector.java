/*
 * Base class for the device connectors: it holds connection flags, the device name, number and
 * type, the items that receive device info and card events, and the mode chosen through the
 * listener setters. Every command method here has an empty body, so a subclass gives behaviour
 * only to the commands its hardware supports and the rest do nothing when called. Results reach
 * the app through the one AppState.deviceListener that both setters overwrite. isICCard tests read
 * card text and saveVerify records a verification outcome in the local database.
 */
package com.briberel.win4pos.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import app.db.VerifyDatabase;

import app.payment2.DeviceSession;

import amount.Amount;

import util.AppState;
import app.payment.core.StringUtils;

public abstract class DeviceConnector extends DeviceFiserv {

    protected Context mContext = null;
    protected Context mAppContext = null;
    public String TAG = "DeviceConnector";
    public static int[] standardBaudRates = new int[] {9600, 19200, 38400, 57600, 115200};

    public static int ERROR_TIMER_START = 100;
    public static int ERROR_KEY_TIMER_START = 200;
    public static int ERROR_TIMER_INFO_START = 300;
    public static int ERROR_TIMER_VERIFY = 400;

    public long DONGLE_ERROR_TIME = 10000;
    public long KEY_ERROR_TIME = 10000;
    /**
     * Static, so there is one timer field shared by all connector instances, not one per device.
     */
    public static CountDownTimer errorTimer = null;
    public int ERROR_TIMER_END = 101;
    public boolean showErrorTimerMsg = false;   // Timer 오류 메시지를 보여준다.
    public boolean     isConnected = false;     // 장치 연결 여부.
    public DEV_STATE   mCurrentState;           // 장치 연결 상태.

    public enum COMMAND {
        NONE,
        DEVICE_INFO,
        VERIFY,
        READ_CARD,
        USER_CANCEL,
        CAT_DOWN,
        CAT_PRINT,
        CAT_ACK,
    }

    public enum CONNECT_TYPE {
        USB("USB"),
        SERIAL("SERIAL"),
        BLUETOOTH("BLUETOOTH"),
        CAT("CAT"),
        CAT_USB("CAT_USB"),
        CAT_SERIAL("CAT_SERIAL");

        String name;

        CONNECT_TYPE(String label) {
            name  = label;
        }

        public String getName() {return name;};
        /**
         * Each enum constant exists once per process, so setName changes the label for every user
         * of that constant.
         */
        public void setName(String label) { name = label; };
    }

    public String mDeviceName    = "";
    public String singularity    = "";
    public AppState.Mode mCurrentMode = AppState.Mode.SET;

    public int mDeviceNum = 0;

    public DeviceInfoItem mDeviceInfoItem;  // 단말기 조회 정보를 받아올 Item
    public DeviceEventItem mDeviceEventItem;    // 카드 리드를 받아올 Item
    public DevicePinEventItem mDevicePinEventItem;  // 핀패드를 받아올 Item

    public SERIAL_DEVICE serialDevice;

    /**
     * Calls clear on the existing info item instead of discarding it, while the two event items
     * are dropped; isConnected, mCurrentState and mDeviceNum are left unchanged.
     */
    public void clear() {
        if (mDeviceInfoItem != null) {
            mDeviceInfoItem.clear();
        }
        mDeviceEventItem = null;
        mDevicePinEventItem = null;

        mDeviceName = "";
    }



    /**
     * Looks at the piece between the first '=' and the next one (or the end) and returns true when
     * its fifth character is '2' or '6'. Example: "1234567890123456=25122011234" gives
     * "25122011234", whose fifth character is '2', so true. No '=' or fewer than five characters
     * after it gives false; a null argument throws.
     */
    public boolean isICCard(String  sCardReadData) {

        String [] array = null;

        array = sCardReadData.split("=");

        if (2 <= array.length) {
            if (5 <= array[1].length()) {
                if ('2' == array[1].charAt(4) || '6' == array[1].charAt(4)) {
                    return true;
                } else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // 검증 단말기 모델/유니크번호/ 검증 성공 여부, 날짜 등을 남긴다.
    public void saveVerify(String sfisuccess, String sfisuniqNum) {
        VerifyDatabase verifyDatabase = new VerifyDatabase(mAppContext);

        try {
            DateFormat sDate = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat sTime = new SimpleDateFormat("HH:mm:ss");

            String sfisdata  = sDate.format(Calendar.getInstance().getTime());
            String sfistime  = sTime.format(Calendar.getInstance().getTime());
            String sfisresult1 = "";
            String sfisresult2 = "";

            verifyDatabase.open();

            // Only the exact string "Y" counts as success; any other value, "y" included, stores
            // the failure label, while sfisresult2 keeps the raw flag encoded the same way.
            if (sfisuccess.equals("Y") == true) // 검증 성공
                sfisresult1 = StringUtils.encodeBytes("검증성공".getBytes());
            else    // 검증 실패
                sfisresult1 = StringUtils.encodeBytes("검증실패".getBytes());

            sfisresult2 = StringUtils.encodeBytes(sfisuccess.getBytes());

            // A null mDeviceInfoItem throws here; the catch logs it and no row is inserted.
            String sfismodel = mDeviceInfoItem.getModelName();
            verifyDatabase.insertVerify(sfisdata, sfistime, sfismodel, sfisresult1, sfisresult2, sfisuniqNum);

        } catch (Exception e) {
            Log.e(TAG, "saveVerify failed", e);
        } finally {
            // Close is attempted even when open or insert failed, and an error from close is
            // ignored so it does not replace the logged one.
            try {
                verifyDatabase.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sets the mode to PAY and replaces the single shared listener in AppState, so the last caller
     * receives all callbacks.
     */
    public void setPayInterface(DeviceIntf deviceIntf) {
        mCurrentMode = AppState.Mode.PAY;
        AppState.deviceListener = deviceIntf;
    }

    /**
     * Sets the mode to SET and replaces the same shared listener as setPayInterface.
     */
    public void setSetIterface(DeviceIntf deviceIntf) {
        mCurrentMode = AppState.Mode.SET;
        AppState.deviceListener = deviceIntf;
    }

    public void stopSerialThread() {
        // Does nothing when no serial device is attached to this connector.
        if (serialDevice != null)
            serialDevice.stopSerialThread();
    }

    /**
     * Empty here, as is destroyConnecter; only overriding subclasses connect or release anything.
     */
    public void connectDevice(Object obj) {}

    public void destroyConnecter() {}

    @SuppressLint("MissingPermission")
    public void autoConnectDevice(DeviceSession curDS, Object o) {
        String name = curDS.modelName;

    }
    public DEV_TYPE getDeviceType() { return mDeviceType; }
    public DEV_HW_TYPE getDevHWType() { return mDeviceHWType; }
    public String getDeviceName() { return mDeviceName; }
    /**
     * Returns the public flag, which nothing in this class changes from its initial false, so its
     * value depends on subclasses or callers that write it.
     */
    public boolean isConnected() {  return isConnected; }

    public void setDeviceType(DEV_TYPE deviceType)  {   mDeviceType = deviceType;   }
    public void setDeviceNum(int mDeviceNum)  { this.mDeviceNum = mDeviceNum;   }
    public void setDevHWType(DEV_HW_TYPE devHWType)   {   mDeviceHWType = devHWType;   }

    public DeviceInfoItem getDeviceInfoItem()  {            return mDeviceInfoItem; }
    public int getDeviceNum()  {    return mDeviceNum;  }

    /**
     * The pin-pad commands below, like every send method in this class, send nothing and report no
     * error unless a subclass overrides them.
     */
    public void sendCommandPinAlive() { }
    public void sendCommandPinMachineNumber() { }
    public void sendCommandPinVersion() { }
    public void sendCommandPinBoot() { }
    public void sendCommandPin() { }
    public void sendCommandRequestQRBarcode() { }
    public void sendCommandRequestPin() { }
    public void sendCommandResetDongle() { }
    public void sendCommandPinInit(String sinitmsg) { }
    public void sendCommandPinConfirm() {}
    public void sendCommandSendPIN(String spin) { }


    /**
     * Device info, status, retry, tag and key commands share the same empty default.
     */
    public void sendCommandGetDeviceInfo() {}
    public void sendCommandGetDeviceStatus() {}
    public void sendCommandReTryRequest() {}
    public void sendCommandReadTagUID() {}
    public void sendCommandPadInit(String sinitmsg) { }
    public void sendCommandInsertDongleKey(String supDown, byte[] key)   {}

    public void sendCommandMakeENQ(COMMAND command) {}
    public void sendCommandMakeNAK(COMMAND command){}
    public void sendCommandMakeAck() {}
    public void sendCommandCATDownload(String device, String portMode)   {}

    public void sendCommandKeyExchange(byte[] key) {}

    public void sendCommandPadDongleLogon() {}
    public void sendCommandPadSignRequest(String sdata, String sPublicKey, String sip, String ssiteCd, String shyundaiYn, String sfixpin, String safterCardEvent) { }
    public void sendCommandPadSignCancel() {}
    public void sendCommandPadSignEOT() {}
    public void sendCommandPadMSTRequest(String sdata, String sPublicKey, String sip, int scardport) {}
    public void sendCommandPadSignResponse() {}

    public void sendCommandPadMSTFlag(String sdata, boolean m) { }


    public void sendCommandPrintReceipt(String filePath) { }

    public void sendCommandCheckVerify() {}
    public void sendCommandPinClear() {}
    public void sendCommandPinRequest(boolean isDeepSleep, String accountName, String accountNumber, String currency) { }

    /**
     * The card request and disposition methods take all transaction inputs as arguments; without
     * an override they start no card read and this class sends the listener no card event.
     */
    public void sendCommandRequestCardDataTerminal(final String type, final boolean payment, String mode, int amount, Amount result, String sCabinetNumber, HashMap<String, String> cardInfoExtra) {}
    public void sendCommandRequestCardData(String type, boolean set, boolean payment, boolean recardValue, boolean carnoReg, boolean useRecardAmt, String sKVanCompany, String sKcbDealNo, String sinstallment, String sbarcode) {}
    public void sendCommandPayDisposition(String type, boolean cancel, String cashNum, String cardTypea, String cardTypeb, String conduct, String failCode) {}


}
