/*
 * Builds the command frames sent to an attached card and PIN device. They cover status, info and
 * verify queries, PIN entry, transaction and second-stage requests, key and IPEK loading,
 * acknowledgements and a receipt print frame. Most builders fill the static packet buffer with
 * STX, a sequence byte from getCount, the bytes 11, 1, 14, 1, a command byte, a two-byte
 * big-endian body length, the body, two check bytes from ByteSlicer.crc and ETX. They then copy
 * that prefix into a new array and log it. The buffer and counters are shared statics with no
 * locking, so frames must be built one at a time.
 */
package com.briberel.win4pos.device;
import format.TextSizer;



import java.text.SimpleDateFormat;
import java.util.Date;

import app.matrix.ByteSlicer;

import app.payment.core.StringUtils;

public class FiservPacket {
    /**
     * The CH_ values name framing and control bytes, but the builders below write the raw numbers
     * instead: 2 (CH_STX) at index 0, 3 (CH_ETX) as the closing byte, and 6 (CH_ACK) as the
     * command byte of makeAck.
     */
    public static final byte CH_ACK = 6;
    public static final byte CH_CRC = 0;
    public static final byte CH_EOT = 4;
    public static final byte CH_ESC = 27;
    public static final byte CH_ETX = 3;
    public static final byte CH_FS = 28;
    public static final byte CH_NAK = 21;
    public static final byte CH_RECEIVER_INDEX_1 = 1;
    public static final byte CH_RECEIVER_INDEX_2 = 1;
    public static final byte CH_SENDER_INDEX_1 = 1;
    public static final byte CH_SENDER_INDEX_2 = 1;
    public static final byte CH_SEQ_NUM = 0;
    public static final byte CH_STX = 2;
    public static final char CR = '\r';
    public static final int FDK_CARD_CHECK = 753712;
    public static final int FDK_CARD_RETRY = 753713;
    /**
     * FDK_CMD_ bytes match the command byte that builders place at index 6. Most requests use -31
     * (also FDK_DONGLE_CMD). sendDonglePin and makePINStatus use -29, makeTransRequest uses -27
     * when a PIN is sent, makeDongleInit uses 49 and makeAck uses 6.
     */
    public static final byte FDK_CMD_ACK = 6;
    public static final byte FDK_CMD_EOT = 4;
    public static final byte FDK_CMD_ESC = 27;
    public static final byte FDK_CMD_NAK = 21;
    public static final byte FDK_CMD_RESET = 49;
    public static final byte FDK_CMD_SECURE = -31;
    public static final byte FDK_CMD_SECURE3 = -29;
    public static final byte FDK_CMD_SECURE5 = -27;
    public static final int FDK_CONDITION_ERROR_CMD = 753673;
    public static final int FDK_DEVICE_ERROR = 32768;
    public static final byte FDK_DONGLE_CMD = -31;
    public static final int FDK_DONGLE_NUM_ERROR = 753682;
    public static final int FDK_DONGLE_STATE_OK = 720896;
    public static final int FDK_DONGLE_TAMPER_ERROR = 753665;
    public static final int FDK_FALLBACK = 753671;
    public static final int FDK_IC_DECLINED = 753670;
    public static final int FDK_IC_ERROR = 753667;
    public static final int FDK_IC_IDENTIFY_ERROR = 753685;
    public static final int FDK_IC_INSERT = 753672;
    public static final int FDK_IC_RESQ_IMPOSSIBLE = 753686;
    public static final byte FDK_INIT_CMD = -96;
    public static final byte FDK_KEY_CMD = -2;
    public static final int FDK_KEY_DOWNLOAD_ERROR = 753687;
    public static final int FDK_MSR_ERROR = 753666;
    public static final int FDK_MSR_RESQ_IMPOSSIBLE = 753680;
    public static final int FDK_PIN_CANCEL = 753698;
    public static final int FDK_PIN_DELETE = 753700;
    public static final int FDK_PIN_ENTER = 753699;
    public static final int FDK_PIN_INPUT = 753697;
    public static final int FDK_PIN_WAIT = 753696;
    public static final byte FDK_RC_ACCESS_FAILURE = -3;
    public static final byte FDK_RC_ACCESS_NOT_PERFORMED = -2;
    public static final byte FDK_RC_AUTH_FAILURE = -4;
    public static final byte FDK_RC_AUTH_NOT_PERFORMED = -5;
    public static final byte FDK_RC_BALANCE_ERROR = -40;
    public static final byte FDK_RC_CANCEL = -38;
    public static final byte FDK_RC_CARD_ERROR = -33;
    public static final byte FDK_RC_CASH_ACCOUNT_ERROR = -36;
    public static final byte FDK_RC_CASH_INVALID_PIN = -34;
    public static final byte FDK_RC_DATA = 1;
    public static final byte FDK_RC_DDA_AUTH_NOT_PERFORMED = -6;
    public static final byte FDK_RC_FAILURE = -1;
    public static final byte FDK_RC_INVALID_COMMAND = -7;
    public static final byte FDK_RC_INVALID_DATA = -8;
    public static final byte FDK_RC_INVALID_KEYINDEX = -10;
    public static final byte FDK_RC_INVALID_PARAM = -9;
    public static final byte FDK_RC_INVALID_SCHEME = -11;
    public static final byte FDK_RC_INVALID_VERSION = -26;
    public static final byte FDK_RC_INVALID_VISA_CA_KEY = -12;
    public static final byte FDK_RC_LOGON_NOT_PERFORMED = -28;
    public static final byte FDK_RC_LOSS_CARD = -39;
    public static final byte FDK_RC_MORE_CARDS = -13;
    public static final byte FDK_RC_NO_CARD = -14;
    public static final byte FDK_RC_NO_CHIP = -22;
    public static final byte FDK_RC_NO_ECASH = -25;
    public static final byte FDK_RC_NO_EMV_TAGS = -15;
    public static final byte FDK_RC_NO_PARAMETER = -16;
    public static final byte FDK_RC_NO_PIN = -20;
    public static final byte FDK_RC_NO_SIGN = -21;
    public static final byte FDK_RC_NO_TMONEY = -24;
    public static final byte FDK_RC_OFFLINE_PIN = 7;
    public static final byte FDK_RC_ONLINE_PIN = 6;
    public static final byte FDK_RC_OTHER_AP_CARDS = -18;
    public static final byte FDK_RC_OTHER_CARDS = -23;
    public static final byte FDK_RC_OTHER_ERROR = -32;
    public static final byte FDK_RC_PAYONSAM_DIFF = -37;
    public static final byte FDK_RC_PIN_BLOCK = -35;
    public static final byte FDK_RC_POLLA_A = 2;
    public static final byte FDK_RC_POLL_N = -17;
    public static final byte FDK_RC_POOL_P = 3;
    public static final byte FDK_RC_RECV_TIMEOUT = -27;
    public static final byte FDK_RC_SCHEME_SUPPORTED = 4;
    public static final byte FDK_RC_SIGNATURE = 5;
    public static final byte FDK_RC_SUCCESS = 0;
    public static final byte FDK_RC_USER_CANCEL = -37;
    public static final byte FDK_RC_US_CARDS = -19;
    public static final byte FDK_RC_VOLUNTARY_EVENT = -50;
    public static final int FDK_READING_EVENT_IC = 753669;
    public static final int FDK_READING_EVENT_IC_BT = 720901;
    public static final int FDK_READING_EVENT_MSR = 753668;
    public static final int FDK_READING_EVENT_MSR_BT = 720900;
    public static final int FDK_RF_BEFORE = 753684;
    public static final int FDK_RF_ERROR = 753681;
    public static final int FDK_RF_READ_EVENT = 753683;
    public static final int FDK_RF_READ_EVENT_BT = 720915;
    public static final byte FDK_TEST = -1;
    public static final byte FDK_TEST_RANDOM_REQ = 2;
    public static final byte FDK_TEST_RANDOM_RESP = 2;
    public static final byte FDK_TEST_SERIAL_REQ = 1;
    public static final byte FDK_TEST_SERIAL_RESP = 1;
    public static final byte FDK_TEST_TRANS_REQ = 3;
    public static final byte FDK_TEST_TRANS_RESP = 3;
    /**
     * FSCMD_ bytes match the subcommand written at index 9, the first body byte, such as 65 for
     * status checks, 81 for verify and 34 for retry. Several names share one value, for example 49
     * for FSCMD_2NDAC_REQ, FSCMD_2NDAC_RESP and FSCMD_IC_EVENT, so a byte alone does not tell
     * which name applies.
     */
    public static final byte FSCMD_2NDAC_REQ = 49;
    public static final byte FSCMD_2NDAC_RESP = 49;
    public static final byte FSCMD_IC_EVENT = 49;
    public static final byte FSCMD_IPEK_INJECT_REQ = 19;
    public static final byte FSCMD_IPEK_INJECT_RESP = 19;
    public static final byte FSCMD_KEY_EXCHAGE_REQ = 18;
    public static final byte FSCMD_KEY_EXCHAGE_RESP = 18;
    public static final byte FSCMD_PIN_CHECK = -29;
    public static final byte FSCMD_READER_CHECK = 65;
    public static final byte FSCMD_READER_EVENT = -1;
    public static final byte FSCMD_READER_INFO = 17;
    public static final byte FSCMD_READER_VERIFY = 81;
    public static final byte FSCMD_SEND_PIN = 66;
    public static final byte FSCMD_TRANS_REQ = 33;
    public static final byte FSCMD_TRANS_REQ_APP = 18;
    public static final byte FSCMD_TRANS_REQ_AUTO = 19;
    public static final byte FSCMD_TRANS_REQ_UNION = 17;
    public static final byte FSCMD_TRANS_RESP = 33;
    public static final byte FSCMD_TRANS_RETRY = 34;
    static String TAG = "FiservPacket";
    /**
     * Sequence state behind getCount, shared by every builder that calls it; it starts at 0, so
     * the first frame carries 1.
     */
    private static int count = 0;
    /**
     * Separate counter for getNoCount; unlike count it never wraps back to 1.
     */
    private static int countNum = 0;
    /**
     * Shared 1024-byte work buffer that builders overwrite in place and then copy from, so a
     * returned frame is unaffected by later builds. Only some builders clear it first; the others
     * write every byte of the prefix they return. A frame that would run past index 1023 makes the
     * build throw an index exception.
     */
    public static byte[] packet = new byte[1024];

