/*
 * Builds byte frames for the pad commands (KPN_ constants) and the dongle commands (FDK_ and
 * FSCMD_ constants), and checks a few short pad replies. Pad frames are STX, a two-byte length, a
 * command byte at index 3, payload, ETX and a trailing byte from ByteSlicer.lrc. Dongle frames are
 * STX, a sequence byte, the fixed bytes 0x0B 0x01 0x0E 0x01, a command at 6, a two-byte length at
 * 7 and 8, a sub-command at 9, data, two bytes from ByteSlicer.crc16 and ETX. Every builder except
 * makeAck fills the one static packet buffer, then copies the finished prefix into a new array,
 * logs it and returns it, so one builder must finish before another starts.
 */
package com.briberel.win4pos.device;
import format.TextSizer;



import java.text.SimpleDateFormat;
import java.util.Date;

import app.matrix.ByteSlicer;

import app.payment.core.StringUtils;

/**
 * Every member is static except makeDongleSerial, which needs an instance even though it reads and
 * writes only static state.
 */
public class MultiPadPacket {

    static String TAG = MultiPadPacket.class.getSimpleName();
    /**
     * Command bytes for pad frames, placed at index 3. The EOT, ACK, NAK and ESC values equal
     * CH_EOT, CH_ACK, CH_NAK and CH_ESC, which are the bytes the receive checks compare at that
     * same index.
     */
    public static final byte KPN_PAD_EOT = (byte) 0x04;
    public static final byte KPN_PAD_ACK = (byte) 0x06;
    public static final byte KPN_PAD_NAK = (byte) 0x15;
    public static final byte KPN_PAD_ESC = (byte) 0x1b;
    public static final byte KPN_PIN_INPUT = (byte) 0xff;
    public static final byte KPN_PIN_REQ_ALIVE = (byte) 0x00;
    public static final byte KPN_PIN_REQ_MACHINE_NUMBER = (byte) 0x01;
    public static final byte KPN_PIN_REQ_BOOT = (byte) 0xf0;
    public static final byte KPN_PIN_REQ_VERSION = (byte) 0xf2;
    public static final byte KPN_PIN_REQ_INIT = (byte) 0xf1;
    public static final byte KPN_PIN_REQ_PIN = (byte) 0xf7;
    public static final byte KPN_PIN_CLEAR = (byte) 0x0b;
    public static final byte KPN_PIN_CONFIRM = (byte) 0x0c;
    public static final byte KPN_PAD_REQ_LOGON = (byte) 0xd2;
    public static final byte KPN_PAD_RES_LOGON = (byte) 0xd3;
    public static final byte KPN_PAD_REQ_BOX = (byte) 0xaf;
    public static final byte KPN_PAD_RES_BOX = (byte) 0xbf;
    public static final byte KPN_PAD_REQ_MULTI_BOX = (byte) 0xab;
    public static final byte KPN_PAD_RES_MULTI_BOX = (byte) 0xbb;
    public static final byte KPN_PAD_REQ_MST = (byte) 0xa3;
    public static final byte KPN_PAD_RES_MST = (byte) 0xb3;
    /**
     * KPN_PAD_REQ_MULTI_MST_ONOFF and KPN_PAD_REQ_MST_ONOFF hold the same byte, so a frame
     * carrying 0xa4 cannot show which of the two names was meant.
     */
    public static final byte KPN_PAD_REQ_MULTI_MST_ONOFF = (byte) 0xa4;
    public static final byte KPN_PAD_REQ_MST_ONOFF = (byte) 0xa4;
    public static final byte KPN_PAD_REQ_FLOW_BOX = (byte) 0xca;
    public static final byte KPN_PAD_RES_FLOW_BOX = (byte) 0xda;
    public static final byte KPN_PAD_REQ_SIGN = (byte) 0xa1;
    public static final byte KPN_PAD_RES_SIGN = (byte) 0xb1;
    public static final byte KPN_PAD_REQ_INIT = (byte) 0xa0;
    public static final byte KPN_PAD_REQ_CANCEL = (byte) 0xac;
    public static final byte KPN_PAD_RES_CANCEL = (byte) 0xbc;
    public static final byte KPN_PAD_REQ_ENTER = (byte) 0xa2;
    public static final byte KPN_PAD_RES_ENTER = (byte) 0xb2;
    public static final byte KPN_PAD_REQ_LCD = (byte) 0xad;
    public static final byte KPN_PAD_STOP_LCD = (byte) 0xae;


    /**
     * Dongle sequence counter. Only getCount changes it, and it cycles it through 1 to 255.
     */
    private static int count = 0;
    /**
     * Changed only by getNoCount, which adds one per call and has no wrap-around of its own.
     */
    private static int countNum = 0;

    /**
     * Shared work buffer for every builder but makeAck. Each builder writes every byte it later
     * copies out, so leftovers from a longer earlier frame never reach a returned array. A frame
     * must fit in these 1024 bytes.
     */
    public static byte[] packet = new byte[1024];

    /**
     * Framing bytes. CH_STX opens and CH_ETX closes both frame layouts. CH_FS separates the
     * variable text fields in the MST, MST-flag and sign requests.
     */
    public static final byte CH_STX = 0x02;
    public static final byte CH_ETX = 0x03;
    public static final byte CH_EOT = 0x04;
    public static final byte CH_ACK = 0x06;
    public static final byte CH_NAK = 0x15;
    public static final byte CH_ESC = 0x1B;
    public static final byte CH_FS  = 0x1C;

    public static final byte CH_RECEIVER_INDEX_1   = 0x01;  // 1
    public static final byte CH_RECEIVER_INDEX_2   = 0x01;  // 1
    public static final byte CH_SENDER_INDEX_1     = 0x01;  // 1
    public static final byte CH_SENDER_INDEX_2     = 0x01;  // 1
    public static final byte CH_SIGN               = (byte) 0xB1;
    public static final byte CH_CRC                = 0x00; // NULL
    public static final byte CH_SEQ_NUM            = 0x00; // NULL

    public static final char CR = (char) 0x0D;

    /*  command messages */
    public static final byte FDK_TEST_SERIAL_REQ = 0x01;
    /**
     * In makeDongleSerial, FDK_TEST is the command byte at index 6 and FDK_TEST_SERIAL_REQ is the
     * sub-command at index 9. The request and response names in each pair share one value.
     */
    public static final byte FDK_TEST_SERIAL_RESP = 0x01;
    public static final byte FDK_TEST_RANDOM_REQ = 0x02;
    public static final byte FDK_TEST_RANDOM_RESP = 0x02;
    public static final byte FDK_TEST_TRANS_REQ = 0x03;
    public static final byte FDK_TEST_TRANS_RESP = 0x03;
    public static final byte FDK_TEST = (byte)0xFF;

    public static final byte FDK_INIT_CMD = (byte)0xA0;
    public static final byte FDK_KEY_CMD = (byte)0xFE;

