/*
 * Links the app to a card reader over Bluetooth LE and turns the reader's reply frames into
 * AppState.deviceListener callbacks. After connectGatt, service discovery picks one of six UUID
 * sets through findService and setBleType. It then enables notifications on the TX characteristic
 * and uses RX for writes. sendData splits a command into 20-byte chunks in mCommanderQueue and
 * writes the first one; onCharacteristicWrite sends the rest, one per completed write. Notified
 * bytes build up in mPacketParser, and each whole frame reaches readForDongle, which routes it by
 * command and BLE_TYPE. BLE_TYPE also picks the packet builder in most sendCommand methods, so
 * commands should follow service discovery.
 */
package com.briberel.win4pos.device;
import calc.OffsetMath;


import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.briberel.win4pos.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import codec.ByteFieldReader;
import common.DataUtil;
import compat.PermissionCompat;
import app.payment.core.AppPrefs;
import util.AppState;
import connect.ConnectorHandle;
import app.payment2.DeviceSession;

/**
 * The fields mAppContext, mDeviceName, mDeviceType, mCurrentState, isConnected, mDeviceInfoItem
 * and mDeviceEventItem used throughout come from DeviceConnector. Each reply handler replaces
 * mDeviceInfoItem and mDeviceEventItem with the values it has just parsed.
 */