    /**
     * Pre-increments, so the first call returns 1; being a plain int, it turns negative after
     * Integer.MAX_VALUE under Java overflow.
     */
    public static int getNoCount() {
        countNum++;
        return countNum;
    }

    /**
     * Builds a 16-byte frame with subcommand 98 and the body bytes 0 and 1, then 89 in quick mode
     * or 78 otherwise. The body spans indices 9 to 12, the check bytes go to 13 and 14, and ETX
     * goes to 15.
     */
    public static byte[] cardConfirm(boolean isQuickMode) {
        StringUtils.clear(packet);
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 98;
        packet[10] = 0;
        packet[11] = 1;
        if (isQuickMode) {
            packet[12] = 89;
        } else {
            packet[12] = 78;
        }
        // The body length is 4 (indices 9 through 12); ln1 is written to the high length byte at 7
        // and ln2 to the low byte at 8.
        byte ln1 = 0;
        byte ln2 = 4;
        packet[7] = ln1;
        packet[8] = ln2;
        // ByteSlicer.crc is passed the index of the last body byte, here 12, and its two result
        // bytes follow directly after it.
        byte[] lrc = ByteSlicer.crc(packet, 12);
        packet[13] = lrc[0];
        packet[14] = lrc[1];
        packet[15] = 3;
        packet[7] = ln1;
        packet[8] = ln2;
        byte[] result = new byte[16];
        System.arraycopy(packet, 0, result, 0, result.length);
        StringUtils.logPacket(result);
        return result;
    }