    /**
     * FDK_DONGLE_CMD and FDK_CMD_SECURE are the same byte. The builders that write the literal
     * (byte) 0xE3 at index 6 send the value of FDK_CMD_SECURE3.
     */
    public static final byte FDK_DONGLE_CMD = (byte)0xE1;
    public static final byte FDK_CMD_SECURE = (byte)0xE1;
    public static final byte FDK_CMD_SECURE3 = (byte)0xE3;
    public static final byte FDK_CMD_SECURE5 = (byte)0xE5;

    public static final byte FDK_CMD_ACK = (byte)0x06;
    public static final byte FDK_CMD_NAK = (byte)0x15;
    public static final byte FDK_CMD_ESC = (byte)0x1b;
    public static final byte FDK_CMD_EOT = (byte)0x04;

    public static final byte FDK_CMD_RFPAY = (byte)0xD4;


    /**
     * Command byte of the reset frame that makeDongleInit builds.
     */
    public static final byte FDK_CMD_RESET = (byte)0x31;

    /** return code */
    public static final byte FDK_RC_SUCCESS = (byte)0;          ///< success
    public static final byte FDK_RC_FAILURE = (byte)0xff;       ///< generic failure
    public static final byte FDK_RC_DATA = (byte)1;             ///< response data
    public static final byte FDK_RC_ONLINE_PIN = (byte)6;       ///< ON-LINE PIN
    public static final byte FDK_RC_OFFLINE_PIN = (byte)7;      ///< OFF-LINE PIN
    public static final byte FDK_RC_POLLA_A = (byte)2;
    public static final byte FDK_RC_POOL_P = (byte)3;
    public static final byte FDK_RC_SCHEME_SUPPORTED = (byte)4;
    public static final byte FDK_RC_OTHER_CARDS = (byte)0xe9;
    public static final byte FDK_RC_SIGNATURE = (byte)5;        ///< SIGNATURE
    public static final byte FDK_RC_NO_CHIP = (byte)0xea;       ///< No CHIP Data
    public static final byte FDK_RC_NO_PIN = (byte)0xec;        ///< No PIN Entered
    public static final byte FDK_RC_NO_SIGN = (byte)0xeb;       ///< No SIGNATURE Entered
    public static final byte FDK_RC_POLL_N = (byte)0xef;        ///< POLL N
    public static final byte FDK_RC_NO_PARAMETER = (byte)0xf0;
    public static final byte FDK_RC_NO_EMV_TAGS = (byte)0xf1;   ///< No EMV TAGS
    public static final byte FDK_RC_MORE_CARDS = (byte)0xf3;
    public static final byte FDK_RC_NO_CARD = (byte)0xf2;       ///< No card data

    public static final byte FDK_RC_US_CARDS = (byte)0xed;
    public static final byte FDK_RC_OTHER_AP_CARDS = (byte)0xee;
    public static final byte FDK_RC_INVALID_VISA_CA_KEY = (byte)0xf4;   ///< Invalid VISA CA Key
    public static final byte FDK_RC_INVALID_SCHEME = (byte)0xf5;        ///< Invalid Scheme
    public static final byte FDK_RC_INVALID_KEYINDEX = (byte)0xf6;  ///< Invalid Keyindex
    public static final byte FDK_RC_INVALID_DATA = (byte)0xf8;      ///< Invalid data
    public static final byte FDK_RC_INVALID_PARAM = (byte)0xf7;     ///< Invalid parameter
    public static final byte FDK_RC_INVALID_COMMAND = (byte)0xf9;   ///< Invalid command code
    public static final byte FDK_RC_DDA_AUTH_NOT_PERFORMED = (byte)0xfa;
    public static final byte FDK_RC_AUTH_NOT_PERFORMED = (byte)0xfb;
    public static final byte FDK_RC_AUTH_FAILURE = (byte)0xfc;
    public static final byte FDK_RC_ACCESS_NOT_PERFORMED = (byte)0xfe;
    public static final byte FDK_RC_ACCESS_FAILURE = (byte)0xfd;
    public static final byte FDK_RC_RECV_TIMEOUT = (byte)0xe5;      ///< RECV timeout
    public static final byte FDK_RC_LOGON_NOT_PERFORMED = (byte)0xe4;
    public static final byte FDK_RC_NO_ECASH = (byte)0xe7;      ///< No ECASH
    public static final byte FDK_RC_INVALID_VERSION = (byte)0xe6;   ///< Invalid Version
    public static final byte FDK_RC_NO_TMONEY = (byte)0xe8;      ///< No TMONEY
    public static final byte FDK_RC_OTHER_ERROR = (byte)0xe0;    ///< Other Errors
    public static final byte FDK_RC_CARD_ERROR = (byte)0xdf;   ///< Card Error
    public static final byte FDK_RC_CASH_INVALID_PIN = (byte)0XDE;   ///< Cash Card Invalid PIN
    public static final byte FDK_RC_PIN_BLOCK = (byte)0XDD;
    public static final byte FDK_RC_CASH_ACCOUNT_ERROR = (byte)0XDC;   ///< Cash Card Account Error
    /**
     * FDK_RC_PAYONSAM_DIFF and FDK_RC_USER_CANCEL share 0xDB, so a switch on return codes can use
     * only one of them as a case label; a second would not compile.
     */
    public static final byte FDK_RC_PAYONSAM_DIFF = (byte)0xDB;
    public static final byte FDK_RC_USER_CANCEL = (byte)0xDB;   ///< User Cancel
    public static final byte FDK_RC_BALANCE_ERROR = (byte)0XD8;   ///< Balance Error
    public static final byte FDK_RC_LOSS_CARD = (byte)0XD9;    ///< Loss Card
    public static final byte FDK_RC_CANCEL = (byte)0XDA;    ///< Cancel
    public static final byte FDK_RC_VOLUNTARY_EVENT =  (byte)0xCE;

    /** status return codes */
    public static final int FDK_DONGLE_STATE_OK = 0x000B0000;
    /**
     * These status words are ints, unlike the one-byte codes above. Apart from FDK_DEVICE_ERROR,
     * each one from here on has 0x000B in its upper 16 bits.
     */
    public static final int FDK_DEVICE_ERROR = 0x00008000;
    public static final int FDK_DONGLE_TAMPER_ERROR = 0x000B8001;   ///< dongle tamper error
    public static final int FDK_IC_ERROR = 0x000B8003;          ///< ic read/write error
    public static final int FDK_MSR_ERROR = 0x000B8002;         ///< msr error
    public static final int FDK_READING_EVENT_MSR = 0x000B8004;     ///< msr read data
    public static final int FDK_READING_EVENT_IC = 0x000B8005;      ///< ic read data
    public static final int FDK_CARD_CHECK = 0x000B8030;            ///< card check
    public static final int FDK_CARD_RETRY = 0x000B8031;            ///< card retry
    public static final int FDK_CONDITION_ERROR_CMD = 0x000B8009;
    public static final int FDK_KEY_DOWNLOAD_ERROR = 0x000B8017;    ///< key download error
    public static final int FDK_DONGLE_NUM_ERROR = 0x000B8012;
    public static final int FDK_MSR_RESQ_IMPOSSIBLE = 0x000B8010;
    public static final int FDK_RF_ERROR = 0x000B8011;  ///< rfid error
    public static final int FDK_IC_IDENTIFY_ERROR = 0x000B8015;
    public static final int FDK_IC_RESQ_IMPOSSIBLE = 0x000B8016;
    public static final int FDK_RF_BEFORE = 0x000B8014;
    public static final int FDK_RF_READ_EVENT = 0x000B8013;
    public static final int FDK_PIN_WAIT = 0x000B8020;
    public static final int FDK_PIN_INPUT = 0x000B8021;
    public static final int FDK_PIN_CANCEL  = 0x000B8022;
    public static final int FDK_PIN_ENTER = 0x000B8023;
    public static final int FDK_PIN_DELETE = 0x000B8024;
    public static final int FDK_IC_DECLINED = 0x000B8006;   ///< ic Declined
    public static final int FDK_FALLBACK = 0x000B8007;      ///< ic Fallback
    public static final int FDK_IC_INSERT = 0x000B8008;     ///< ic card inserted

