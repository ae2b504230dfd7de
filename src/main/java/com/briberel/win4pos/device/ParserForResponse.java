/*
 * Reads framed response bytes through a one-byte-at-a-time state machine: a start flag, a type
 * byte, STX, a two-byte big-endian length, the payload, then single LRC, ETX and end-flag bytes.
 * When the end-flag step is reached, parseResponse builds a BleDataResult from the payload and
 * type. SSTEP and the payload fields persist between calls, so a frame split across several arrays
 * is continued on the next call; resetParser returns to the start-flag search and wipes the
 * payload.
 */
package com.briberel.win4pos.device;

import app.payment.core.StringUtils;

class ParserForResponse {

    String TAG = "ParserForResponse";

    /**
     * Returns null unless some frame reaches its end-flag step within packetData; if several do,
     * only the last one's result is returned.
     */
    public BleDataResult parseResponse(byte[] packetData) {
        BleDataResult result = null;
        byte nowData;

        StringUtils.toHex(packetData);
        for(int i=0;i<packetData.length;i++) {
            nowData = packetData[i];
            switch (SSTEP) {
                case SSTEP_SFLAG:
                    if (nowData == CH_SFLAG)  SSTEP++;
                    break;
                case SSTEP_TYPE:
                    payload_type = nowData;
                    SSTEP++;
                    break;
                case SSTEP_STX:
                    // Any other byte here abandons the frame and goes back to hunting for the
                    // start flag.
                    if (nowData == CH_STX)  SSTEP++;
                    else SSTEP = SSTEP_SFLAG;
                    break;
                case SSTEP_LENH:
                    // Example: bytes 0x01 then 0x2C give 1*256 + 44 = 300.
                    payload_length = (nowData & 0xFF) * 256;
                    SSTEP++;
                    break;
                case SSTEP_LENL:
                    payload_length += nowData & 0xFF;
                    payload_index = 0;
                    // Rejecting lengths above the 1024-byte buffer keeps payload_index inside
                    // payload_data.
                    if (payload_length > payload_data.length) {
                        payload_length = 0;
                        SSTEP = SSTEP_SFLAG;
                        break;
                    }
                    // A zero length skips the data step and lands on the LRC step.
                    if (payload_length == 0) SSTEP += 2;
                    else SSTEP++;
                    break;
                case SSTEP_DATA:
                    payload_data[payload_index++] = nowData;
                    if (payload_index == payload_length) SSTEP++;
                    break;
                case SSTEP_LRC:
                    SSTEP++;
                    break;
                case SSTEP_ETX:
                    SSTEP++;
                    break;
                case SSTEP_EFLAG:
                    SSTEP = SSTEP_SFLAG;
                    StringUtils.logByte(payload_type);
                    StringUtils.logBytes(payload_data, 0, payload_length);

					result = new BleDataResult(0, payload_data, i);
                    result.parsePayload(payload_type);
                    break;
            }
        }
        return result;
    }

    public void resetParser() {
        clearBuffer();
        SSTEP = SSTEP_SFLAG;
        payload_length = 0;
    }

    public void clearBuffer() {
        StringUtils.wipe(payload_data);
    }

    // parser status
    private final byte SSTEP_SFLAG = 0;
    private final byte SSTEP_TYPE = 1;
    private final byte SSTEP_STX = 2;
    private final byte SSTEP_LENH = 3;
    private final byte SSTEP_LENL = 4;
    private final byte SSTEP_DATA = 5;
    private final byte SSTEP_LRC = 6;
    private final byte SSTEP_ETX = 7;
    private final byte SSTEP_EFLAG = 8;
    private final byte SSTEP_TOT = 16;
    private final byte SSTEP_CUR = 17;
    private final byte SSTEP_LEN = 18;
    /**
     * The cases advance with ++ and += 2, so steps 0 to 8 must stay consecutive and in frame
     * order.
     */
    private byte SSTEP = SSTEP_SFLAG;

    // parser receive datas
    private byte[] payload_data = new byte[1024];
    private int payload_length = 0;
    private int payload_index = 0;
    private byte payload_type = 0;

    // parser characters
    private final byte CH_SFLAG = 1;
    private final byte CH_STX = 2;
    private final byte CH_ETX = 3;
    private final byte CH_EFLAG = 0x55;
}