    /**
     * Fixed acknowledgement with command 6 and zeroed sequence, length and check bytes. It is a
     * new literal array, so it neither touches the shared buffer nor advances getCount.
     */
    public static byte[] makeAck() {
        byte[] result = {2, 0, 11, 1, 14, 1, 6, 0, 0, 0, 0, 3};
        StringUtils.logPacket(result);
        return result;
    }

    // Sequence number cycles through 1..255
    public static int getCount() {
        // Post-increment compares the old value: at 254 the count becomes 255 and is returned, and
        // on the next call 255 matches, so the count is reset to 1. Callers cast the result to
        // byte, so 128 to 255 arrive as negative bytes, e.g. 200 becomes -56.
        if (count++ == 255) {
            count = 1;
        }
        return count;
    }

    /**
     * Builds a 12-byte frame with command 49 and an empty body, so the length is 0. ByteSlicer.crc
     * is passed index 8, the last header byte, and its bytes land at 9 and 10.
     */
    public static byte[] makeDongleInit() {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = 49;
        packet[7] = 0;
        packet[8] = 0;
        byte[] lrc = ByteSlicer.crc(packet, 8);
        packet[9] = lrc[0];
        packet[10] = lrc[1];
        packet[11] = 3;
        byte[] result = new byte[12];
        System.arraycopy(packet, 0, result, 0, result.length);
        StringUtils.logPacket(result);
        return result;
    }