    /**
     * Each _BT value is its non-BT counterpart with bit 0x8000 cleared. For example, 0x000B8004
     * becomes 0x000B0004, and IC (8005 to 0005) and RF (8013 to 0013) follow the same pattern.
     */
    public static final int FDK_READING_EVENT_MSR_BT = 0x000B0004; ///< msr read data on BT
    public static final int FDK_READING_EVENT_IC_BT = 0x000B0005; ///< ic read data on BT
    public static final int FDK_RF_READ_EVENT_BT = 0x000B0013; ///< rfid read data on BT


    /* command code for PAD */

    public static final byte FSCMD_READER_EVENT = (byte)0xff;   ///< reader event
    /**
     * Sub-command bytes placed at index 9 of dongle frames. Several values are shared: 0x12 by the
     * key exchange (command 0xE1), QR read (0xE3) and tag UID (0xD4) requests, and 0x11 by reader
     * info (0xE1) and card read (0xE3). A sub-command therefore identifies a request only together
     * with the command byte at index 6.
     */
    public static final byte FSCMD_KEY_EXCHAGE_REQ = (byte)0x12;   ///< key exchange request
    public static final byte FSCMD_KEY_EXCHAGE_RESP = (byte)0x12;   ///< key exchange response
    public static final byte FSCMD_READER_CHECK = (byte)0x41;       ///< reader check request
    public static final byte FSCMD_READER_VERIFY = (byte)0x51;      ///< reader verify request
    public static final byte FSCMD_READER_FLAG = (byte)0x44;        ///< reader flag request
    public static final byte FSCMD_READER_INFO = (byte)0x11;        ///< reader info request
    public static final byte FSCMD_2NDAC_REQ = (byte) 0x31;
    public static final byte FSCMD_2NDAC_RESP = (byte) 0x31;
    public static final byte FSCMD_TRANS_REQ = (byte)0x21;          ///< transaction request
    public static final byte FSCMD_TRANS_RESP = (byte)0x21;          ///< transaction response
    public static final byte FSCMD_TRANS_REQ_CARD_READ = 0x11;
    public static final byte FSCMD_TRANS_REQ_QR_READ = 0x12;

    public static final byte FSCMD_TRANS_REQ_TAG_UID = 0x12;       ///< TAG_UID read
    public static final byte FSCMD_TRANS_RETRY = (byte)0x22;
    public static final byte FSCMD_IPEK_INJECT_REQ = (byte)0x13;     ///< IPEK injection request
    public static final byte FSCMD_IPEK_INJECT_RESP = (byte)0x13;   ///< IPEK injection response
    public static final byte FSCMD_SEND_PIN = (byte) 0x42;
    public static final byte FSCMD_PIN_CHECK = (byte) 0xE3;

    public static final byte FSCMD_TRANS_REQ_AUTO = 0x13;       ///< Auto Payment read

    public static final byte FSCMD_IC_EVENT = 0x31;

    /**
     * Returns the next dongle sequence number, in the range 1 to 255. The comparison sees the
     * value before the increment, so at 254 the call returns 255. At 255, count becomes 256 and is
     * reset to 1. The run is 254, 255, 1, 2, and it never yields 0 or 256; the first call ever
     * returns 1. Callers cast the result to byte, so values above 127 appear as negative bytes
     * with the same bit pattern.
     */
    public static int getCount() {
        if (255 == count++) {
            count = 1;
        }
        return count;
    }

    /**
     * Returns 1 on the first call and one more on each later call. Past Integer.MAX_VALUE it wraps
     * to negative values, as int addition does.
     */
    public static int getNoCount() {
        countNum += 1;
        return countNum;
    }

    /**
     * The result is always 14 digits in the default time zone. HH is the 24-hour field, so hours
     * run 00 to 23. Callers copy exactly 14 bytes.
     */
    private static String getTime() {
        // A new SimpleDateFormat is made on each call, so no formatter state carries over between
        // calls.
        long time = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time_text = simpleDateFormat.format(new Date(time));
        return time_text;
    }

    /**
     * The length 0x0003 counts the command, the 0x02 byte and ETX at indices 3 to 5, and lrc
     * receives 5, the ETX index. Every fixed-size pad builder follows this rule: the length is the
     * frame size minus four (STX, two length bytes and the check byte), and lrc gets the ETX
     * index.
     */
    public static byte[] makePinAlive() {
        byte[] bAlive = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_ALIVE;
        packet[4] = 0x02;
        packet[5] = CH_ETX;

        // The length is set before lrc is called, so the check byte is computed with the final
        // length bytes in place.
        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);