public class BT_DEVICE extends DeviceConnector {
    /**
     * BLE type codes held in BLE_TYPE. setBleType maps each code to a UUID set. BLE_AMS and
     * BLE_BGX replies go through readDongleDataProcessBle and their commands are built by
     * FFDPacket. The other four types share readDongleDataProcess and the second packet builder.
     */
    public static final int BLE_AMS = 0;
    public static final int BLE_BGX = 1;
    public static final int BLE_SCS = 2;
    public static final int BLE_ZOA = 3;
    public static final int BLE_C1IT = 4;
    public static final int BLE_KW = 5;
    /**
     * One UUID set per BLE type: the service, TX (notified by the reader), RX (written by this
     * class), mode, and the notification descriptor. setBleType copies one set into the static
     * fields below.
     */
    public static final UUID AMS_SERVICE_UUID = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    public static final UUID AMS_TX_UUID = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    public static final UUID AMS_RX_UUID = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    public static final UUID AMS_MODE_UUID = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    /**
     * All six CONFIG UUIDs are the same descriptor UUID. onServicesDiscovered writes it with
     * ENABLE_NOTIFICATION_VALUE.
     */
    public static final UUID AMS_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BGX_SERVICE_UUID = UUID.fromString("331a36f5-2459-45ea-9d95-6142f0c4b307");
    public static final UUID BGX_TX_UUID = UUID.fromString("a73e9a10-628f-4494-a099-12efaf72258f");
    public static final UUID BGX_RX_UUID = UUID.fromString("a9da6040-0823-4995-94ec-9ce41ca28833");
    public static final UUID BGX_MODE_UUID = UUID.fromString("75a9f022-af03-4e41-b4bc-9de90a47d50b");
    public static final UUID BGX_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString ignores case, so the SCS, C1IT and KW service UUIDs are equal. findService
     * tests SCS first and therefore picks BLE_SCS for this service. BLE_C1IT and BLE_KW are then
     * chosen in onServicesDiscovered, by device name or by a missing RX characteristic.
     */
    public static final UUID SCS_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID SCS_TX_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID SCS_RX_UUID = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
    public static final UUID SCS_MODE_UUID = UUID.fromString("49535343-ACA3-481C-91EC-D85E28A60318");
    public static final UUID SCS_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID JOA_SERVICE_UUID = UUID.fromString("63a80001-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID JOA_TX_UUID = UUID.fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID JOA_RX_UUID = UUID.fromString("63a80002-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID JOA_MODE_UUID = UUID.fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID JOA_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID C1IT_SERVICE_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID C1IT_TX_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID C1IT_RX_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID C1IT_MODE_UUID = UUID.fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID C1IT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID KW_SERVICE_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID KW_TX_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID KW_RX_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static final UUID KW_MODE_UUID = UUID.fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    public static final UUID KW_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The active UUID set is static and mutable: setBleType rewrites these five fields, so the
     * choice is shared by every BT_DEVICE instance. The fields start as the AMS set, and
     * findService returns the service named here.
     */
    public static UUID TRUCONNECT_SERVICE_UUID = AMS_SERVICE_UUID;
    public static UUID TX_UUID = AMS_TX_UUID;
    public static UUID RX_UUID = AMS_RX_UUID;
    public static UUID MODE_UUID = AMS_MODE_UUID;
    public static UUID CLIENT_CHAR_CONFIG_UUID = AMS_CONFIG_UUID;
    public ConnectorHandle connector;
    /**
     * A successful key-injection reply (code -12 or subcommand 19) sets this to true. A failed
     * injection sets it to false, and so does a failed key exchange on the readDongleDataProcess
     * path.
     */
    public boolean isKeyDownloadCompleted;
    /**
     * Re-entry guard for connectDevice and autoConnectDevice: both return at once while it is
     * true. It is cleared on disconnect, by closeBleConnect, when pairing is requested, and before
     * the reconnect in onServicesDiscovered.
     */
    boolean isConnecting;
    private String TAG = "BT_DEVICE";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic mode_Characteristic;
    private BluetoothGattCharacteristic noty_Characteristic;
    private BluetoothGattCharacteristic rx_Characteristic;
    private BluetoothGattCharacteristic tx_Characteristic;
    private ArrayList<BluetoothDevice> mDeviceList;
    private BluetoothGatt mBluetoothLEGatt;
    private BluetoothGattService mBluetoothLEGattService;
    private BluetoothDevice mDevice;
    /**
     * Pending outgoing chunks from splitBleData. sendData removes the first chunk, and
     * onCharacteristicWrite sends and removes the rest in order. The queue is filled on the
     * caller's thread and drained in GATT callbacks.
     */
    private Queue<byte[]> mCommanderQueue;
    /**
     * The selected BLE type, one of the BLE_* codes. It is changed only through setBleType.
     */
    private int BLE_TYPE = 0;
    private BluetoothGattCallback mBluetoothLEGattCallback;
    /**
     * Assembles incoming frames from the bytes fed in by onCharacteristicChanged. sendData resets
     * it before each command, so any partly received reply is dropped when a new command goes out.
     */
    private ParserForPacket mPacketParser;
    /**
     * Decodes complete AMS/BGX frames into a BleDataResult holding event, result, response code
     * and data. It is reset together with mPacketParser.
     */
    private ParserForResponse mResponseParser;
    /**
     * onCharacteristicWrite uses these to read the mode characteristic value as one unsigned byte
     * at offset 0.
     */
    private final int FORMAT_MODE = BluetoothGattCharacteristic.FORMAT_UINT8;
    private final int OFFSET_MODE = 0;
    /**
     * Chunk size for splitBleData. 20 bytes is the write payload of the default 23-byte ATT MTU,
     * and this class never calls requestMtu.
     */
    private int BLE_MAX_PACKET = 20;
    private Handler mConnectCallbackHandler;
    /**
     * When non-empty, these values override the company and product numbers on each DeviceInfoItem
     * built from a reply. They start empty, so by default the device's own values stand.
     */
    private String mCompanyNo = "";
    private String mTId = "";
    /**
     * Set when a card-data reply (codes -10, -9, -8 or 2) is handled, whatever its result.
     */
    private boolean isInsertICCard = false;

    /**
     * Set to true by autoConnectDevice. connectDevice, closeBleConnect and a disconnect set it to
     * false.
     */
    private boolean isAutoConnect = false;
    private int retryConnecting = 0;
    /**
     * Set on each write callback from the connected device, and cleared once mCommanderQueue runs
     * empty. onCharacteristicChanged checks it for RX notifications.
     */
    private boolean isWriteMode = false;
    /**
     * Extra property bits 0x100 and 0x200 that getCharacteristicProperties tests besides the
     * platform PROPERTY_ flags.
     */
    public final int PROPERTY_NOTIFY_ENCRYPTION_REQURED = 0x100;
    public final int PROPERTY_INDICATE_ENCRYPTION_REQURED = 0x200;
    /**
     * Turns a BluetoothProfile connection state into a label. Any unlisted value gives
     * "STATE_FAIL".
     */
    private String getConnectStatus(int connect_status) {
        switch (connect_status) {
            case BluetoothProfile.STATE_CONNECTED: // GATT가 Connect 된 상태일때
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTED: // GATT가 아직 Connect 되지 않은 상태일때
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: // Connect 진행중
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING: // Disconnect 진행중
                return "STATE_DISCONNECTING";
            default:
                return "STATE_FAIL";
        }
    }

    /**
     * Takes the Bluetooth service and adapter from the context, creates both parsers and the chunk
     * queue, and marks the device type as BLE.
     */
    public BT_DEVICE(Context appContext) {
        mAppContext = appContext;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        mPacketParser = new ParserForPacket();
        mResponseParser = new ParserForResponse();
        mCommanderQueue = new ConcurrentLinkedQueue<byte[]>();

        // readForDongle routes AMS and BGX frames to readDongleDataProcessBle only while this
        // stays BLE. sendCommandMakeAck also picks its ACK format from it.
        mDeviceType = DeviceFiserv.DEV_TYPE.BLE;
    }

    /**
     * Reports newState to the listener; the old state is only turned into a label. Values 0 to 3
     * equal the BluetoothProfile DISCONNECTED, CONNECTING, CONNECTED and DISCONNECTING constants,
     * and any other value reports nothing. The only call in this class passes STATE_DISCONNECTED
     * for both arguments.
     */
    private void changeConnectionState(int state, int newState) {

        String old = getConnectStatus(state);
        String newResult = getConnectStatus(newState);
        switch (newState) {
            case 0:
                // Connection lost
                AppState.deviceListener.changeConnectedState(DeviceFiserv.DEV_STATE.STATE_DISCONNECTED);
                break;
            case 1:
                AppState.deviceListener.changeConnectedState(DeviceFiserv.DEV_STATE.STATE_CONNECTING);
                break;
            case 2:
                AppState.deviceListener.changeConnectedState(DeviceFiserv.DEV_STATE.STATE_CONNECTED);
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                AppState.deviceListener.changeConnectedState(DeviceFiserv.DEV_STATE.STATE_DISCONNECTING);
                break;
        }
    }

    /**
     * Label for a GATT status code. Codes without a case give "default".
     */
    private String getGattState(int gattState) {
        switch (gattState) {
            case 0:
                return "GATT_SUCCESS";
            case 2:
                return "GATT_READ_NOT_PERMITTED";
            case 3:
                return "GATT_WRITE_NOT_PERMITTED";
            case 6:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 7:
                return "GATT_INVALID_OFFSET";
            case 8:
                return "GATT_SERVER";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 143:
                return "GATT_CONNECTION_CONGESTED";
            case 257:
                return "GATT_FAILURE";
            default:
                return "default";
        }
    }

    // 수신 데이터 처리 (Fiserv 프로토콜)
    private void readDongleDataProcess(byte subCommand, byte command, byte[] data) {
        // Frame layout shared by the cases below. The command is at index 6, the payload length in
        // bytes 7 and 8, the subcommand at 9 and the result byte at 10. Most replies then carry a
        // 4-byte event code at 11, a 2-byte info length at 15 and the info block from 17. Most
        // cases rebuild mDeviceInfoItem from that block and stamp it with the Bluetooth name and
        // connect type.
        int payloadLength = DataUtil.toInt(data, 7, 2);
        // The switch key is the sum of two signed bytes, not a combined code. For example, command
        // -31 with subcommand 33 gives 2, which is why the card-data case also tests subCommand ==
        // 33. Different pairs with the same sum take the same branch.
        int code = command + subCommand;
        switch (code) {
            // Event reply. Result 0 forwards the event. Result -50 forwards a PIN event for codes
            // in the PIN range and a plain event otherwise. Any other result becomes an error text
            // from sendDeviceError.
            case -32: {
                ByteFieldReader.bytesToHex(data);
                int eventCode = DataUtil.toInt(data, 11, 4);
                int infoLength = ByteFieldReader.readInt(data, 15, 2);
                // The info block starts at 17, and its length is read from bytes 15 and 16. The
                // same layout (offset 17, length at 15, mode 2) recurs in most event replies
                // below.
                this.mDeviceInfoItem = new DeviceInfoItem(data, 17, infoLength, 2);
                if (!mCompanyNo.isEmpty()) {
                    this.mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                }
                if (!mTId.isEmpty()) {
                    this.mDeviceInfoItem.setProductNum(mTId.trim());
                }
                this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                DeviceEventItem item = new DeviceEventItem(eventCode);
                mDeviceEventItem = item;
                // Byte 10 is signed. 0 is success, and -50 is the unsigned value 206 (0xCE).
                byte result = data[10];
                if (result == 0) {
                    AppState.deviceListener.onDeviceEventMessage(item, this.mDeviceInfoItem);
                } else if (-50 == result) {
                    // The range 753696..753712 is inclusive, so it covers 17 codes. The flag
                    // passed to DevicePinEventItem is true when the device name contains the same
                    // model substring that skips the bond check in connectDevice.
                    if (eventCode >= 753696 && eventCode <= 753712) {
                        AppState.deviceListener.onPinEvent(
                                new DevicePinEventItem(eventCode, data, mDeviceName.contains("SR-E10B")),
                                this.mDeviceInfoItem);
                    } else {
                        AppState.deviceListener.onDeviceEventMessage(item, this.mDeviceInfoItem);
                    }
                } else {
                    // Any result other than 0 or -50 ends here. Its event code is mapped to a
                    // fixed message.
                    AppState.deviceListener.onUnKnowError(sendDeviceError(data, 11, 4));
                }
                return;
            }
            // Only a result of -32 is reported, as an error text built from the event code at 11.
            // Other results are dropped.
            case -31:
                if (-32 == data[10]) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onUnKnowError(sendDeviceError(data, 11, 4));
                    }
                }
                return;
            // Card-data reply. With result 0 the card fields are parsed and routed by card type.
            // Otherwise the event code decides between an event message and a reader reset.
            case -10:
            case -9:
            case -8:
            case 2: {
                isInsertICCard = true;
                if (data[10] == 0) {
                    boolean isFallback = false;
                    boolean hasFallbackCode = true;
                    try {
                        ByteFieldReader.readInt(data, 11, 2);
                        ByteFieldReader.bytesToHex(data);
                        // The track length is two ASCII digits at 19, followed by that many Base64
                        // characters from 21. For example, "36" means the encoded track fills
                        // bytes 21 to 56 and the card type character sits at 57, which is the
                        // value cardTypeOffset computes. Non-digit length text throws
                        // NumberFormatException and ends in onCardReadFail.
                        int trackLength = Integer.parseInt(ByteFieldReader.readString(data, 19, 2));
                        String encodedTrack = ByteFieldReader.readString(data, 21, trackLength);
                        String track = new String(Base64.decode(encodedTrack, Base64.NO_WRAP));
                        int cardTypeOffset = trackLength + 21;
                        String cardType = ByteFieldReader.readString(data, cardTypeOffset, 1);
                        // The first variable field's 4-digit length is read at the offset that
                        // OffsetMath.add derives from cardTypeOffset.
                        int fieldOffset = OffsetMath.add(cardTypeOffset, 1, 2, 4);
                        String fieldLength = ByteFieldReader.readString(data, fieldOffset, 4);
                        // After the fixed fields come variable fields, each a 4-digit ASCII length
                        // followed by that many bytes; each nextOffset skips one field. For
                        // example, a length of "0016" at fieldOffset puts the next length at
                        // fieldOffset + 4 + 16.
                        int nextOffset1 = fieldOffset + 4 + Integer.parseInt(fieldLength);
                        int nextOffset2 = nextOffset1 + 4
                                + Integer.parseInt(ByteFieldReader.readString(data, nextOffset1, 4));
                        int nextOffset3 = nextOffset2 + 4
                                + Integer.parseInt(ByteFieldReader.readString(data, nextOffset2, 4));
                        // The fallback code is the single character found 81 bytes past the end of
                        // the fourth variable field. The fixed widths add up as
                        // 2+4+1+1+1+1+12+10+16+12+2+1+2+16 = 81.
                        String fallbackCode = ByteFieldReader.readString(data,
                                nextOffset3 + 4 + Integer.parseInt(ByteFieldReader.readString(data, nextOffset3, 4))
                                        + 2 + 4 + 1 + 1 + 1 + 1 + 12 + 10 + 16 + 12 + 2 + 1 + 2 + 16, 1);
                        // Both branches find the info block the same way, except for 10 extra
                        // bytes when subCommand is not 33. pos is 13 plus the 2-byte length at 11.
                        // The block length sits after a second length-prefixed field and 2 more
                        // bytes. For example, lengths of 0 and 5 give pos 13 and an info length at
                        // 22, or at 32 in the other branch.
                        if (subCommand == 33) {
                            int pos = ByteFieldReader.readInt(data, 11, 2) + 13;
                            int infoPos = pos + 2 + ByteFieldReader.readInt(data, pos, 2) + 2;
                            DataUtil.toHexRange(data, infoPos, 2);
                            int infoLength = ByteFieldReader.readInt(data, infoPos, 2);
                            int infoStart = infoPos + 2;
                            this.mDeviceInfoItem = new DeviceInfoItem(data, infoStart, infoLength, 2);
                            this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                            this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                            DataUtil.toText(data, infoStart, infoLength);
                        } else {
                            int pos = ByteFieldReader.readInt(data, 11, 2) + 13;
                            int infoPos = pos + 2 + ByteFieldReader.readInt(data, pos, 2) + 2 + 10;
                            DataUtil.toHexRange(data, infoPos, 2);
                            int infoLength = ByteFieldReader.readInt(data, infoPos, 2);
                            int infoStart = infoPos + 2;
                            this.mDeviceInfoItem = new DeviceInfoItem(data, infoStart, infoLength, 2);
                            this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                            this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                            DataUtil.toText(data, infoStart, infoLength);
                        }
                        // hasFallbackCode is true only when the fallback character parses as an
                        // integer, that is, when it is a digit. A letter, a space or a lone sign
                        // makes it false.
                        try {
                            Integer.parseInt(fallbackCode);
                        } catch (NumberFormatException e) {
                            hasFallbackCode = false;
                        }
                        // This case covers a magnetic read ("S") whose decoded track contains '='
                        // while fallback is enabled. With no fallback code, an IC-card track sends
                        // event 753680 and stops, and a non-IC track gives a plain magnetic
                        // payment. With a code, an IC track gives fallback and a non-IC track
                        // stays magnetic. In every other case isFallback simply equals
                        // hasFallbackCode.
                        if (AppState.fallbackEnabled && track.contains("=") && "S".equals(cardType)) {
                            if (!hasFallbackCode) {
                                // IC 카드를 마그네틱으로 읽은 경우 거래 불가 이벤트 전달
                                if (isICCard(track)) {
                                    DeviceEventItem item = mDeviceEventItem = new DeviceEventItem(753680);
                                    if (AppState.deviceListener != null) {
                                        AppState.deviceListener.onDeviceEventMessage(item, this.mDeviceInfoItem);
                                    }
                                    return;
                                }
                                isFallback = hasFallbackCode;
                            } else if (isICCard(track)) {
                                isFallback = hasFallbackCode;
                            }
                        } else {
                            isFallback = hasFallbackCode;
                        }
                        // Routes by the one-character card type: "C" goes to IC payment, "S" to
                        // fallback or magnetic payment, and "R" to RF payment. Any other type
                        // produces no callback. The full raw frame is passed on, not the decoded
                        // track.
                        if (AppState.deviceListener != null) {
                            if ("C".equals(cardType)) {
                                AppState.deviceListener.onICCardPay(data, this.mDeviceInfoItem);
                            } else if ("S".equals(cardType) && isFallback) {
                                AppState.deviceListener.onFallbackPay(data, this.mDeviceInfoItem);
                            } else if ("S".equals(cardType)) {
                                AppState.deviceListener.onMSCardPay(data, this.mDeviceInfoItem);
                            } else if ("R".equals(cardType)) {
                                AppState.deviceListener.onRFPay(data, this.mDeviceInfoItem);
                            }
                        }
                        DataUtil.dump(data);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onCardReadFail(this.mDeviceInfoItem);
                        }
                    }
                } else {
                    // Non-zero result on a card-data reply. Because && binds tighter than ||, the
                    // first test reads (isResultOk() and state 753671) or state 753670.
                    int eventCode = DataUtil.toInt(data, 11, 4);
                    mDeviceEventItem = new DeviceEventItem(eventCode);
                    if (mDeviceEventItem.isResultOk() && mDeviceEventItem.getState() == 753671
                            || 753670 == mDeviceEventItem.getState()) {
                        int infoLength = ByteFieldReader.readInt(data, 15, 2);
                        this.mDeviceInfoItem = new DeviceInfoItem(data, 17, infoLength, 2);
                        this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                        this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, this.mDeviceInfoItem);
                        }
                    } else if (-32 == data[10] && (753680 == eventCode || 753672 == eventCode || 753682 == eventCode
                            || 753685 == eventCode || 753670 == eventCode || 753667 == eventCode
                            || 753666 == eventCode || 753686 == eventCode)) {
                        // Result -32 with one of the listed event codes rebuilds the info block
                        // and forwards the event.
                        int infoLength = ByteFieldReader.readInt(data, 15, 2);
                        this.mDeviceInfoItem = new DeviceInfoItem(data, 17, infoLength, 2);
                        this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                        this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                        DeviceEventItem item = mDeviceEventItem = new DeviceEventItem(eventCode);
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(item, this.mDeviceInfoItem);
                        }
                    } else if (!mDeviceEventItem.isResultOk() || -32 != data[10]) {
                        // Reached only when neither test above matched. A failed event, or a
                        // result other than -32, resets the reader. An OK event with result -32
                        // and an unlisted code is dropped.
                        sendCommandResetDongle();
                    }
                }
                return;
            }
            // Stores the event only on result 0; no listener call is made.
            case 3: {
                ByteFieldReader.bytesToHex(data);
                int eventCode = DataUtil.toInt(data, 11, 4);
                if (data[10] == 0) {
                    mDeviceEventItem = new DeviceEventItem(eventCode);
                }
                return;
            }
            // Code 18 needs no handling on this path.
            case 18:
                return;
            // Verify reply. The info block length is at 28 and the block starts at 30, and the
            // verify flag is one ASCII byte at 27. saveVerify stores the flag together with the
            // device name. A non-zero result always reports failure.
            case 50: {
                int infoLength = ByteFieldReader.readInt(data, 28, 2);
                this.mDeviceInfoItem = new DeviceInfoItem(data, 30, infoLength, 2);
                this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                if (data[10] == 0) {
                    // The flag is compared as a string, so only an exact "Y" counts as verified.
                    // Anything else, including a space, is a failure.
                    String verify = DataUtil.toAscii(data, 27, 1);
                    saveVerify(verify, mDeviceName);
                    if (verify.equals("Y")) {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onVerify(true, this.mDeviceInfoItem,
                                    mAppContext.getString(R.string.complete_check_verify));
                        }
                    } else if (AppState.deviceListener != null) {
                        AppState.deviceListener.onVerify(false, this.mDeviceInfoItem,
                                mAppContext.getString(R.string.err_txt_fail_verify));
                    }
                    return;
                }
                DataUtil.toAscii(data, 10, 1);
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onVerify(false, this.mDeviceInfoItem,
                            mAppContext.getString(R.string.err_txt_fail_verify));
                }
                return;
            }
            // Status reply. The info item is built from offset 11 with the payload length from
            // bytes 7 and 8 and mode 1. Result 0 reports status, and result -32 is split by event
            // code below. Any other result reports generic error 0.
            case 34: {
                int length = data.length;
                ByteFieldReader.bytesToHex(data);
                byte result = data[10];
                if (result == 0) {
                    DataUtil.toInt(data, 11, 4);
                    this.mDeviceInfoItem = new DeviceInfoItem(data, 11, payloadLength, 1);
                    this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                    this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onDeviceStatus(this.mDeviceInfoItem);
                    }
                    return;
                }
                if (-32 == result) {
                    int eventCode = DataUtil.toInt(data, 11, 4);
                    this.mDeviceInfoItem = new DeviceInfoItem(data, 11, payloadLength, 1);
                    this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                    this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                    DeviceEventItem item = mDeviceEventItem = new DeviceEventItem(eventCode);
                    DeviceInfoItem info = this.mDeviceInfoItem;
                    // Codes 753672 and 753671 are reported as events. Any other event code on a
                    // -32 result is reported as a status with the same info.
                    if (info != null && (753672 == eventCode || 753671 == eventCode)) {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onDeviceEventMessage(item, info);
                        }
                        return;
                    }
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onDeviceStatus(info);
                    }
                    return;
                }
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(0));
                }
                return;
            }
            // PIN input reply for either code. Success means the result byte is 0, and the info
            // block is at 17.
            case 35:
            case 37: {
                int length = data.length;
                ByteFieldReader.bytesToHex(data);
                int eventCode = DataUtil.toInt(data, 11, 4);
                int infoLength = ByteFieldReader.readInt(data, 15, 2);
                this.mDeviceInfoItem = new DeviceInfoItem(data, 17, infoLength, 2);
                mDeviceEventItem = new DeviceEventItem(eventCode);
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onInputPINStatus(data[10] == 0, this.mDeviceInfoItem);
                }
                return;
            }
            // Device info reply. On result 0 the item is built from offset 9 with the payload
            // length and mode 0, unlike the offset-17 blocks elsewhere. On failure, event 753672
            // is forwarded, and any other event asks the listener to retry the info request with
            // the "BLUETOOTH" tag and the device name.
            case -14: {
                int length = data.length;
                ByteFieldReader.bytesToHex(data);
                if (data[10] == 0) {
                    DataUtil.toInt(data, 11, 4);
                    this.mDeviceInfoItem = new DeviceInfoItem(data, 9, payloadLength, 0);
                    if (!mCompanyNo.isEmpty()) {
                        this.mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                    }
                    if (!mTId.isEmpty()) {
                        this.mDeviceInfoItem.setProductNum(mTId.trim());
                    }
                    this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                    this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onDeviceInfo(this.mDeviceInfoItem);
                    }
                    return;
                }
                int eventCode = DataUtil.toInt(data, 11, 4);
                mDeviceEventItem = new DeviceEventItem(eventCode);
                int infoLength = ByteFieldReader.readInt(data, 15, 2);
                this.mDeviceInfoItem = new DeviceInfoItem(data, 17, infoLength, 2);
                if (!mCompanyNo.isEmpty()) {
                    this.mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                }
                if (!mTId.isEmpty()) {
                    this.mDeviceInfoItem.setProductNum(mTId.trim());
                }
                this.mDeviceInfoItem.setBluetoothName(mDeviceName);
                this.mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                if (753672 == eventCode) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onDeviceEventMessage(mDeviceEventItem, this.mDeviceInfoItem);
                    }
                    return;
                }
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.retryDongleInfo("BLUETOOTH", mDeviceName);
                }
                return;
            }
            // Key exchange reply. Result 0 passes the raw frame to onKeyExchange. A failure clears
            // isKeyDownloadCompleted and reports error 10005.
            case -13:
                if (data[10] == 0) {
                    AppState.deviceListener.onKeyExchange(data);
                    return;
                }
                isKeyDownloadCompleted = false;
                AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                return;
            // Key injection reply. Result 0 sets isKeyDownloadCompleted and calls onIPEKInject. A
            // failure clears it and reports error 10006.
            case -12:
                DataUtil.byteToHex(data[10]);
                if (data[10] == 0) {
                    isKeyDownloadCompleted = true;
                    AppState.deviceListener.onIPEKInject();
                    return;
                }
                isKeyDownloadCompleted = false;
                AppState.deviceListener.onUnKnowError(getErrorMessage(10006));
                return;
            // Unknown codes are ignored.
            default: {
                int length = data.length;
                return;
            }
        }
    }

    // 수신 데이터 처리 (AMS / BGX 타입)
    private void readDongleDataProcessBle(byte subCommand, byte[] data) {
        new Message();
        int eventCode = 0;
        // Here the switch uses the subcommand alone; readForDongle has already checked the command
        // byte. Frames share the layout of readDongleDataProcess up to the result byte at 10.
        switch (subCommand) {
            case -1: {
                char[] hexDigits = ByteFieldReader.HEX_DIGITS;
                int count = 4;
                // Builds the event code from bytes 14 down to 11, so data[14] is the most
                // significant byte. For example, bytes 11 to 14 of 20 80 0B 00 (hex) give 0x0B8020
                // = 753696, the low end of the PIN range.
                for (int pos = 14; pos >= 0 && count > 0; pos--, count--) {
                    eventCode = eventCode << 8 | data[pos] & 0xff;
                }
                // Only PIN events in the inclusive range 753696..753712 are forwarded, each with
                // an empty DeviceInfoItem. Other event codes are dropped.
                if (eventCode >= 753696 && eventCode <= 753712) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onPinEvent(new DevicePinEventItem(eventCode, data), new DeviceInfoItem());
                    }
                }
                break;
            }
            case 33: {
                // Card data: byte 16 holds an offset, and the card type character sits at that
                // offset plus 17. For example, an offset of 5 puts the type at index 22.
                int typeOffset = ByteFieldReader.readInt(data, 16, 1);
                int length = data.length;
                ByteFieldReader.bytesToHex(data);
                // typeOffset + 17 must be a valid index. A negative offset, or one that reaches
                // past the end, drops the frame without any callback.
                if (typeOffset < 0 || typeOffset + 17 >= data.length) {
                    break;
                }
                char cardType = (char) data[typeOffset + 17];
                // A fallback frame ('F') must be at least 256 bytes long, because the next step
                // writes up to index 255.
                if (cardType == 'F' && data.length < 256) {
                    break;
                }
                if (cardType == 'F') {
                    // Before a fallback frame is passed on, byte 136, bytes 147 to 247 (101 bytes)
                    // and bytes 254 and 255 are zeroed in place. The listener therefore receives
                    // the altered array.
                    data[136] = 0;
                    for (int index = 0; index < 101; index++) {
                        data[index + 147] = 0;
                    }
                    data[254] = 0;
                    data[255] = 0;
                }
                // 'C' goes to IC payment, 'F' to fallback and 'M' to magnetic payment; other
                // characters produce no callback. Each call gets a new, empty DeviceInfoItem.
                if ('C' == cardType) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onICCardPay(data, new DeviceInfoItem());
                    }
                } else if ('F' == cardType) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onFallbackPay(data, new DeviceInfoItem());
                    }
                } else if ('M' == cardType) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onMSCardPay(data, new DeviceInfoItem());
                    }
                }
                break;
            }
            // Second-transaction reply: the raw frame goes to onSecondTransaction.
            case 49:
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onSecondTransaction(data);
                }
                break;
            // The frame is only converted to hex; no callback is made.
            case 65: {
                int length = data.length;
                data.toString();
                ByteFieldReader.bytesToHex(data);
                break;
            }
            // Verify reply. The info length is at 27, the block at 29 and the verify flag at 26,
            // each one byte earlier than in case 50 of readDongleDataProcess. A non-empty device
            // version is saved under KEY_SAVED_READER_VER. The Bluetooth name is set only when
            // mDeviceName is non-empty.
            case 81: {
                int infoLength = ByteFieldReader.readInt(data, 27, 2);
                mDeviceInfoItem = new DeviceInfoItem(data, 29, infoLength, 2);
                if (!mCompanyNo.isEmpty()) {
                    mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                }
                if (!mTId.isEmpty()) {
                    mDeviceInfoItem.setProductNum(mTId.trim());
                }
                if (!DataUtil.isEmpty(mDeviceInfoItem.getDeviceVersion())) {
                    AppPrefs.getInstance(mAppContext).putString("KEY_SAVED_READER_VER",
                            mDeviceInfoItem.getDeviceVersion());
                }
                if (!DataUtil.isEmpty(mDeviceName)) {
                    mDeviceInfoItem.setBluetoothName(mDeviceName);
                    mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                }
                if (data[10] == 0) {
                    String verify = DataUtil.toAscii(data, 26, 1);
                    saveVerify(verify, mDeviceName);
                    if (verify.equals("Y")) {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onVerify(true, mDeviceInfoItem,
                                    mAppContext.getString(R.string.complete_check_verify));
                        }
                    } else if (AppState.deviceListener != null) {
                        AppState.deviceListener.onVerify(false, mDeviceInfoItem,
                                mAppContext.getString(R.string.err_txt_fail_verify));
                    }
                } else {
                    DataUtil.toAscii(data, 10, 1);
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onVerify(false, mDeviceInfoItem,
                                mAppContext.getString(R.string.err_txt_fail_verify));
                    }
                }
                break;
            }
            // Device info reply: a 2-byte length at 19, then the block from 21, which is copied
            // into its own array. The length check stops a short frame before the copy. The array
            // is allocated first, though, so a length that reads negative throws
            // NegativeArraySizeException, which readForDongle catches.
            case 17: {
                int infoLength = ByteFieldReader.readInt(data, 19, 2);
                int length = data.length;
                ByteFieldReader.bytesToHex(data);
                byte[] info = new byte[infoLength];
                if (data.length < infoLength + 21) {
                    break;
                }
                System.arraycopy(data, 21, info, 0, infoLength);
                mDeviceInfoItem = new DeviceInfoItem(info);
                if (!mCompanyNo.isEmpty()) {
                    mDeviceInfoItem.setCompanyNum(mCompanyNo.trim());
                }
                if (!mTId.isEmpty()) {
                    mDeviceInfoItem.setProductNum(mTId.trim());
                }
                if (!DataUtil.isEmpty(mDeviceInfoItem.getDeviceVersion())) {
                    AppPrefs.getInstance(mAppContext).putString("KEY_SAVED_READER_VER",
                            mDeviceInfoItem.getDeviceVersion());
                }
                if (!DataUtil.isEmpty(mDeviceName)) {
                    mDeviceInfoItem.setBluetoothName(mDeviceName);
                    mDeviceInfoItem.setConntectType(DeviceConnector.CONNECT_TYPE.BLUETOOTH.getName());
                }
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onDeviceInfo(mDeviceInfoItem);
                }
                break;
            }
            // Key exchange reply. Result 0 passes the frame on. A failure reports error 10005 but,
            // unlike code -13, leaves isKeyDownloadCompleted unchanged.
            case 18:
                if (data[10] == 0) {
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onKeyExchange(data);
                    }
                    break;
                }
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                }
                break;
            // Key injection reply, handled like code -12 except that each listener call is
            // null-checked.
            case 19:
                DataUtil.byteToHex(data[10]);
                if (data[10] == 0) {
                    isKeyDownloadCompleted = true;
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onIPEKInject();
                    }
                    break;
                }
                isKeyDownloadCompleted = false;
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10006));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks a whole frame and hands it to the handler for the selected BLE type. Problems found
     * here are reported through getErrorMessage as 10003, 10004, 10005 or 10007. Null, index and
     * negative-size failures inside the handlers are caught and reported with a fixed message.
     */
    private void readForDongle(byte[] data) {
        int length = data.length;
        DataUtil.toHex(data);
        new Message();
        int index = 0;
        // A frame whose first byte is 13 is rejected with error 10003 before any other test.
        if (data.length > 0 && 13 == data[0]) {
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10003));
            }
            return;
        }
        // 마지막 ETX(0x03) 위치
        int etxIndex = 0;
        // Keeps the index of the last 0x03 anywhere in the frame. With no 0x03 the index stays 0,
        // so the < 9 test also rejects frames with no terminator.
        for (; index < data.length; index++) {
            if (3 == data[index]) {
                etxIndex = index;
            }
        }
        if (etxIndex < 9) {
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10004));
            }
            return;
        }
        // The reads of data[6] to data[9] are in range: etxIndex is at least 9 here, so the frame
        // holds at least 10 bytes.
        byte byte7 = data[7];
        byte byte8 = data[8];
        byte command = data[6];
        try {
            if (data.length >= 9) {
                byte subCommand = data[9];
                ByteFieldReader.hexOf(command);
                ByteFieldReader.hexOf(subCommand);
                DataUtil.toHex(data);
                // Only commands -31, -29 and -27 (0xE1, 0xE3, 0xE5) carry replies. Command 21
                // reports error 10005, and any other command reports error 10007.
                if (command != -31 && command != -29 && command != -27) {
                    if (command == 21) {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10005));
                        }
                    } else {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10007));
                        }
                    }
                } else {
                    // AMS and BGX frames on a BLE device use the subcommand-only handler. Every
                    // other type, and any non-BLE device type, uses readDongleDataProcess.
                    if (mDeviceType == DeviceFiserv.DEV_TYPE.BLE) {
                        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
                            readDongleDataProcessBle(subCommand, data);
                            return;
                        }
                    }
                    readDongleDataProcess(subCommand, command, data);
                }
            }
        } catch (NullPointerException | IndexOutOfBoundsException | NegativeArraySizeException e) {
            // The catch covers only null, index and negative-size errors. Other runtime exceptions
            // propagate to the caller, here the GATT callback.
            if (AppState.deviceListener != null) {
                AppState.deviceListener.onUnKnowError("\uc7a5\uce58\uc640\uc758 \ud1b5\uc2e0 \uc624\ub958\ub85c \uc5d0\ub7ec\uac00 \ubc1c\uc0dd \ud558\uc600\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc9c4\ud589 \uc2dc\ucf1c \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
            }
        }
    }

    /**
     * Starts a GATT connection for automatic reconnects. It returns early while a connection is in
     * progress or isConnected() is true. It drops the old callback and GATT handle, and requests
     * pairing instead of connecting when the device is not bonded. Unlike connectDevice, it sets
     * mCurrentState to connecting and resets the parsers and callback before the bond check.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void autoConnectDevice(DeviceSession typePayment, Object object) {
        super.autoConnectDevice(typePayment, object);
        if (this.isConnecting) {
            return;
        }

        boolean isContinue = true;
        this.isConnecting = true;
        this.isAutoConnect = true;
        mCurrentState = DeviceFiserv.DEV_STATE.STATE_CONNECTING;
        if (isConnected()) {
            return;
        }

        mDevice = (BluetoothDevice) object;
        mDeviceName = mDevice.getName();

        if (mPacketParser != null) {
            mPacketParser.resetParser();
        }

        if (this.mResponseParser != null) {
            this.mResponseParser.resetParser();
        }

        // Clearing the cached callback makes initBluetoothLECallback below build a new one. The
        // call also closes and nulls mBluetoothLEGatt.
        removeBluetooothLECallback();
        if (mBluetoothLEGatt != null) {
            mBluetoothLEGatt.close();
            mBluetoothLEGatt = null;
        }

        // SR-E10B 는 본딩 체크 예외 처리
        if (!mDeviceName.contains("SR-E10B")) {
            // An unbonded device gets a pairing request and no connection. isConnecting is cleared
            // so that a later call can try again once bonding has finished.
            if (!bondedCheck(mDevice)) {
                isConnecting = false;
                requestPairing(mDevice);
                isContinue = false;
            }
        }

        if (isContinue) {
            // autoConnect is false in both calls. Devices reported as LE-only use the
            // three-argument form. Dual-mode or unknown device types force TRANSPORT_LE, so the
            // GATT link does not go over the classic transport.
            if (BluetoothDevice.DEVICE_TYPE_LE == mDevice.getType()) {
                mBluetoothLEGatt = mDevice.connectGatt(mAppContext, false, initBluetoothLECallback());
            } else {
                mBluetoothLEGatt = mDevice.connectGatt(mAppContext, false, initBluetoothLECallback(),
                        BluetoothDevice.TRANSPORT_LE);
            }
        }
    }

    /**
     * Returns true when the adapter's bonded set holds a device with the same address. The set is
     * read fresh on each call, so the result reflects pairing that finished after requestPairing.
     */
    @SuppressLint("MissingPermission")
    public boolean bondedCheck(BluetoothDevice mDevice) {
        boolean bonded = false;
        // Matches by device address, so only the bonded device itself counts as bonded.
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            if (mDevice.getAddress().equals(device.getAddress())) {
                bonded = true;
                break;
            }
        }

        return bonded;
    }

    public void closeBleConnect() {
        // From VERSION_CODES.S on, BLUETOOTH_CONNECT is a runtime permission. Without it the
        // method reports error 10001 and returns before touching the GATT handle.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            if (PermissionCompat.checkSelfPermission(mAppContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10001));
                return;
            }
        }
        // disconnect is called only while the link counts as connected, but close always runs so
        // the client handle is released.
        if (mBluetoothLEGatt != null) {
            if (isConnected()) {
                mBluetoothLEGatt.disconnect();
            }
            mBluetoothLEGatt.close();
            mBluetoothLEGatt = null;
        }

        // Clearing the service reference makes isConnected() return false from now on.
        // connectDevice and autoConnectDevice rely on that to proceed.
        if (mBluetoothLEGattService != null) {
            mBluetoothLEGattService = null;
        }
        this.isConnecting = false;
        this.isAutoConnect = false;
        removeBluetooothLECallback();
    }

    /**
     * Starts a GATT connection on an explicit request, with the same guards and bond check as
     * autoConnectDevice. The parsers are reset and the old handle closed only after the bond check
     * passes. The existing callback object is reused rather than rebuilt.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void connectDevice(Object object) {
        super.connectDevice(object);
        if (this.isConnecting) {
            return;
        }

        boolean isContinue = true;
        this.isConnecting = true;
        this.isAutoConnect = false;
        if (isConnected()) {
            return;
        }

        mDevice = (BluetoothDevice) object;
        mDeviceName = mDevice.getName();

        // SR-E10B 는 본딩 체크 예외 처리
        if (!mDeviceName.contains("SR-E10B")) {
            if (!bondedCheck(mDevice)) {
                isConnecting = false;
                requestPairing(mDevice);
                isContinue = false;
            }
        }

        if (isContinue) {
            if (mPacketParser != null) {
                mPacketParser.resetParser();
            }

            if (this.mResponseParser != null) {
                this.mResponseParser.resetParser();
            }

            // Closing the old handle first keeps a single GATT client per object; the new
            // connection replaces it.
            if (mBluetoothLEGatt != null) {
                mBluetoothLEGatt.close();
                mBluetoothLEGatt = null;
            }

            if (BluetoothDevice.DEVICE_TYPE_LE == mDevice.getType()) {
                mBluetoothLEGatt = mDevice.connectGatt(mAppContext, false, initBluetoothLECallback());
            } else {
                mBluetoothLEGatt = mDevice.connectGatt(mAppContext, false, initBluetoothLECallback(),
                        BluetoothDevice.TRANSPORT_LE);
            }
        }
    }

    /**
     * Marks the state as disconnected and tears down the GATT link. It skips the permission check
     * and flag clearing that closeBleConnect does.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void destroyConnecter() {
        super.destroyConnecter();
        mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;

        if (mBluetoothLEGatt != null) {
            mBluetoothLEGatt.disconnect();
            mBluetoothLEGatt.close();
            mBluetoothLEGatt = null;
        }
    }

    /**
     * Lists the set property bits as a comma-separated string in a fixed order, with a comma
     * before every name after the first. For example, READ (0x02) plus NOTIFY (0x10) give
     * "PROPERTY_READ, PROPERTY_NOTIFY", and no bits give "".
     */
    public String getCharacteristicProperties(BluetoothGattCharacteristic gattCharacteristic) {
        StringBuilder builder = new StringBuilder();

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_BROADCAST");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_READ");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_WRITE_NO_RESPONSE");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_WRITE");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_NOTIFY");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_INDICATE");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_SIGNED_WRITE");
        }

        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_EXTENDED_PROPS");
        }

        if ((gattCharacteristic.getProperties() & PROPERTY_NOTIFY_ENCRYPTION_REQURED) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_NOTIFY_ENCRYPTION_REQURED");
        }

        if ((gattCharacteristic.getProperties() & PROPERTY_INDICATE_ENCRYPTION_REQURED) != 0) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("PROPERTY_INDICATE_ENCRYPTION_REQURED");
        }

        return builder.toString();
    }

    /**
     * Builds the GATT callback once and caches it. removeBluetooothLECallback clears the cache, so
     * the next connect after it gets a new instance. Every handler reads and writes this object's
     * shared fields.
     */
    public BluetoothGattCallback initBluetoothLECallback() {
        if (mBluetoothLEGattCallback == null) {
            mBluetoothLEGattCallback = new BluetoothGattCallback() {
                // Only the connected and disconnected states are acted on, and the status argument
                // is not examined. Connected starts service discovery; disconnected releases the
                // handle and reports onDisconnected.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    Log.d("connected===", "onConnectionStateChange");

                    // From VERSION_CODES.S on, the GATT calls below need BLUETOOTH_CONNECT.
                    // Without it the state change is reported as an error and otherwise ignored.
                    if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                        if (PermissionCompat.checkSelfPermission(mAppContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            if (AppState.deviceListener != null)
                                AppState.deviceListener.onUnKnowError("블루투스 권한 허용 되어 있지 않아 기기연결을 더이상 진행 할 수 없습니다.");
                            return;
                        }
                    }

                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            isConnected = true;
                            BT_DEVICE.this.mCurrentState = DeviceFiserv.DEV_STATE.STATE_CONNECTED;
                            // Requests high connection priority before discovery. This shortens
                            // the connection interval for discovery and for the chunked writes
                            // that follow.
                            mBluetoothLEGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            Log.d("connected===", "connected");
                            mBluetoothLEGatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.d("connected===", "disconnected");
                            isConnected = false;
                            if (mBluetoothLEGatt != null) {
                                // isConnected() re-queries the system here. If the link still
                                // shows as connected, the state is set to disconnected and
                                // disconnect is sent before close.
                                if (isConnected()) {
                                    BT_DEVICE.this.mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                                    mBluetoothLEGatt.disconnect();
                                }
                                if (mBluetoothLEGatt != null)
                                    mBluetoothLEGatt.close();
                                mBluetoothLEGatt = null;
                                isAutoConnect = false;

                                BT_DEVICE.this.isConnecting = false;

                                // onDisconnected is reported only when a handle existed. A second
                                // disconnect callback after cleanup therefore reports nothing.
                                if (AppState.deviceListener != null && mDevice != null) {
                                    AppState.deviceListener.onDisconnected(mDevice);
                                }
                            }
                            break;
                    }
                }

                // Tests services in the order AMS, BGX, SCS, JOA, C1IT and sets the first match as
                // the BLE type. It returns the service for the now-active UUID. When nothing
                // matched, the type stays as it was and the result is that type's service, or null
                // if the reader lacks it.
                public BluetoothGattService findService(BluetoothGatt gatt) {
                    if (gatt.getService(AMS_SERVICE_UUID) != null) {
                        setBleType(BLE_AMS);
                    } else if (gatt.getService(BGX_SERVICE_UUID) != null) {
                        setBleType(BLE_BGX);
                    } else if (gatt.getService(SCS_SERVICE_UUID) != null) {
                        setBleType(BLE_SCS);
                    } else if (gatt.getService(JOA_SERVICE_UUID) != null) {
                        setBleType(BLE_ZOA);
                    } else if (gatt.getService(C1IT_SERVICE_UUID) != null) {
                        setBleType(BLE_C1IT);
                    }
                    // TRUCONNECT_SERVICE_UUID is static, so when no probe matches, a type left
                    // over from an earlier connection decides the result.
                    return gatt.getService(TRUCONNECT_SERVICE_UUID);
                }

                @SuppressLint("MissingPermission")
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);

                    if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                        if (PermissionCompat.checkSelfPermission(mAppContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            changeConnectionState(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTED);
                            return;
                        }
                    }

                    // A failed discovery returns without cleanup or a listener call.
                    if (status != BluetoothGatt.GATT_SUCCESS)
                        return;

                    getGattState(status);
                    gatt.getDevice().getName();

                    // A null service means none of the known UUID sets matched. The queue and
                    // parsers are cleared, error 10000 is reported and the link is closed.
                    mBluetoothLEGattService = findService(gatt);
                    if (mBluetoothLEGattService == null) {
                        mCommanderQueue.clear();
                        mPacketParser.resetParser();
                        mResponseParser.resetParser();
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError(getErrorMessage(10000));
                        }
                        closeBleConnect();
                    } else {

                        // Devices whose name contains a fixed model substring are forced to
                        // BLE_C1IT before the characteristics are looked up.
                        if (gatt.getDevice().getName().contains("KPN-TP")) {
                            setBleType(BLE_C1IT);
                            tx_Characteristic = mBluetoothLEGattService.getCharacteristic(TX_UUID);
                            rx_Characteristic = mBluetoothLEGattService.getCharacteristic(RX_UUID);
                        } else {
                            tx_Characteristic = mBluetoothLEGattService.getCharacteristic(TX_UUID);
                            rx_Characteristic = mBluetoothLEGattService.getCharacteristic(RX_UUID);
                            // A missing RX characteristic switches to BLE_KW, which names the same
                            // service but a different RX UUID, and both characteristics are looked
                            // up again. For example, a reader matched as SCS that lacks the SCS RX
                            // UUID is retried as KW.
                            if (rx_Characteristic == null) {
                                setBleType(BLE_KW);
                                tx_Characteristic = mBluetoothLEGattService.getCharacteristic(TX_UUID);
                                rx_Characteristic = mBluetoothLEGattService.getCharacteristic(RX_UUID);
                            }
                        }

                        // Replies arrive as notifications on TX while commands go to RX, so TX is
                        // the characteristic that gets notifications enabled.
                        noty_Characteristic = tx_Characteristic;
                        // The mode characteristic is not checked for null here. It is only read
                        // back in onCharacteristicWrite.
                        mode_Characteristic = mBluetoothLEGattService.getCharacteristic(MODE_UUID);
                        if (tx_Characteristic != null && rx_Characteristic != null) {
                            getCharacteristicProperties(tx_Characteristic);
                            getCharacteristicProperties(rx_Characteristic);

                            // onCharacteristicChanged needs both steps.
                            // setCharacteristicNotification enables local delivery, and the
                            // descriptor write asks the reader to send notifications.
                            mBluetoothLEGatt.setCharacteristicNotification(noty_Characteristic, true);
                            BluetoothGattDescriptor notyDescriptor = noty_Characteristic.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
                            notyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // writeDescriptor reports only whether the request was started, and
                            // onConnect is reported at that point rather than from
                            // onDescriptorWrite. A reader that is still not bonded is closed and
                            // connected again.
                            if (mBluetoothLEGatt.writeDescriptor(notyDescriptor)) {
                                if (AppState.deviceListener != null) {
                                    if (bondedCheck(mDevice)) {
                                        AppState.deviceListener.onConnect(mDevice);
                                    } else {
                                        // 본딩되지 않은 경우 다시 연결
                                        isConnecting = false;
                                        // connectDevice returns early while isConnecting is set,
                                        // so the flag is cleared just above for this reconnect to
                                        // run. It also returns early while the link counts as
                                        // connected, so the link is closed first.
                                        closeBleConnect();
                                        connectDevice(mDevice);
                                    }
                                }
                            } else {
                                // If the descriptor write could not be started, pending state is
                                // cleared, but the link stays open and no listener is told.
                                mCommanderQueue.clear();
                                mPacketParser.resetParser();
                                mResponseParser.resetParser();
                            }
                        } else {
                            /** 서비스 정보 확인되지 않을떄 연결 종료 처리 **/
                            isConnecting = false;
                            isAutoConnect = false;
                            mCurrentState = DeviceFiserv.DEV_STATE.STATE_DISCONNECTED;
                            closeBleConnect();
                        }

                    }
                }

                @Override
                public void onServiceChanged(BluetoothGatt gatt) {
                    super.onServiceChanged(gatt);
                    String deviceName = mDeviceName;
                }

                // This class issues no reads. A successful TX read is only converted to hex, and
                // any failure clears the queue and parsers.
                @SuppressLint("MissingPermission")
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    getGattState(status);
                    gatt.getDevice().getName();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        UUID uuid = characteristic.getUuid();
                        if (uuid.compareTo(TX_UUID) == 0) {
                            DataUtil.toHex(characteristic.getValue());
                        }
                    } else {
                        mCommanderQueue.clear();
                        mPacketParser.resetParser();
                        mResponseParser.resetParser();
                    }
                }

                // Write-completion handler that pumps mCommanderQueue. Callbacks from a device
                // with a different name are ignored. A failed write clears the queue and parsers,
                // so the rest of that command is dropped.
                @SuppressLint("MissingPermission")
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    /** 연결된 기기에서 온 콜백만 처리 **/
                    if (gatt.getDevice().getName().equals(mDeviceName)) {
                        isWriteMode = true;
                        getGattState(status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            UUID uuid = characteristic.getUuid();
                            if (characteristic.getValue() != null) {
                                DataUtil.toHex(characteristic.getValue());
                            }
                            if (uuid.compareTo(MODE_UUID) == 0) {
                                int mode = characteristic.getIntValue(FORMAT_MODE, OFFSET_MODE);
                            } else if (uuid.compareTo(RX_UUID) == 0) {
                                // 큐에 남은 패킷을 순서대로 전송
                                if (mCommanderQueue.size() != 0) {
                                    // Each successful RX write sends the next chunk, and removes
                                    // it only if setValue and writeCharacteristic both succeeded.
                                    // Trace for a 45-byte command split 20, 20, 5: sendData writes
                                    // chunk one. The first callback writes chunk two, and the
                                    // second writes chunk three, empties the queue and clears
                                    // isWriteMode. The third callback then finds the queue empty.
                                    boolean isReady = characteristic.setValue(mCommanderQueue.peek());

                                    // BLE_ZOA writes without response and the other types with
                                    // response. The write type is set per chunk, the same choice
                                    // sendData makes for the first chunk.
                                    if (BLE_TYPE == BLE_ZOA) {
                                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    } else {
                                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    }

                                    boolean isSend = gatt.writeCharacteristic(characteristic);
                                    if (isReady && isSend) {
                                        mCommanderQueue.poll();
                                    }

                                    if (mCommanderQueue.size() == 0) {
                                        mCommanderQueue.clear();
                                        isWriteMode = false;
                                    }
                                } else {
                                    // A write completion with nothing queued ends write mode; this
                                    // is the normal end of a command.
                                    mCommanderQueue.clear();
                                    isWriteMode = false;
                                }
                            }
                        } else {
                            mCommanderQueue.clear();
                            mPacketParser.resetParser();
                            mResponseParser.resetParser();
                        }
                    }
                }

                // Notification handler. Callbacks from other device names are ignored, and RX
                // notifications during write mode are dropped. TX notifications are fed to
                // mPacketParser with the parse method that matches BLE_TYPE.
                @SuppressLint("MissingPermission")
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);

                    /** 연결된 기기에서 온 콜백만 처리 **/
                    if (gatt.getDevice().getName().equals(mDeviceName)) {
                        UUID uuid = characteristic.getUuid();
                        getCharacteristicProperties(characteristic);
                        DataUtil.toHex(characteristic.getValue());

                        if (uuid.compareTo(RX_UUID) == 0 && isWriteMode) {
                            String deviceName = mDeviceName;
                        } else if (uuid.compareTo(TX_UUID) == 0) {
                            String deviceName = mDeviceName;
                            // SCS, ZOA, C1IT and KW frames go to readForDongle as they are. AMS
                            // and BGX frames are first acknowledged and decoded by
                            // mResponseParser.
                            if (BLE_TYPE == BLE_SCS || BLE_TYPE == BLE_ZOA || BLE_TYPE == BLE_C1IT || BLE_TYPE == BLE_KW) {
                                mPacketParser.addToBuffer(characteristic.getValue());
                                // A return of 2 marks a whole frame. It goes straight to
                                // readForDongle, and both parsers then restart for the next frame.
                                if (mPacketParser.parsePacketFiserv() == 2) {
                                    readForDongle(mPacketParser.getPacket());
                                    mPacketParser.resetParser();
                                    mResponseParser.resetParser();
                                }
                            } else if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {

                                mPacketParser.addToBuffer(characteristic.getValue());

                                int ret = mPacketParser.parsePacket();

                                // A return of 10001 restarts both parsers.
                                if (ret == 10001) {
                                    mPacketParser.resetParser();
                                    mResponseParser.resetParser();
                                }

                                // The packet is taken before the ACK is sent, because
                                // sendCommandMakeAck goes through sendData, which resets
                                // mPacketParser. Any non-zero return sends an ACK.
                                byte[] packet = ret == 2 ? mPacketParser.getPacket() : null;
                                if (ret != 0) {
                                    sendCommandMakeAck();
                                }

                                if (ret == 2) {
                                    byte[] data = packet;

                                    // The frame is decoded into event, result and data. Only
                                    // response code 0 is passed on, as parseDongleData(event,
                                    // result, 0, data).
                                    BleDataResult bleData = mResponseParser.parseResponse(data);
                                    if (bleData != null) {
                                        DataUtil.toHex(bleData.getData());

                                        mPacketParser.resetParser();
                                        mResponseParser.resetParser();

                                        if (bleData.getResponseCode() == 0) {
                                            parseDongleData(bleData.getEvent(), bleData.getResult(), 0,
                                                    bleData.getData());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // This callback and the remaining ones below do nothing beyond the superclass
                // call.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    String deviceName = mDeviceName;
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    String deviceName = mDeviceName;
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                    String deviceName = mDeviceName;
                }

                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(gatt, txPhy, rxPhy, status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    String deviceName = mDeviceName;
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    String deviceName = mDeviceName;
                }
            };
        }
        return mBluetoothLEGattCallback;
    }

    /**
     * Connected means the permission is held, both the GATT handle and the matched service are
     * set, and the system reports STATE_CONNECTED for mDevice. The result is also cached in
     * isConnected. Until service discovery sets the service, this returns false even over a live
     * link.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean isConnected() {
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            if (PermissionCompat.checkSelfPermission(mAppContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                isConnected = false;
                if (AppState.deviceListener != null)
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10001));
                return isConnected;
            }
        }
        if (mBluetoothLEGatt != null && mBluetoothLEGattService != null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE);
            isConnected = BluetoothProfile.STATE_CONNECTED == mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
        } else {
            isConnected = false;
        }
        return isConnected;
    }

    // SCS 타입일 때만 저장된 핀스킵 완료 정보로 판단
    @SuppressLint("MissingPermission")
    public boolean isPinSkip() {
        // Non-SCS types always report true. For BLE_SCS the preference "saved_pin_completed" must
        // hold a device name, a comma and "Completed". For example, "Reader-1,Completed" gives
        // true only when the connected device has that name. A stored value without a comma throws
        // ArrayIndexOutOfBoundsException at index 1.
        boolean isPinSkip = true;

        if (this.BLE_TYPE == BLE_SCS) {
            isPinSkip = false;
            String pinSkipPrefs = AppPrefs.getInstance(mContext).prefs.getString("saved_pin_completed", "");

            if (!pinSkipPrefs.isEmpty()) {
                String beforePinSkipName = pinSkipPrefs.split(",")[0];
                boolean isCompleted = pinSkipPrefs.split(",")[1].equals("Completed");

                // 핀스킵 완료 + 저장된 기기명과 현재 연결 기기명 일치
                if (mDevice.getName().equals(beforePinSkipName) && isCompleted) {
                    isPinSkip = true;
                }
            }
        }

        return isPinSkip;
    }

    /**
     * Routes a decoded AMS/BGX response by message ID. IDs 33 and 163 pass the frame to
     * readForDongle, ID 16 maps the message type to power, IC-card or error callbacks, and other
     * IDs are ignored. msgStatus is not read.
     */
    public void parseDongleData(int msgID, int msgType, int msgStatus, byte[] recivedData) {
        switch (msgID) {
        case 33:
            this.readForDongle(recivedData);
            return;
        // Message types 0x07 and 0x08 report power on and off, and 0x0C and 0x0D report IC card
        // insert and eject. 0x10 reports error 10003, and any other type reports error 10007.
        case 16:
            if (msgType == 0x07) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onPowerOn();
                }
            } else if (msgType == 0x08) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onPowerOff();
                }
            } else if (msgType == 0x0C) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onICCardInsert();
                }
            } else if (msgType == 0x0D) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onICCardEject();
                }
            } else if (msgType == 0x10) {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10003));
                }
            } else {
                if (AppState.deviceListener != null) {
                    AppState.deviceListener.onUnKnowError(getErrorMessage(10007));
                }
            }
            return;
        case 163:
            this.readForDongle(recivedData);
            return;
        default:
            break;
        }
    }

    /**
     * Clears the cached callback and closes the GATT handle. Unlike closeBleConnect, a missing
     * permission is reported but the method carries on, and the isConnecting and isAutoConnect
     * flags are left unchanged.
     */
    public void removeBluetooothLECallback() {
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            if (PermissionCompat.checkSelfPermission(mAppContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppState.deviceListener.onUnKnowError(getErrorMessage(10001));
            }
        }
        if (mBluetoothLEGattCallback != null) {
            mBluetoothLEGattCallback = null;
        }

        if (mBluetoothLEGatt != null) {
            if (isConnected()) {
                mBluetoothLEGatt.disconnect();
            }
            mBluetoothLEGatt.close();
            mBluetoothLEGatt = null;
        }
    }

    /**
     * Starts bonding unless bonding is already under way. createBond runs asynchronously and
     * nothing here waits for it, so a connect must be started again after bonding completes.
     */
    @SuppressLint("MissingPermission")
    public void requestPairing(BluetoothDevice device) {
        if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
            return;
        }
        device.createBond();
    }

    /**
     * Sends the verify request. The reply is handled by case 50 of readDongleDataProcess or
     * subcommand 81 of readDongleDataProcessBle.
     */
    @Override
    public void sendCommandCheckVerify() {
        super.sendCommandCheckVerify();
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeDongleVerify());
        } else {
            sendData(FiservPacket.makeDongleVerify());
        }

    }

    /**
     * Requests device info. The reply comes back as code -14 or subcommand 17.
     */
    @Override
    public void sendCommandGetDeviceInfo() {
        super.sendCommandGetDeviceInfo();
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeDongleInfo());
        } else {
            sendData(FiservPacket.makeDongleInfo());
        }
    }

    /**
     * For AMS and BGX the status request is the same info request that sendCommandGetDeviceInfo
     * sends. Other types send a separate check command, whose reply is code 34.
     */
    @Override
    public void sendCommandGetDeviceStatus() {
        super.sendCommandGetDeviceStatus();

        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeDongleInfo());
        } else {
            sendData(FiservPacket.checkDongle());
        }
    }

    /**
     * Injects a key. The parsers are reset before sending so an earlier partial reply cannot merge
     * with the answer. The AMS/BGX packet takes the raw bytes, while the second builder gets them
     * Base64-encoded. The reply sets or clears isKeyDownloadCompleted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void sendCommandInsertDongleKey(String kName, byte[] kValue) {
        super.sendCommandInsertDongleKey(kName, kValue);

        String deviceName = mDevice.getName();

        if (mPacketParser != null) {
            mPacketParser.resetParser();
        }
        if (this.mResponseParser != null) {
            this.mResponseParser.resetParser();
        }

        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeIPEKExchange(kName, kValue));
        } else {
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, so its length is
            // exactly 4 * ceil(n / 3). For example, a 16-byte key becomes 24 characters.
            sendData(FiservPacket.makeIPEKExchange(kName, Base64.encode(kValue, Base64.NO_WRAP)));
        }

    }

    /**
     * Same pattern for key exchange. The reply goes to onKeyExchange.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void sendCommandKeyExchange(byte[] data) {
        super.sendCommandKeyExchange(data);

        String deviceName = mDevice.getName();

        if (mPacketParser != null) {
            mPacketParser.resetParser();
        }
        if (this.mResponseParser != null) {
            this.mResponseParser.resetParser();
        }

        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeKeyExchange(data));
        } else {
            sendData(FiservPacket.makeKeyExchange(Base64.encode(data, Base64.NO_WRAP)));
        }

    }

    /**
     * The ACK format is chosen differently from the other commands. A classic BT device or BLE_SCS
     * gets the second builder's ACK. Every other BLE type, including ZOA, C1IT and KW, gets the
     * FFDPacket ACK.
     */
    @Override
    public void sendCommandMakeAck() {
        super.sendCommandMakeAck();
        if (DeviceFiserv.DEV_TYPE.BT == mDeviceType
                || BLE_TYPE == BLE_SCS) {
            sendData(FiservPacket.makeAck());
        } else {
            sendData(FFDPacket.makeAck());
        }
    }

    /**
     * The AMS/BGX request leaves out isApproved and internalID; the second builder gets every
     * argument.
     */
    @Override
    public void sendCommandPayDisposition(String amount, boolean isApproved, String rrn, String cardName,
            String passbook, String point, String internalID) {
        super.sendCommandPayDisposition(amount, isApproved, rrn, cardName, passbook, point, internalID);
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.make2ndAcRequest(amount, rrn, cardName, passbook, point));
        } else {
            sendData(FiservPacket.make2ndAcRequest(amount, isApproved, rrn, cardName, passbook, point, internalID));
        }
    }

    /**
     * Nothing is sent for AMS and BGX; only the other types get a print command.
     */
    @Override
    public void sendCommandPrintReceipt(String printData) {
        super.sendCommandPrintReceipt(printData);
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {

        } else {
            sendData(FiservPacket.makePrintReceipt(printData));
        }
    }

    /**
     * A retry is sent only for types other than AMS and BGX.
     */
    @Override
    public void sendCommandReTryRequest() {
        super.sendCommandReTryRequest();
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {

        } else {
            sendData(FiservPacket.makeReTryRequest());
        }
    }

    /**
     * The AMS/BGX request takes three text lines and drops line4. The second builder gets all four
     * lines plus an extra true flag as its second argument.
     */
    @Override
    public void sendCommandRequestCardData(String amount, boolean isIcReader, boolean isMsReader, boolean isRfReader,
            boolean printEnable, boolean clearDisplay, String line1, String line2, String line3, String line4) {
        super.sendCommandRequestCardData(amount, isIcReader, isMsReader, isRfReader, printEnable, clearDisplay, line1,
                line2, line3, line4);
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeTransRequest(amount, isIcReader, isMsReader, isRfReader, printEnable, clearDisplay,
                    line1, line2, line3));
        } else {
            sendData(FiservPacket.makeTransRequest(amount, true, isIcReader, isMsReader, isRfReader, printEnable,
                    clearDisplay, line1, line2, line3, line4));
        }
    }

    /**
     * A PIN request is sent only for types other than AMS and BGX. The same holds for
     * sendCommandSendPIN below.
     */
    @Override
    public void sendCommandRequestPin() {
        super.sendCommandRequestPin();
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {

        } else {
            sendData(FiservPacket.pinRequest());
        }
    }

    /**
     * Only the superclass step runs; nothing is sent over Bluetooth.
     */
    @Override
    public void sendCommandRequestQRBarcode() {
        super.sendCommandRequestQRBarcode();
    }

    /**
     * Besides outside callers, readDongleDataProcess sends this when a card-data reply reports a
     * failed event.
     */
    @Override
    public void sendCommandResetDongle() {
        super.sendCommandResetDongle();
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {
            sendData(FFDPacket.makeDongleInit());
        } else {
            sendData(FiservPacket.makeDongleInit());
        }
    }

    @Override
    public void sendCommandSendPIN(String pin) {
        super.sendCommandSendPIN(pin);
        if (BLE_TYPE == BLE_AMS || BLE_TYPE == BLE_BGX) {

        } else {
            sendData(FiservPacket.sendDonglePin(pin));
        }

    }

    /**
     * Returns false only when isConnected() is false; otherwise it returns true whether or not the
     * write starts. The parsers are reset first, so any partial reply is dropped. The command is
     * then split into chunks and the first chunk is written, and onCharacteristicWrite sends the
     * rest.
     */
    @SuppressLint("MissingPermission")
    public boolean sendData(byte[] data) {
        if (!isConnected()) {
            return false;
        }

        new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (mPacketParser != null) {
                    mPacketParser.resetParser();
                }
                if (mResponseParser != null) {
                    mResponseParser.resetParser();
                }

                splitBleData(data);

                // 첫 패킷 전송, 나머지는 onCharacteristicWrite 에서 이어서 전송
                rx_Characteristic.setValue(mCommanderQueue.poll());
                // The same write-type choice as in onCharacteristicWrite: no response for BLE_ZOA,
                // with response otherwise.
                if (BLE_TYPE == BT_DEVICE.BLE_ZOA) {
                    rx_Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    rx_Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                // Only the first chunk is written here. The rest wait for onCharacteristicWrite,
                // since the platform allows one outstanding GATT operation at a time.
                mBluetoothLEGatt.writeCharacteristic(rx_Characteristic);
            }
        }).run();

        return true;
    }

    /**
     * Sets BLE_TYPE and copies the matching UUID set into the static fields that findService and
     * the GATT callbacks read. Writing them through "this" still changes the shared class fields.
     * An unknown type changes BLE_TYPE but leaves the UUIDs as they were.
     */
    public void setBleType(int type){
        Log.e(TAG,"BLE TYPE = " + type);
        this.BLE_TYPE = type;
        switch (type){
            case BLE_AMS:
                Log.e(TAG, "setBleType = AMS_SERVICE_UUID~!!!!" );
                this.TRUCONNECT_SERVICE_UUID = this.AMS_SERVICE_UUID;
                this.TX_UUID = this.AMS_TX_UUID;
                this.RX_UUID = this.AMS_RX_UUID;
                this.MODE_UUID = this.AMS_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.AMS_CONFIG_UUID;
                break;
            case BLE_BGX:
                Log.e(TAG, "setBleType = BGX_SERVICE_UUID~!!!!" );
                this.TRUCONNECT_SERVICE_UUID = this.BGX_SERVICE_UUID;
                this.TX_UUID = this.BGX_TX_UUID;
                this.RX_UUID = this.BGX_RX_UUID;
                this.MODE_UUID = this.BGX_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.BGX_CONFIG_UUID;
                break;
            case BLE_SCS:
                Log.e(TAG, "setBleType = SCS_SERVICE_UUID~!!!!" );
                this.TRUCONNECT_SERVICE_UUID = this.SCS_SERVICE_UUID;
                this.TX_UUID = this.SCS_TX_UUID;
                this.RX_UUID = this.SCS_RX_UUID;
                this.MODE_UUID = this.SCS_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.SCS_CONFIG_UUID;
                break;
            case BLE_ZOA:
                Log.e(TAG, "setBleType = JOA_SERVICE_UUID~!!!!" );
                this.TRUCONNECT_SERVICE_UUID = this.JOA_SERVICE_UUID;
                this.TX_UUID = this.JOA_TX_UUID;
                this.RX_UUID = this.JOA_RX_UUID;
                this.MODE_UUID = this.JOA_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.JOA_CONFIG_UUID;
                break;
            case BLE_C1IT:
                Log.e(TAG, "setBleType = C1IT_SERVICE_UUID~!!!!" );
                this.TRUCONNECT_SERVICE_UUID = this.C1IT_SERVICE_UUID;
                this.TX_UUID = this.C1IT_TX_UUID;
                this.RX_UUID = this.C1IT_RX_UUID;
                this.MODE_UUID = this.C1IT_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.C1IT_CONFIG_UUID;
                break;
            // findService never probes for BLE_KW. It is chosen only when RX is missing after
            // discovery.
            case BLE_KW:
                this.TRUCONNECT_SERVICE_UUID = this.KW_SERVICE_UUID;
                this.TX_UUID = this.KW_TX_UUID;
                this.RX_UUID = this.KW_RX_UUID;
                this.MODE_UUID = this.KW_MODE_UUID;
                this.CLIENT_CHAR_CONFIG_UUID = this.KW_CONFIG_UUID;
                break;
        }

    }

    // BLE_MAX_PACKET 크기로 나누어 전송 큐에 넣음
    public boolean splitBleData(byte[] data) {

        // Any chunks left from an earlier command are discarded, so a new send replaces the queue
        // rather than appending to it.
        if (mCommanderQueue.size() > 0)
            mCommanderQueue.clear();
        int count = mCommanderQueue.size();
        boolean isSuccess = false;

        // Data shorter than 20 bytes is queued as one chunk, the array itself with no copy. An
        // empty array is queued as one empty chunk.
        if (BLE_MAX_PACKET > data.length) {
            isSuccess = mCommanderQueue.offer(data);
        } else {
            // Each pass copies up to 20 bytes from offset 20 * i, and count1 is the number of
            // bytes left. 45 bytes give chunks of 20, 20 and 5. Exactly 40 bytes give two chunks
            // of 20, and exactly 20 give one, because the loop stops once count1 is at most 20.
            // The return value is the last offer's result, which for ConcurrentLinkedQueue is
            // always true.
            for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                int length = BLE_MAX_PACKET;
                int count1 = data.length - BLE_MAX_PACKET * i;
                if (length > count1) {
                    length = count1;
                }
                byte[] pt = new byte[length];
                System.arraycopy(data, BLE_MAX_PACKET * i, pt, 0, pt.length);
                isSuccess = mCommanderQueue.offer(pt);
                if (count1 <= BLE_MAX_PACKET) {
                    break;
                }
            }
        }

        return isSuccess;
    }

    /**
     * Reads a 4-byte error code at startOffset and returns the fixed message for it. Codes without
     * a case get the default message. The result is only ever passed to onUnKnowError.
     */
    public String sendDeviceError(byte data[], int startOffset, int length) {
        String ret = "";
        int errCode = DataUtil.toInt(data, startOffset, length);

        switch (errCode) {
            case 32768:
                ret = "\uae30\uae30\ub85c \ubd80\ud130 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd \ud558\uc600\uc2b5\ub2c8\ub2e4.\n\uc804\uc6d0\uc744 \uaed0\ub2e4 \ucf1c\uc11c \ub2e4\uc2dc \uc9c4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
                break;
            case 720896:
                ret = "\ub9ac\ub354\uae30 \uc815\uc0c1";
                break;
            case 720900:
                ret = "\uae08\uc561\uc694\uccad MSR";
                break;
            case 720901:
                ret = "\uae08\uc561\uc694\uccad IC \uc77c\uccb4\ud615";
                break;
            case 720915:
                ret = "RF\uce74\ub4dc \ub9ac\ub529 \uc774\ubca4\ud2b8 : \uae08\uc561 \uc694\uccad RF";
                break;
            case 753665:
                ret = "\ub9ac\ub354\uae30 Tamper \uc624\ub958";
                break;
            case 753666:
                ret = "\ub9c8\uadf8\ub124\ud2f1 \uc624\ub958\uc785\ub2c8\ub2e4.\r\n\uce74\ub4dc\ub97c \ub2e4\uc2dc \uc77d\ud600 \uc8fc\uc138\uc694";
                break;
            case 753667:
                ret = "IC\uce74\ub4dc \uc624\ub958 \uc785\ub2c8\ub2e4.\n \ub2e4\ub978 \uce74\ub4dc\ub97c \uc774\uc6a9 \ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
                break;
            case 753670:
                ret = "\uce74\ub4dc \uc77d\uae30\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4\n\uce74\ub4dc \uc81c\uac70 \ud6c4 \ub2e4\uc2dc \uc77d\ud600 \uc8fc\uc2dc\uac70\ub098\n\ub2e4\ub978 \uce74\ub4dc \uc774\uc6a9 \ubc14\ub78d\ub2c8\ub2e4.";
                break;
            case 753671:
                ret = "IC \uce74\ub4dc \ucc98\ub9ac \uc624\ub958\n\uce74\ub4dc\ub97c \ub2e4\uc2dc \uc77d\uac70\ub098 \ub9c8\uadf8\ub124\ud2f1 \uc77d\uae30\ub97c \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694!";
                break;
            case 753672: // IC 카드 삽입 상태임
                ret = "IC \uce74\ub4dc\uac00 \uc774\ubbf8  \uc0bd\uc785\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
                break;
            case 753673:
                ret = "\ub9ac\ub354\uae30\uac00 \ud604\uc7ac \ud574\ub2f9 \uba85\ub839\uc744 \uc218\ud589 \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
                break;
            case 753680:
                ret = "POS \ubcf4\uc548 \uc815\ucc45\uc73c\ub85c \ub9c8\uadf8\ub124\ud2f1 \uac70\ub798\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\nIC\uce74\ub4dc\ub97c \uba3c\uc800 \uc77d\ud600\uc8fc\uc138\uc694!!";
                break;
            case 753681:
                ret = "RF \uc778\uc2dd\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4.";
                break;
            case 753682:
                ret = "\ub9ac\ub354\uae30\uc5d0 \uc8fc\uc785\ub41c \uc778\uc99d\uacfc \ub2e4\ub985\ub2c8\ub2e4 \ubaa8\ubc14\uc77c \uc7ac\uc778\uc99d \ud6c4 \uc9c4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
                break;
            case 753684:
                ret = "\uc774\uc804 RF\uce74\ub4dc \uc778\uc2dd\uc911";
                break;
            case 753685:
                ret = "\uce74\ub4dc\uac00 \uc778\uc2dd\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.\n\uce74\ub4dc\ub97c \uc77d\uc5b4 \uc8fc\uc138\uc694.";
                break;
            case 753686:
                ret = "\ub9c8\uadf8\ub124\ud2f1 \uce74\ub4dc\ub97c \uc774\uc6a9\ud558\uc5ec \uc8fc\uc138\uc694.";
                break;
            case 753687:
                ret = "\uac00\ub9f9\uc810 \ud0a4 \ub2e4\uc6b4\ub85c\ub4dc \uc624\ub958\uac00 \ubc1c\uc0dd \ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n \ub2e4\uc2dc \uc2e4\ud589 \ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
                break;
            default:
                ret = "\ub9ac\ub354\uae30\ub85c \ubd80\ud130 \ub370\uc774\ud130\ub97c \uc77d\uc744 \uc218\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
                break;

        }
        return ret;
    }
}