    private static String getTime() {
        long time = System.currentTimeMillis();
        // HH is the 24-hour hour (00..23). It uses the default time zone. The
        // result is always 14 characters, which callers copy as exactly 14 bytes.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    /**
     * Sends subcommand 81 followed by the 14-character timestamp from getTime at indices 10 to 23,
     * giving body length 15 and a 27-byte frame. The length is first written as 1 and corrected to
     * 15 before the check bytes are computed.
     */
    public static byte[] makeDongleVerify() {
        byte[] base64Str = getTime().getBytes();
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 81;
        // Exactly 14 bytes are copied, which is the whole timestamp when the default charset
        // encodes digits as one byte each.
        System.arraycopy(base64Str, 0, packet, 10, 14);
        packet[7] = 0;
        packet[8] = 15;
        byte[] result = ByteSlicer.crc(packet, 23);
        packet[24] = result[0];
        packet[25] = result[1];
        packet[26] = 3;
        byte[] r = new byte[27];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Builds a 13-byte query whose one-byte body is 65. checkDongle builds the same layout, and
     * each call takes a new sequence number.
     */
    public static byte[] dongleStatus() {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 65;
        byte[] result = ByteSlicer.crc(packet, 9);
        packet[10] = result[0];
        packet[11] = result[1];
        packet[12] = 3;
        byte[] r = new byte[13];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Same 13-byte layout as dongleStatus, with subcommand 17 as the only body byte.
     */
    public static byte[] makeDongleInfo() {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 17;
        byte[] lrc = ByteSlicer.crc(packet, 9);
        packet[10] = lrc[0];
        packet[11] = lrc[1];
        packet[12] = 3;
        byte[] result = new byte[13];
        System.arraycopy(packet, 0, result, 0, result.length);
        StringUtils.logPacket(result);
        return result;
    }

    /**
     * Same frame as dongleStatus, subcommand 65 with a one-byte body, differing only in the
     * sequence number it draws from getCount.
     */
    public static byte[] checkDongle() {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 65;
        byte[] result = ByteSlicer.crc(packet, 9);
        packet[10] = result[0];
        packet[11] = result[1];
        packet[12] = 3;
        byte[] r = new byte[13];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Builds a 13-byte request with subcommand 97 into a cleared buffer. The length starts at 0
     * and is set to 1, counting the subcommand alone.
     */
    public static byte[] pinRequest() {
        StringUtils.clear(packet);
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 97;
        packet[7] = 0;
        packet[8] = 1;
        byte[] result = ByteSlicer.crc(packet, 9);
        packet[10] = result[0];
        packet[11] = result[1];
        packet[12] = 3;
        byte[] r = new byte[13];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Sends command -29 with subcommand 66 and six bytes of the PIN at indices 10 to 15, giving
     * length 7 and a 19-byte frame.
     */
    public static byte[] sendDonglePin(String pin) {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -29;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 66;
        // If the PIN's default-charset encoding is shorter than six bytes, System.arraycopy throws
        // IndexOutOfBoundsException; any bytes past the sixth are dropped.
        System.arraycopy(pin.getBytes(), 0, packet, 10, 6);
        packet[7] = 0;
        packet[8] = 7;
        byte[] lrc = ByteSlicer.crc(packet, 15);
        packet[16] = lrc[0];
        packet[17] = lrc[1];
        packet[18] = 3;
        byte[] r = new byte[19];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Builds the second-stage request. It writes subcommand 49, then 50 when bIsRetry or 49
     * otherwise, the timestamp at 11 to 24, eight flag bytes at 25 and ten rrn bytes at 33, then
     * appends variable fields. A flag under 8 bytes or an rrn under 10 bytes makes the fixed-width
     * copy throw.
     */
    public static byte[] make2ndAcRequest(String flag, boolean bIsRetry, String amount, String stan, String data2, String data3, String rrn) {
        byte[] utf8de4 = StringUtils.toBytes("0000");
        byte[] dongleselect = StringUtils.toBytes(amount);
        // stan gets StringUtils.padding with a count of 8 minus its length, e.g. 3 for a
        // five-character stan.
        byte[] utf8data2 = new StringBuilder(String.valueOf(stan)).append(StringUtils.padding(8 - stan.length())).toString().getBytes();
        // data2 is hex text, two characters per byte, so the count passed to hexPadding is 32
        // minus its byte count, e.g. 22 for a 20-character data2. data3 follows the same rule
        // against 512.
        byte[] ipek = StringUtils.hexToBytes(new StringBuilder(String.valueOf(data2)).append(StringUtils.hexPadding(32 - (data2.length() / 2))).toString());
        byte[] data = StringUtils.hexToBytes(new StringBuilder(String.valueOf(data3)).append(StringUtils.hexPadding(512 - (data3.length() / 2))).toString());
        byte[] payload = "0000".getBytes();
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 49;
        if (bIsRetry) {
            packet[10] = 50;
        } else {
            packet[10] = 49;
        }
        System.arraycopy(getTime().getBytes(), 0, packet, 11, 14);
        System.arraycopy(flag.getBytes(), 0, packet, 25, 8);
        System.arraycopy(rrn.getBytes(), 0, packet, 33, 10);
        System.arraycopy(utf8de4, 0, packet, 43, utf8de4.length);
        // From here on, packetIdx points at the next free byte, so each appended field starts
        // right after the previous one, whatever its length.
        int packetIdx = 43 + utf8de4.length;
        if (dongleselect.length > 0) {
            System.arraycopy(dongleselect, 0, packet, packetIdx, dongleselect.length);
            packetIdx += dongleselect.length;
        }
        if (utf8data2.length > 0) {
            System.arraycopy(utf8data2, 0, packet, packetIdx, utf8data2.length);
            packetIdx += utf8data2.length;
        }
        if (ipek.length > 0) {
            System.arraycopy(ipek, 0, packet, packetIdx, ipek.length);
            packetIdx += ipek.length;
        }
        if (data.length > 0) {
            System.arraycopy(data, 0, packet, packetIdx, data.length);
            packetIdx += data.length;
        }
        if (payload.length > 0) {
            System.arraycopy(payload, 0, packet, packetIdx, payload.length);
            packetIdx += payload.length;
        }
        byte[] system;
        // The body runs from index 9 to packetIdx - 1, so its length is packetIdx - 9, split into
        // a high byte at 7 and a low byte at 8; a length of 300 gives 1 and 44.
        packet[7] = (byte) ((packetIdx - 9) / 256);
        packet[8] = (byte) ((packetIdx - 9) % 256);
        system = ByteSlicer.crc(packet, packetIdx - 1);
        // The alternation between packetIdx and packetIdx2 writes the two check bytes and ETX into
        // the three slots after the body. It leaves packetIdx2 as the total frame length, the body
        // end plus three.
        int packetIdx2 = packetIdx + 1;
        packet[packetIdx] = system[0];
        packetIdx = packetIdx2 + 1;
        packet[packetIdx2] = system[1];
        packetIdx2 = packetIdx + 1;
        packet[packetIdx] = 3;
        byte[] returnDongle = new byte[packetIdx2];
        System.arraycopy(packet, 0, returnDongle, 0, returnDongle.length);
        StringUtils.logPacket(returnDongle);
        return returnDongle;
    }

    /**
     * Unlike the others, this is an instance method. It sends command -1 with subcommand 1 and the
     * first ten bytes of serial at 10 to 19, giving length 11 and a 23-byte frame; a serial
     * shorter than ten bytes makes the copy throw.
     */
    public byte[] makeDongleSerial(byte[] serial) {
        getTime().getBytes();
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -1;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 1;
        System.arraycopy(serial, 0, packet, 10, 10);
        packet[7] = (byte) 0;
        packet[8] = (byte) 11;
        byte[] lrc = ByteSlicer.crc(packet, 19);
        packet[20] = lrc[0];
        packet[21] = lrc[1];
        packet[22] = 3;
        byte[] r = new byte[23];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Builds a print frame with its own layout: STX, a fixed -24 in place of a sequence number,
     * and a two-byte length at 2 and 3. Next come the lead-in 27, 64, 27, 33, 8, the text bytes,
     * and the trailer 27, 33, 0 and ETX. A one-byte ByteSlicer.lrc closes the frame instead of two
     * crc bytes.
     */
    public static byte[] makePrintReceipt(String text) {
        byte[] result;
        StringUtils.clear(packet);
        packet[0] = 2;
        packet[1] = (byte) -24;
        packet[2] = 0;
        packet[3] = 0;
        packet[4] = 27;
        packet[5] = 64;
        packet[6] = 27;
        packet[7] = 33;
        packet[8] = 8;
        int idx = 9;
        if (!StringUtils.isEmpty(text)) {
            // text.getBytes() is re-encoded with the default charset on each pass and yields the
            // same bytes each time, so the loop copies the full encoding starting at index 9.
            for (int i = 0; i < text.getBytes().length; i++) {
                packet[idx] = text.getBytes()[i];
                idx++;
            }
        }
        packet[idx] = 27;
        idx++;
        packet[idx] = 33;
        idx++;
        packet[idx] = 0;
        idx++;
        packet[idx] = 3;
        idx++;
        // After ETX is written, idx - 1 is the ETX index and becomes the length. Empty text gives
        // 12 and a 14-byte frame; two single-byte characters give 14 and a 16-byte frame.
        packet[2] = (byte) ((idx - 1) / 256);
        packet[3] = (byte) ((idx - 1) % 256);
        // The lrc is passed the ETX index and stored right after ETX, as the final byte.
        packet[idx] = ByteSlicer.lrc(packet, idx - 1);
        idx++;
        result = new byte[idx];
        System.arraycopy(packet, 0, result, 0, result.length);
        StringUtils.logPacket(result);
        return result;
    }

    /**
     * Builds the transaction request into a cleared buffer. With usePin the command is -27 and the
     * subcommand 17, otherwise -31 and 33; index 10 is 49 for a sale and 50 otherwise. Flag bytes
     * sit at 11 to 18, then two scheme bytes that differ only at 19 by isCUP, 70 at 21, the amount
     * at 22, the timestamp at 32 and ten data3 bytes at 46.
     */
    public static byte[] makeTransRequest(String flag, boolean isCUP, boolean usePin, boolean bSale, boolean secure, boolean isUnionPay, boolean needSign, String amount, String stan, String data2, String data3) {
        byte[] result;
        StringUtils.clear(packet);
        // stan must parse as an int, or Integer.parseInt throws NumberFormatException. The number
        // sent is stan plus 50, after padding counted from stan's own length, e.g. "123" gives
        // padding(5) followed by "173".
        String stanStr = new StringBuilder(String.valueOf(StringUtils.padding(8 - stan.length()))).append(Integer.parseInt(stan) + 50).toString();
        // TextSizer.format applies the ten-character pattern to amount, and exactly ten bytes of
        // the result are copied at index 22.
        String amountStr = TextSizer.format(amount, "0000000000");
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        if (usePin) {
            packet[6] = -27;
        } else {
            packet[6] = -31;
        }
        packet[7] = 0;
        packet[8] = 0;
        if (usePin) {
            packet[9] = 17;
        } else {
            packet[9] = 33;
        }
        if (bSale) {
            packet[10] = 49;
        } else {
            packet[10] = 50;
        }
        System.arraycopy(flag.getBytes(), 0, packet, 11, 8);
        if (isCUP) {
            packet[19] = 69;
            packet[20] = 79;
        } else {
            packet[19] = 67;
            packet[20] = 79;
        }
        packet[21] = 70;
        System.arraycopy(amountStr.getBytes(), 0, packet, 22, 10);
        System.arraycopy(getTime().getBytes(), 0, packet, 32, 14);
        System.arraycopy(data3.getBytes(), 0, packet, 46, 10);
        int temp;
        // With a PIN, the StringUtils.encodeField forms of data2 and then stanStr follow from
        // index 56, and temp tracks their end. Without a PIN, the single byte 77 at index 56 ends
        // the body.
        if (usePin) {
            byte[] pinencdata = StringUtils.encodeField(data2);
            System.arraycopy(pinencdata, 0, packet, 56, pinencdata.length);
            temp = 56 + pinencdata.length;
            byte[] stannoencdata = StringUtils.encodeField(stanStr);
            System.arraycopy(stannoencdata, 0, packet, temp, stannoencdata.length);
            temp += stannoencdata.length;
        } else {
            packet[56] = 77;
            temp = 57;
        }
        // The length is temp - 9; the no-PIN body spans 9 to 56, so the length is 48 and the frame
        // is 60 bytes. ln2 carries the high byte to index 7 and ln1 the low byte to index 8.
        byte ln2 = (byte) ((temp - 9) / 256);
        packet[7] = ln2;
        byte ln1 = (byte) ((temp - 9) % 256);
        packet[8] = ln1;
        byte[] crc = ByteSlicer.crc(packet, temp - 1);
        int temp2 = temp + 1;
        packet[temp] = crc[0];
        temp = temp2 + 1;
        packet[temp2] = crc[1];
        temp2 = temp + 1;
        packet[temp] = 3;
        result = new byte[temp2];
        System.arraycopy(packet, 0, result, 0, result.length);
        StringUtils.logPacket(result);
        return result;
    }

    /**
     * Sends subcommand 18, then the key length as four characters (each cast to a byte) at 10 to
     * 13, then the key bytes from index 14. For a 256-byte key the body spans 9 to 269, so the
     * length is 261 (bytes 1 and 5) and the frame is 273 bytes. A key over 1007 bytes runs past
     * the buffer and throws.
     */
    public static byte[] makeKeyExchange(byte[] rsaKey) {
        byte[] rsaLength;
        getTime().getBytes();
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 18;
        String packetSize = String.valueOf(rsaKey.length);
        packetSize = new StringBuilder(String.valueOf(StringUtils.digitPadding(4 - packetSize.length()))).append(packetSize).toString();
        char[] rsaSize = packetSize.toCharArray();
        int[] sizeData = new int[4];
        for (int i = 0; i < 4; i++) {
            sizeData[i] = rsaSize[i];
        }
        packet[10] = (byte) sizeData[0];
        packet[11] = (byte) sizeData[1];
        packet[12] = (byte) sizeData[2];
        packet[13] = (byte) sizeData[3];
        System.arraycopy(rsaKey, 0, packet, 14, rsaKey.length);
        int packetIdx = 14 + rsaKey.length;
        byte[] system;
        packet[7] = (byte) ((packetIdx - 9) / 256);
        packet[8] = (byte) ((packetIdx - 9) % 256);
        system = ByteSlicer.crc(packet, packetIdx - 1);
        int packetIdx2 = packetIdx + 1;
        packet[packetIdx] = system[0];
        packetIdx = packetIdx2 + 1;
        packet[packetIdx2] = system[1];
        packetIdx2 = packetIdx + 1;
        packet[packetIdx] = 3;
        packetIdx = packetIdx2;
        rsaLength = new byte[packetIdx];
        System.arraycopy(packet, 0, rsaLength, 0, rsaLength.length);
        StringUtils.logPacket(rsaLength);
        return rsaLength;
    }

    /**
     * Sends subcommand 19, eight tid bytes at 10 to 17, the bytes 48 and 48 at 18 and 19, the IPEK
     * length as four characters at 20 to 23, and the IPEK from 24, so the length is 15 plus the
     * IPEK size. A 16-byte IPEK gives length 31 and a 43-byte frame. A tid under eight bytes makes
     * the copy throw.
     */
    public static byte[] makeIPEKExchange(String tid, byte[] ipekData) {
        byte[] ipekLength;
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 19;
        System.arraycopy(tid.getBytes(), 0, packet, 10, 8);
        packet[18] = 48;
        packet[19] = 48;
        String packetSize = String.valueOf(ipekData.length);
        packetSize = new StringBuilder(String.valueOf(StringUtils.digitPadding(4 - packetSize.length()))).append(packetSize).toString();
        char[] rsaSize = packetSize.toCharArray();
        int[] sizeData = new int[4];
        for (int i = 0; i < 4; i++) {
            sizeData[i] = rsaSize[i];
        }
        packet[20] = (byte) sizeData[0];
        packet[21] = (byte) sizeData[1];
        packet[22] = (byte) sizeData[2];
        packet[23] = (byte) sizeData[3];
        System.arraycopy(ipekData, 0, packet, 24, ipekData.length);
        int packetIdx = 24 + ipekData.length;
        byte[] system;
        packet[7] = (byte) ((packetIdx - 9) / 256);
        packet[8] = (byte) ((packetIdx - 9) % 256);
        system = ByteSlicer.crc(packet, packetIdx - 1);
        int packetIdx2 = packetIdx + 1;
        packet[packetIdx] = system[0];
        packetIdx = packetIdx2 + 1;
        packet[packetIdx2] = system[1];
        packetIdx2 = packetIdx + 1;
        packet[packetIdx] = 3;
        packetIdx = packetIdx2;
        ipekLength = new byte[packetIdx];
        System.arraycopy(packet, 0, ipekLength, 0, ipekLength.length);
        StringUtils.logPacket(ipekLength);
        return ipekLength;
    }

    /**
     * Same 13-byte layout as dongleStatus but with command -29 and the sequence byte fixed at 1,
     * so it does not advance getCount and may repeat a sequence number already sent.
     */
    public static byte[] makePINStatus() {
        packet[0] = 2;
        packet[1] = 1;
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -29;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 65;
        byte[] result = ByteSlicer.crc(packet, 9);
        packet[10] = result[0];
        packet[11] = result[1];
        packet[12] = 3;
        byte[] r = new byte[13];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }

    /**
     * Builds a 13-byte retry request with subcommand 34 as its one-byte body, taking the next
     * sequence number from getCount.
     */
    public static byte[] makeReTryRequest() {
        packet[0] = 2;
        packet[1] = (byte) getCount();
        packet[2] = 11;
        packet[3] = 1;
        packet[4] = 14;
        packet[5] = 1;
        packet[6] = -31;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = 34;
        byte[] result = ByteSlicer.crc(packet, 9);
        packet[10] = result[0];
        packet[11] = result[1];
        packet[12] = 3;
        byte[] r = new byte[13];
        System.arraycopy(packet, 0, r, 0, r.length);
        StringUtils.logPacket(r);
        return r;
    }
}