        packet[6] = ByteSlicer.lrc(packet, 5);
        // Exactly seven bytes are copied into a new array, so the returned frame does not change
        // when a later builder reuses the shared buffer.
        System.arraycopy(packet, 0, bAlive, 0, bAlive.length);
        StringUtils.logFrame(bAlive);
        return bAlive;
    }

    /**
     * This is the shortest pad frame: command and ETX only, so the length is 0x0002 and lrc
     * receives index 4. The six-byte EOT, ACK, NAK, cancel, ESC, enter-sign and logon builders
     * below produce the same bytes apart from the command at index 3.
     */
    public static byte[] makePinBoot() {
        byte[] bBoot = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_BOOT;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bBoot, 0, bBoot.length);
        StringUtils.logFrame(bBoot);
        return bBoot;
    }

    /**
     * Indices 4 and 5 both hold CH_ETX. The counted part is therefore command, ETX, ETX (three
     * bytes), and lrc receives 5.
     */
    public static byte[] makePinInit() {
        byte[] bInit = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_INIT;
        packet[4] = CH_ETX;
        packet[5] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);

        packet[6] = ByteSlicer.lrc(packet, 5);
        System.arraycopy(packet, 0, bInit, 0, bInit.length);
        StringUtils.logFrame(bInit);
        return bInit;
    }

    /**
     * Same seven-byte layout as makePinAlive, with KPN_PIN_REQ_VERSION at index 3 and 0x02 at
     * index 4.
     */
    public static byte[] makePinVersion() {
        byte[] bVersionReq = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_VERSION;
        packet[4] = 0x02;
        packet[5] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);

        packet[6] = ByteSlicer.lrc(packet, 5);
        System.arraycopy(packet, 0, bVersionReq, 0, bVersionReq.length);
        StringUtils.logFrame(bVersionReq);
        return bVersionReq;
    }

    /**
     * Sends the PIN command KPN_PIN_REQ_PIN with KPN_PIN_CLEAR as its one-byte argument at index
     * 4. makePinConfirm is identical apart from KPN_PIN_CONFIRM.
     */
    public static byte[] makePinClear() {
        byte[] bClearReq = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_PIN;
        packet[4] = KPN_PIN_CLEAR;
        packet[5] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);

        packet[6] = ByteSlicer.lrc(packet, 5);
        System.arraycopy(packet, 0, bClearReq, 0, bClearReq.length);
        StringUtils.logFrame(bClearReq);
        return bClearReq;
    }

    public static byte[] makePinConfirm() {
        byte[] bConfirmReq = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_PIN;
        packet[4] = KPN_PIN_CONFIRM;
        packet[5] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);

        packet[6] = ByteSlicer.lrc(packet, 5);
        System.arraycopy(packet, 0, bConfirmReq, 0, bConfirmReq.length);
        StringUtils.logFrame(bConfirmReq);
        return bConfirmReq;
    }

    /**
     * Same seven-byte layout as makePinAlive, with KPN_PIN_REQ_MACHINE_NUMBER as the command.
     */
    public static byte[] makePinMachineNumber() {
        byte[] bMachineReq = new byte[7];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_MACHINE_NUMBER;
        packet[4] = 0x02;
        packet[5] = CH_ETX;
        packet[1] = 0x00;
        packet[2] = (byte) (0x03 & 0xFF);
        packet[6] = ByteSlicer.lrc(packet, 5);
        System.arraycopy(packet, 0, bMachineReq, 0, bMachineReq.length);
        StringUtils.logFrame(bMachineReq);
        return bMachineReq;
    }

    /**
     * Variable-length PIN command. When bStatus is true, the payload is 0x00 and 0x02, so ETX
     * lands at 6, the length is 0x0004 and the frame is 8 bytes; the three strings are not read.
     * When bStatus is false, the payload is 0x04, approvalNumber's bytes, a KPN_PIN_REQ_PIN
     * separator byte, amount's bytes, two zero bytes and 12 characters of machinenumber.
     */
    public static byte[] makePinRequest(boolean bStatus, String machinenumber, String approvalNumber, String amount) {
        int nIndex=5;
        int nLen;

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PIN_REQ_PIN;
        if(bStatus) {
            packet[4] = 0x00;
            packet[nIndex++] = 0x02;
        } else {
            packet[4] = 0x04;

            byte[] temp1 = StringUtils.toBytes(approvalNumber);
            for(int i = 0; i < temp1.length; i++) {
                packet[nIndex++] = temp1[i];
            }

            packet[nIndex++] = KPN_PIN_REQ_PIN;

            byte[] temp2 = StringUtils.toBytes(amount);
            for(int i = 0; i < temp2.length; i++) {
                packet[nIndex++] = temp2[i];
            }
            packet[nIndex++] = 0x00;
            packet[nIndex++] = 0x00;

            // Text from the first '=' onward is dropped, and then characters 3 to 14 are taken.
            // For "ABC123456789012=XYZ", the cut leaves "ABC123456789012" and the frame gets
            // "123456789012". machinenumber must be non-null and must have at least 15 characters
            // before any '='; otherwise contains throws NullPointerException or substring throws
            // StringIndexOutOfBoundsException.
            if (machinenumber.contains("=")) {
                int nTemp2 = machinenumber.indexOf("=", 0);
                if (nTemp2 != -1) {
                    machinenumber = machinenumber.substring(0, nTemp2);
                } else {
                    machinenumber = "";
                }
            }

            byte[] temp3 = StringUtils.toBytes(machinenumber.substring(3, 3 + 12));
            for(int i = 0; i < temp3.length; i++) {
                packet[nIndex++] = temp3[i];
            }
        }

        packet[nIndex++] = CH_ETX;

        // The length runs from the command byte through ETX. nIndex is one past ETX, and
        // subtracting 3 removes STX and the two length bytes. The value is stored high byte first,
        // so 300 is written as 0x01 0x2C.
        nLen = nIndex;
        nLen = nLen - 3;

        packet[1] = (byte) (nLen / 256);
        packet[2] = (byte) (nLen % 256);

        // Java evaluates the left-hand index, including its ++, before the right-hand side. So
        // nIndex - 2 here is the ETX index, the same bound the fixed builders pass to lrc.
        packet[nIndex++] = ByteSlicer.lrc(packet, nIndex - 2);

        byte[] bRequest = new byte[nIndex];
        System.arraycopy(packet, 0, bRequest, 0, bRequest.length);
        StringUtils.logFrame(bRequest);
        return bRequest;
    }

    /**
     * Returns true when any 0x02 byte is directly followed by 0xB1 (the value of CH_SIGN and
     * KPN_PAD_RES_SIGN), anywhere in the array, not only at the start. {0x10, 0x02, 0xB1} gives
     * true and {0xB1, 0x02} gives false. Arrays shorter than two bytes give false without
     * scanning, and a null array throws NullPointerException.
     */
    public static boolean isSignData(byte [] bData) {
        if(2 > bData.length) {
            return false;
        }

        for(int i = 0; i < bData.length; i++) {
            if(0x02 == bData[i]) {
                if ((i + 1) < bData.length) {
                    if ((byte) 0xB1 == bData[i + 1]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * The payload is the ASCII characters '1' and '2'. The counted part is four bytes (command,
     * two characters, ETX), lrc receives index 6 and the frame is 8 bytes.
     */
    public static byte[] makePadInit() {
        byte[] bPadInit = new byte[8];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_REQ_INIT;
        packet[4] = '1';
        packet[5] = '2';
        packet[6] = CH_ETX;

        packet[1] = (byte) (0x00);
        packet[2] = (byte) (0x04 & 0xFF);
        packet[7] = ByteSlicer.lrc(packet, 6);
        System.arraycopy(packet, 0, bPadInit, 0, bPadInit.length);
        StringUtils.logFrame(bPadInit);
        return bPadInit;
    }

    /**
     * The EOT, ACK, NAK and ESC frames carry at index 3 the same byte that receiveEOT, receiveACK,
     * receiveNAK and receiveESC check. For example, the output of makePadACK passed to receiveACK
     * gives true.
     */
    public static byte[] makePadEOT() {
        byte[] bPadEOT = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_EOT;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadEOT, 0, bPadEOT.length);
        StringUtils.logFrame(bPadEOT);
        return bPadEOT;
    }

    public static byte[] makePadACK() {
        byte[] bPadACK = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_ACK;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadACK, 0, bPadACK.length);
        StringUtils.logFrame(bPadACK);
        return bPadACK;
    }

    public static byte[] makePadNAK() {
        byte[] bPadNAK = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_NAK;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadNAK, 0, bPadNAK.length);
        StringUtils.logFrame(bPadNAK);
        return bPadNAK;
    }

    public static byte[] makePadCancel() {
        byte[] bPadCancel = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_REQ_CANCEL;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadCancel, 0, bPadCancel.length);
        StringUtils.logFrame(bPadCancel);
        return bPadCancel;
    }

    public static byte[] makePadESC() {
        byte[] bPadESC = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_ESC;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadESC, 0, bPadESC.length);
        StringUtils.logFrame(bPadESC);
        return bPadESC;
    }

    public static byte[] makePadEnterSign() {
        byte[] bPadEnter = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = KPN_PAD_REQ_ENTER;
        packet[4] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadEnter, 0, bPadEnter.length);
        StringUtils.logFrame(bPadEnter);
        return bPadEnter;
    }

    public static byte[] makePadLogon() {
        byte[] bPadLogon = new byte[6];

        packet[0] = CH_STX;
        packet[1] = 1;
        packet[2] = (byte)0x90;
        packet[3] = KPN_PAD_REQ_LOGON;
        packet[4] = CH_ETX;

        // The values first written at indices 1 and 2 are replaced by 0x0002 before lrc runs. The
        // sent frame therefore has the same length field as the other six-byte frames.
        packet[1] = 0x00;
        packet[2] = (byte) (0x02 & 0xFF);

        packet[5] = ByteSlicer.lrc(packet, 4);
        System.arraycopy(packet, 0, bPadLogon, 0, bPadLogon.length);
        StringUtils.logFrame(bPadLogon);
        return bPadLogon;
    }

    /**
     * After the command come iMST as one byte at index 4, then each of the three tracks encoded as
     * EUC-KR and followed by a CH_FS. A track that StringUtils.isEmpty reports as empty adds only
     * its separator. With three empty tracks the frame is STX, length 0x0006, command, iMST byte,
     * three FS, ETX and check byte: ten bytes in all.
     */
    public static byte[] makePadRequestMST(String bTrack1, String bTrack2, String bTrack3, int iMST) {
        int iIndex = 0;
        packet[0] = CH_STX;
        packet[1] = 0x00;
        packet[2] = 0x00;
        packet[3] = KPN_PAD_REQ_MST;

        // iMST is cast to a byte, so only its low eight bits reach the frame; 0x1A5 would be sent
        // as 0xA5.
        if (iMST == 0) {
            packet[4] = 0;
        } else {
            packet[4] = (byte) iMST;
        }


        iIndex = 5;

        try {
            if (!StringUtils.isEmpty(bTrack1)) {
                for (int i = 0; i < bTrack1.getBytes("euc-kr").length; i++) {
                    packet[iIndex++] = bTrack1.getBytes("euc-kr")[i];
                }
            }

            packet[iIndex++] = CH_FS;

            if (!StringUtils.isEmpty(bTrack2)) {
                for (int i = 0; i < bTrack2.getBytes("euc-kr").length; i++) {
                    packet[iIndex++] = bTrack2.getBytes("euc-kr")[i];
                }
            }

            packet[iIndex++] = CH_FS;

            if (!StringUtils.isEmpty(bTrack3)) {
                for (int i = 0; i < bTrack3.getBytes("euc-kr").length; i++) {
                    packet[iIndex++] = bTrack3.getBytes("euc-kr")[i];
                }
            }
            packet[iIndex++] = CH_FS;
        } catch (Exception e) {
            // on failure the frame is closed with what was written so far
        }

        packet[iIndex++] = CH_ETX;

        // Same length and lrc rule as makePinRequest: the length spans command through ETX, and
        // the post-increment order hands lrc the ETX index.
        packet[1] = (byte) ((iIndex - 3) / 256);
        packet[2] = (byte) ((iIndex - 3) % 256);
        packet[iIndex++] = ByteSlicer.lrc(packet, iIndex - 2);

        byte[] bRequeMST = new byte[iIndex];
        System.arraycopy(packet, 0, bRequeMST, 0, bRequeMST.length);
        StringUtils.logFrame(bRequeMST);
        return bRequeMST;
    }

    /**
     * The payload is '1' and 'E' at indices 4 and 5, an ID string built from the three identifier
     * arguments, then bTracks, bDev1, bDev2 and bDev3 as EUC-KR with a CH_FS between each pair.
     * Unlike the MST request, no separator follows the last field, so four empty texts still give
     * exactly three FS bytes.
     */
    public static byte[] makePadRequestSign(String bShopMID, String bTermUID, String bGimal, String bTracks, String bDev1, String bDev2, String bDev3) {
        int nLen;
        int i;
        int nIndex;

        packet[0] = CH_STX;
        packet[1] = 0x00;
        packet[2] = 0x00;
        packet[3] = KPN_PAD_REQ_SIGN;
        packet[4] = '1';
        packet[5] = 'E';

        // bShopMID loses its first four characters, bTermUID keeps its last nine, and bGimal keeps
        // its last three. For bTermUID "T0012345678", the nine kept characters are "012345678".
        // bShopMID needs at least 4 characters, bTermUID at least 9 and bGimal at least 3;
        // otherwise substring throws StringIndexOutOfBoundsException.
        String str = bShopMID.substring(4);
        str += bTermUID.substring(bTermUID.length() - 9);
        str += bGimal.substring(bGimal.length() - 3);

        byte[] temp = StringUtils.toBytes(str);

        nIndex = 6;
        for (i = 0; i < temp.length; i++) {
            packet[nIndex++] = temp[i];
        }

        try {
            if (!StringUtils.isEmpty(bTracks)) {
                for (i = 0; i < bTracks.getBytes("euc-kr").length; i++) {
                    packet[nIndex++] = bTracks.getBytes("euc-kr")[i];
                }
            }

            packet[nIndex++] = CH_FS;

            if (!StringUtils.isEmpty(bDev1)) {
                for (i = 0; i < bDev1.getBytes("euc-kr").length; i++) {
                    packet[nIndex++] = bDev1.getBytes("euc-kr")[i];
                }
            }

            packet[nIndex++] = CH_FS;

            if (!StringUtils.isEmpty(bDev2)) {
                for (i = 0; i < bDev2.getBytes("euc-kr").length; i++) {
                    packet[nIndex++] = bDev2.getBytes("euc-kr")[i];
                }
            }

            packet[nIndex++] = CH_FS;

            if (!StringUtils.isEmpty(bDev3)) {
                for (i = 0; i < bDev3.getBytes("euc-kr").length; i++) {
                    packet[nIndex++] = bDev3.getBytes("euc-kr")[i];
                }
            }
        } catch (Exception e) {
            // on failure the frame is closed with what was written so far
        }


        packet[nIndex++] = CH_ETX;

        nLen = nIndex;
        nLen = nLen - 3;
        packet[1] = (byte) (nLen / 256);
        packet[2] = (byte) (nLen % 256);
        packet[nIndex++] = ByteSlicer.lrc(packet, nIndex - 2);

        byte[] bRequest = new byte[nIndex];
        System.arraycopy(packet, 0, bRequest, 0, nIndex);
        StringUtils.logFrame(bRequest);
        return bRequest;
    }


    /**
     * Sends 'Y' or 'N' after KPN_PAD_REQ_MST_ONOFF, followed by two CH_FS bytes that mark two
     * empty fields. The counted part is five bytes, lrc receives index 7 and the frame is 9 bytes.
     */
    public static byte[] makePadMSTFlag(boolean bFlag) {
        byte[] bReqFlag = new byte[9];

        packet[0] = CH_STX;
        packet[1] = 0;
        packet[2] = 0;


        packet[3] = KPN_PAD_REQ_MST_ONOFF;
        if (bFlag) packet[4] = 'Y';
        else packet[4] = 'N';

        packet[5] = CH_FS;
        packet[6] = CH_FS;
        packet[7] = CH_ETX;

        packet[1] = 0x00;
        packet[2] = (byte) (0x05 & 0xFF);

        packet[8] = ByteSlicer.lrc(packet, 7);
        System.arraycopy(packet, 0, bReqFlag, 0, bReqFlag.length);
        StringUtils.logFrame(bReqFlag);
        return bReqFlag;
    }

    /**
     * Checks only index 3, the command position of pad frames; STX, the length and the check byte
     * are not examined. Fewer than four bytes returns false, and null throws NullPointerException.
     * The NAK, EOT and ESC checks below work the same way with their own byte.
     */
    public static boolean receiveACK(byte[] data) {
        if(4 > data.length) {
            return false;
        }

        if(CH_ACK == data[3]) {
            return true;
        }

        return false;
    }

    public static boolean receiveNAK(byte[] data) {
        if(4 > data.length) {
            return false;
        }

        if(CH_NAK == data[3]) {
            return true;
        }

        return false;
    }

    public static boolean receiveEOT(byte[] data) {
        if(4 > data.length) {
            return false;
        }

        if(CH_EOT == data[3]) {
            return true;
        }

        return false;
    }

    public static boolean receiveESC(byte[] data) {
        if(4 > data.length) {
            return false;
        }

        if(CH_ESC == data[3]) {
            return true;
        }

        return false;
    }

    /* dongle */

    public static byte[] makeAck() {
        // Fixed dongle-layout ACK: sequence byte 0, CH_ACK as the command, a zero length, zeros in
        // the two check-byte slots and ETX. A new array is made on each call instead of copying
        // the shared buffer. getCount is not called, so the sequence counter does not advance.
        byte[] data = {0x02, 0x00, 0x0B, 0x01, 0x0E, 0x01, CH_ACK, 0x00, 0x00, 0x00, 0x00, 0x03};
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Dongle frame layout used by the builders below: STX, a sequence byte from getCount, 0x0B
     * 0x01 0x0E 0x01, the command byte, a two-byte length (high, low) at 7 and 8, the sub-command
     * at 9, data, two CRC bytes, then ETX. The length counts from index 9 to the last data byte.
     * This frame has no sub-command, so the length is 0x0000 and crc gets 8, the last index
     * before the CRC.
     */
    public static byte[] makeDongleInit() {
        packet[0] = 0x02;
        // Each dongle builder that calls getCount advances the shared counter once. Sequence
        // numbers therefore rise by one per frame built, whether or not that frame is sent.
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_CMD_RESET;
        packet[7] = 0x00;
        packet[8] = 0x00;

        byte[] chkbyte = ByteSlicer.crc16(packet, 8);

        packet[9] = chkbyte[0];
        packet[10] = chkbyte[1];
        packet[11] = 0x03;
        byte[] data = new byte[12];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Copies exactly ten bytes of serial to indices 10 to 19; a shorter array makes
     * System.arraycopy throw IndexOutOfBoundsException. The length 0x000B is the sub-command plus
     * those ten bytes, crc receives 19 (the last serial index) and the frame is 23 bytes.
     */
    public byte[] makeDongleSerial(byte[] serial) {
        getTime().getBytes();
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_TEST;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FDK_TEST_SERIAL_REQ;
        System.arraycopy(serial, 0, packet, 10, 10);

        packet[7] = 0x00;
        packet[8] = 0x0b;
        byte[] chkbyte = ByteSlicer.crc16(packet, 19);

        packet[20] = chkbyte[0];
        packet[21] = chkbyte[1];
        packet[22] = 0x03;
        byte[] data = new byte[23];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * The data section is the sub-command, four length characters at indices 10 to 13, then the
     * data bytes from index 14 on. The length characters are the decimal text of data.length after
     * the StringUtils.zeros fill, each stored as its char code.
     */
    public static byte[] makeKeyExchange(byte [] data) {
        getTime().getBytes();
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_KEY_EXCHAGE_REQ;

        String str = String.valueOf(data.length);
        // The loop reads exactly four characters, so str must be at least four long after the
        // fill; each char is then cast down to a byte.
        str = StringUtils.zeros(4 - String.valueOf(str).length()) + str;

        char valc[] = str.toCharArray();
        int len[] = new int[4];

        for(int i = 0;i < 4; i++) {
            len[i] = valc[i];
        }

        packet[10] = (byte)len[0];
        packet[11] = (byte)len[1];
        packet[12] = (byte)len[2];
        packet[13] = (byte)len[3];

        System.arraycopy(data, 0, packet, 14, data.length);

        int nIndex = 14 + data.length;

        // The length counts from index 9, the sub-command, up to the last data byte: nIndex - 9.
        // For 128 data bytes, nIndex is 142 and the length is 133, written as 0x00 0x85. crc then
        // receives 141, and the finished frame is 145 bytes.
        packet[7] = (byte) ((nIndex - 9) / 256);
        packet[8] = (byte) ((nIndex - 9) % 256);
        // crc receives nIndex - 1, the index of the last data byte, before nIndex moves on to
        // the two CRC slots and the ETX.
        byte[] chkbyte = ByteSlicer.crc16(packet, nIndex - 1);
        packet[nIndex++] = chkbyte[0];
        packet[nIndex++] = chkbyte[1];
        packet[nIndex++] = 0x03;

        byte[] request = new byte[nIndex];

        System.arraycopy(packet, 0, request, 0, request.length);
        StringUtils.logFrame(request);
        return request;
    }

    /**
     * The fixed fields are the first eight bytes of str.getBytes() in the platform default charset
     * at indices 10 to 17, two '0' characters at 18 and 19, and the key length as four characters
     * at 20 to 23. The data follows from index 24. str must encode to at least eight bytes. With
     * 16 data bytes, nIndex is 40, the length field is 31 (0x1F), crc receives 39 and the frame is
     * 43 bytes.
     */
    public static byte[] makeIPEKExchange(String str, byte [] data) {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_IPEK_INJECT_REQ;

        System.arraycopy(str.getBytes(), 0, packet, 10, 8);

        packet[18] = '0';
        packet[19] = '0';

        String keylen = String.valueOf(data.length);
        keylen = StringUtils.zeros(4 - String.valueOf(keylen).length()) + keylen;

        char valc[] = keylen.toCharArray();
        int len[] = new int[4];

        for(int i = 0;i < 4; i++) {
            len[i] = valc[i];
        }

        packet[20] = (byte)len[0];
        packet[21] = (byte)len[1];
        packet[22] = (byte)len[2];
        packet[23] = (byte)len[3];

        System.arraycopy(data, 0, packet, 24, data.length);

        int nIndex = 24 + data.length;

        packet[7] = (byte) ((nIndex - 9) / 256);
        packet[8] = (byte) ((nIndex - 9) % 256);
        byte[] chkbyte = ByteSlicer.crc16(packet, nIndex - 1);
        packet[nIndex++] = chkbyte[0];
        packet[nIndex++] = chkbyte[1];
        packet[nIndex++] = 0x03;

        byte[] request = new byte[nIndex];

        System.arraycopy(packet, 0, request, 0, request.length);
        StringUtils.logFrame(request);
        return request;
    }

    /**
     * The command byte is the literal 0xE3, and six bytes of str in the default charset go to
     * indices 10 to 15. The length 0x0007 is the sub-command plus those six bytes, crc receives 15
     * and the frame is 19 bytes. str must encode to at least six bytes.
     */
    public static byte[] sendDonglePin(String str) {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_SEND_PIN;
        System.arraycopy(str.getBytes(), 0, packet, 10, 6);

        packet[7] = 0x00;
        packet[8] = 0x07;
        byte[] chkbyte = ByteSlicer.crc16(packet, 15);

        packet[16] = chkbyte[0];
        packet[17] = chkbyte[1];
        packet[18] = 0x03;
        byte[] data = new byte[19];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }


    /**
     * Sends sub-command 0x61 alone after StringUtils.clear is applied to the buffer. The length is
     * 0x0001, crc receives 9 and the frame is 13 bytes.
     */
    public static byte[] pinRequest() {
        StringUtils.clear(packet);

        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = 0x61;

        packet[7] = 0x00;
        packet[8] = 0x01;
        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;

        byte[] data = new byte[13];
        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * The data after sub-command 0x62 is 0x00 0x01 followed by one answer byte, 'Y' when bConfirm
     * is true and 'N' otherwise. The CRC goes to indices 13 and 14 and ETX to 15, for 16 bytes.
     */
    public static byte[] cardConfirm(boolean bConfirm) {
        StringUtils.clear(packet);

        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = 0x62;
        packet[10] = 0x00;
        packet[11] = 0x01;
        if(bConfirm) packet[12] = 'Y';
        else packet[12] = 'N';

        // 0x0004 covers 0x62, 0x00 0x01 and 'Y' or 'N' at 9 to 12. crc gets 12.
        packet[7] = 0x00;
        packet[8] = 0x04;
        byte[] chkbyte = ByteSlicer.crc16(packet, 12);

        packet[13] = chkbyte[0];
        packet[14] = chkbyte[1];
        packet[15] = 0x03;

        byte[] data = new byte[16];
        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Card-read request on command 0xE3 with a fixed-offset body: '1' or '2' at index 10 from
     * icChk, eight bytes of str at 11 to 18, and "EO" or "CO" at 19 and 20 from pinCon. Then come
     * 'F' at 21, ten bytes of pin at 22 to 31, the 14-digit time at 32 to 45 and ten bytes of
     * max_user_id at 46 to 55. str must encode to at least eight bytes and max_user_id to at least
     * ten.
     */
    public static byte[] makeTransRequest(String str, boolean pinCon, boolean msrReadChk, boolean icChk, boolean icProc, boolean msrRead, boolean ftf,
                                          String pin, String price, String contants, String max_user_id) {
        StringUtils.clear(packet);

        StringUtils.spaces(8 - price.length());

        // throws if the price is not numeric
        Integer.parseInt(price);

        // padLeft is given a ten-character zero string, and the copy below takes exactly ten bytes
        // of its result, so that result must encode to at least ten bytes.
        pin = TextSizer.padLeft(pin, "0000000000");

        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_TRANS_REQ_CARD_READ;
        if(icChk) packet[10] = '1';
        else packet[10] = '2';

        System.arraycopy(str.getBytes(), 0, packet, 11, 8);
        if(pinCon) {
            packet[19] = 'E';
            packet[20] = 'O';
        } else {
            packet[19] = 'C';
            packet[20] = 'O';
        }


        packet[21] = 'F';
        System.arraycopy(pin.getBytes(), 0, packet, 22, 10);
        System.arraycopy(getTime().getBytes(), 0, packet, 32, 14);
        System.arraycopy(max_user_id.getBytes(), 0, packet, 46, 10);

        // A fixed tail follows: 0x00 0x23, 'T', '1', 0x1E and 32 flag characters (three '1' then
        // 29 '0'). 0x0023 equals the 35 bytes after it. nIndex ends at 93, so the length is 84
        // (0x00 0x54), crc receives 92 and the frame is 96 bytes.
        int nIndex = 56;

        packet[nIndex++] = 0x00;
        packet[nIndex++] = 0x23;
        packet[nIndex++] = 'T';
        packet[nIndex++] = '1';
        packet[nIndex++] = 0x1E;


        for(int i = 0; i < 0x20; i++) {
            if(3 <= i) packet[nIndex++] = '0';
            else packet[nIndex++] = '1';
        }

        packet[7] = (byte) ((nIndex - 9) / 256);
        packet[8] = (byte) ((nIndex - 9) % 256);
        byte[] chkbyte = ByteSlicer.crc16(packet, nIndex - 1);
        packet[nIndex++] = chkbyte[0];
        packet[nIndex++] = chkbyte[1];
        packet[nIndex++] = 0x03;

        byte[] request = new byte[nIndex];

        System.arraycopy(packet, 0, request, 0, request.length);
        StringUtils.logFrame(request);
        return request;
    }

    /**
     * Fixed 19-byte request: sub-command FSCMD_TRANS_REQ_QR_READ, then 'T' and '1', then 0x00 0x02
     * matching the two 0x1E bytes that follow it. This is the same count-then-bytes pattern as the
     * 0x0023 in makeTransRequest. The length 0x0007 spans indices 9 to 15, and crc receives 15.
     */
    public static byte[] makeTransRequestQRBarcode() {
        StringUtils.clear(packet);

        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;

        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_TRANS_REQ_QR_READ;
        packet[10] = 'T';
        packet[11] = '1';
        packet[12] = 0x00;
        packet[13] = 0x02;
        packet[14] = 0x1E;
        packet[15] = 0x1E;

        packet[7] = 0x00;
        packet[8] = 0x07;
        byte[] chkbyte = ByteSlicer.crc16(packet, 15);

        packet[16] = chkbyte[0];
        packet[17] = chkbyte[1];
        packet[18] = 0x03;

        byte[] data = new byte[19];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * After '2' (when clear is true) or '1' at index 10 come the 14-digit time at 11 to 24, eight
     * bytes of str at 25 to 32 and ten bytes of contants at 33 to 42. From 43 on, type, train_num,
     * price, track_data, track_data2 and amt follow back to back. The length and crc are taken
     * from where the data ends, as in makeKeyExchange.
     */
    public static byte[] make2ndAcRequest(String str, boolean clear, String amount, String pin, String track, String track2, String contants) {
        byte[] type = StringUtils.parseBytes("0000");
        byte[] train_num = StringUtils.parseBytes(amount);
        // price is built from pin followed by 8 - pin.length() spaces, so a 4-character pin asks
        // for 4 spaces. The fill counts for the two tracks are 0x20 - track.length()/2 and 0x200 -
        // track2.length()/2. A 40-character hex track asks for 12, and a 100-character track2 asks
        // for 462.
        byte[] price = (pin + StringUtils.spaces(8 - pin.length())).getBytes();
        byte[] track_data = StringUtils.hexToBytes(track + StringUtils.hexZeros(0x20 - (track.length() / 2)));
        byte[] track_data2 = StringUtils.hexToBytes(track2 + StringUtils.hexZeros(0x200 - (track2.length() / 2)));
        byte[] amt = "0000".getBytes();

        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_2NDAC_REQ;
        if(clear) packet[10] = '2';
        else packet[10] = '1';

        System.arraycopy(getTime().getBytes(), 0, packet, 11, 14);
        System.arraycopy(str.getBytes(), 0, packet, 25, 8);
        System.arraycopy(contants.getBytes(), 0, packet, 33, 10);

        int nIndex = 33 + 10;

        System.arraycopy(type, 0, packet, nIndex, type.length);
        nIndex += type.length;
        // Each variable field is copied only when non-empty, and nIndex advances by its actual
        // length. The offsets of later fields therefore shift with the sizes of earlier ones.
        if(train_num.length > 0) {
            System.arraycopy(train_num, 0, packet, nIndex, train_num.length);
            nIndex += train_num.length;
        }

        if(price.length > 0) {
            System.arraycopy(price, 0, packet, nIndex, price.length);
            nIndex += price.length;
        }

        if(track_data.length > 0) {
            System.arraycopy(track_data, 0, packet, nIndex, track_data.length);
            nIndex += track_data.length;
        }

        if(track_data2.length > 0) {
            System.arraycopy(track_data2, 0, packet, nIndex, track_data2.length);
            nIndex += track_data2.length;
        }

        if(amt.length > 0) {
            System.arraycopy(amt, 0, packet, nIndex, amt.length);
            nIndex += amt.length;
        }

        packet[7] = (byte) ((nIndex - 9) / 256);
        packet[8] = (byte) ((nIndex - 9) % 256);
        byte[] chkbyte = ByteSlicer.crc16(packet, nIndex - 1);
        packet[nIndex++] = chkbyte[0];
        packet[nIndex++] = chkbyte[1];
        packet[nIndex++] = 0x03;

        byte[] request = new byte[nIndex];

        System.arraycopy(packet, 0, request, 0, request.length);
        StringUtils.logFrame(request);
        return request;
    }

    /**
     * 13-byte reader check with the literal 0xE3 command. dongleStatus is the same byte for byte
     * except for FDK_DONGLE_CMD at index 6. The length 0x0001 is set up front because only the
     * sub-command follows, and crc receives 9.
     */
    public static byte[] checkDongle() {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = FSCMD_READER_CHECK;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    public static byte[] dongleStatus() {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = FSCMD_READER_CHECK;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Same bytes as checkDongle except index 1, which is fixed at 0x01 instead of coming from
     * getCount, so this call leaves the sequence counter unchanged.
     */
    public static byte[] makePINStatus() {
        packet[0] = 0x02;
        packet[1] = 0x01;
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = FSCMD_READER_CHECK;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }


    /**
     * Same 13-byte shape as dongleStatus, with FSCMD_READER_INFO as the sub-command.
     */
    public static byte[] makeDongleInfo() {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = FSCMD_READER_INFO;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Sub-command FSCMD_READER_VERIFY is followed by the 14 digits from getTime at indices 10 to
     * 23. The CRC goes to 24 and 25 and ETX to 26, for 27 bytes.
     */
    public static byte[] makeDongleVerify() {
        String str = getTime();
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0x00;
        packet[8] = 0x01;

        packet[9] = FSCMD_READER_VERIFY;
        System.arraycopy(str.getBytes(), 0, packet, 10, 14);

        // The 0x0001 written above is replaced here. 0x000F is the sub-command plus 14 time
        // digits, and crc gets 23, the index of the last digit.
        packet[7] = 0x00;
        packet[8] = 0x0f;
        byte[] chkbyte = ByteSlicer.crc16(packet, 23);

        packet[24] = chkbyte[0];
        packet[25] = chkbyte[1];
        packet[26] = 0x03;
        byte[] data = new byte[27];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Builds a dongle-layout frame on command 0xE3. The 32 flag characters at indices 10 to 41 are
     * '1' at positions 0, 1 and 5 to 9, bFlag's '1' or '0' at position 2, and '0' elsewhere. 'T'
     * and '1' follow at 42 and 43. nIndex ends at 44, so the length is 35 (0x00 0x23), crc
     * receives 43 and the frame is 47 bytes.
     */
    public static byte[] makePadReaderFlag(boolean bFlag) {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = (byte) 0xE3;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = FSCMD_READER_FLAG;

        // 32 interface flags; only the first ten can be set
        int nIndex = 10;
        for(int i = 0; i < 0x20; i++) {
            if (10 <= i) packet[nIndex++] = '0';
            else if (0 == i || 1 == i || 5 == i || 6 == i || 7 == i || 8 == i || 9 == i) {
                packet[nIndex++] = '1';
            } else if (2 == i) {
                packet[nIndex++] = (byte) (bFlag ? '1' : '0');
            } else {
                packet[nIndex++] = '0';
            }
        }

        packet[nIndex++] = 'T';
        packet[nIndex++] = '1';

        packet[7] = (byte) ((nIndex - 9) / 256);
        packet[8] = (byte) ((nIndex - 9) % 256);
        byte[] chkbyte = ByteSlicer.crc16(packet, nIndex - 1);
        packet[nIndex++] = chkbyte[0];
        packet[nIndex++] = chkbyte[1];
        packet[nIndex++] = 0x03;

        byte[] request = new byte[nIndex];

        System.arraycopy(packet, 0, request, 0, request.length);
        StringUtils.logFrame(request);
        return request;
    }

    /**
     * Uses FDK_CMD_RFPAY at index 6. Its sub-command shares 0x12 with the QR read and the key
     * exchange, and only that command byte separates them. The length is 0x0001, crc receives 9
     * and the frame is 13 bytes.
     */
    public static byte[] makeReadTagUID() {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_CMD_RFPAY;

        packet[7] = 0x00;
        packet[8] = 0x01;
        packet[9] = FSCMD_TRANS_REQ_TAG_UID;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }

    /**
     * Same 13-byte shape as makeDongleInfo, with FSCMD_TRANS_RETRY as the sub-command.
     */
    public static byte[] makeReTryRequest() {
        packet[0] = 0x02;
        packet[1] = (byte)getCount();
        packet[2] = 0x0B;
        packet[3] = 0x01;
        packet[4] = 0x0E;
        packet[5] = 0x01;
        packet[6] = FDK_DONGLE_CMD;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = FSCMD_TRANS_RETRY;

        byte[] chkbyte = ByteSlicer.crc16(packet, 9);

        packet[10] = chkbyte[0];
        packet[11] = chkbyte[1];
        packet[12] = 0x03;
        byte[] data = new byte[13];

        System.arraycopy(packet, 0, data, 0, data.length);
        StringUtils.logFrame(data);
        return data;
    }
}
