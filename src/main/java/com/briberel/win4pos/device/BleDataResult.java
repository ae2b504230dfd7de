/*
 * Holds one reader response and turns its raw bytes into an event code, a result code and a
 * payload. The constructor copies the received bytes, then parsePayload picks a decoder by payload
 * type. Each decoder reads a six-byte header (two 16-bit counters, an event byte and a status
 * byte) and keeps the bytes after it as the payload. Callers read getEvent, getResult and getData
 * afterwards; before a decode these return 0, -1 and null.
 */
package com.briberel.win4pos.device;

import java.util.Arrays;

import app.payment.core.StringUtils;

class BleDataResult {
    String TAG = "BleDataResult";
    private int responseCode;
    private byte type;
    private byte[] data;
    /**
     * Stays -1 unless decodeEmvControl runs, because decodePayload never sets a result.
     */
    private int sResult = -1;
    private byte sEvent;
    private byte emvEvent;
    private byte emvStatus;
    private short Count;
    private short batteryLife;

    public final static int SUCCESS = 0;
    public final static int FAILED = 1;
    public final static int PARSE_ERROR = 2;
    public final static int UNKNOWN_COMMAND = 3;
    public final static int TOO_FEW_ARGS = 4;
    public final static int TOO_MANY_ARGS = 5;
    public final static int UNKNOWN_OPTION = 6;
    public final static int BAD_ARGS = 7;
    public final static int BUFFER_OVERFLOW = 8;
    public final static int INCOMPLETE_RESPONSE = 100;

    public final static byte SEVENT_UNPLUG = 0x01;
    public final static byte SEVENT_PLUG = 0x02;

    public final static byte SEVENT_CASH_IC = 0x20;
    public final static byte SEVENT_PAYLOAD = 0x21;
    public final static byte SEVENT_UNKNOWN = 0x00;

    public static final byte PAYLOAD_FLAG = (byte)0xC1;

    private final int EMV_CONTROL_SIZE = 6;
    public static final byte SEVENT_EMV_CONTROL = 0x10;
    public static final byte EMV_CONTROL_FLAG = (byte)0xB0;
    public static final byte EMV_CARD_INSERT  = 0x10;
    public static final byte EMV_CARD_EJECT  = 0x20;
    public static final byte EMV_CMD_ACK = 0x40;
    public static final byte EMV_LOOPBACK = (byte)0xB0;
    public static final byte EMV_CMD_TIMEOUT = (byte)0x80;
    public static final byte EMV_POWER_ON = 0x01;
    public static final byte EMV_POWER_OFF = 0x02;
    public static final byte EMV_RESP_CONF = 0x09;
    public static final byte EMV_MSR_ERROR = 0x0f;

    public static final byte SEVENT_FRAME_DATA = (byte)0x1C;
    public static final byte SEVENT_ICCARD_BYPASS = (byte)0x19;

    /**
     * Holds the full response length, header included; the payload itself is data.length minus
     * EMV_CONTROL_SIZE bytes.
     */
    private int payload_length = 0;
    private byte payload_buffer[] = null;


    /**
     * Copies only the first length bytes, so data may be a larger receive buffer; a length above
     * data.length makes System.arraycopy throw.
     */
    public BleDataResult(int response, byte[] data, int length) {
        this.responseCode = response;
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    private void decodeEmvControl() {
        // Reads the counter high byte first: data[0]=0x01 and data[1]=0x02 give 1*256+2 = 258.
        Count = (short)(data[0] * 256 + data[1]);
        batteryLife = (short)(data[2] * 256 + data[3]);
        emvEvent = data[4];
        emvStatus = data[5];
        StringUtils.byteToString(emvEvent);
        StringUtils.byteToString(emvStatus);

        // The 0xB0 case equals EMV_LOOPBACK. Status 0x40 (EMV_CMD_ACK) gives result 15; any status
        // not listed, EMV_MSR_ERROR included, gives 2.
        switch (emvStatus) {
            case (byte)0xB0:
                setSwipeResult(176);
                break;
            case EMV_CMD_ACK:
                setSwipeResult(15);
                break;
            case EMV_CARD_INSERT:
                setSwipeResult(12);
                break;
            case EMV_CARD_EJECT:
                setSwipeResult(13);
                break;
            case EMV_POWER_ON:
                setSwipeResult(7);
                break;
            case EMV_POWER_OFF:
                setSwipeResult(8);
                break;
            case EMV_CMD_TIMEOUT:
                setSwipeResult(16);
                break;
            case EMV_RESP_CONF:
                setSwipeResult(9);
                break;
            default:
                setSwipeResult(2);
                break;
        }

            payload_length = data.length;
            if (payload_length > 0) {
                // A 10-byte response yields bytes 6 to 9 as a four-byte payload; exactly six bytes
                // yields an empty array.
                payload_buffer = Arrays.copyOfRange(data, EMV_CONTROL_SIZE, payload_length);
                StringUtils.bytesToString(data);
            }
        setSwipeEvent(SEVENT_EMV_CONTROL);
    }

    /**
     * Same header layout as decodeEmvControl, but the result is left untouched and only the event
     * is set.
     */
    private void decodePayload() {
        Count = (short)(data[0] * 256 + data[1]);
        batteryLife = (short)(data[2] * 256 + data[3]);
        emvEvent = data[4];
        emvStatus = data[5];

        payload_length = data.length;
        if (payload_length > 0) {
            payload_buffer = Arrays.copyOfRange(data, EMV_CONTROL_SIZE, payload_length);
            StringUtils.bytesToString(data);
        }
        setSwipeEvent(SEVENT_PAYLOAD);
    }

    /**
     * Only 0xC1 (PAYLOAD_FLAG) and 0xB0 (EMV_CONTROL_FLAG) are decoded; any other type is stored
     * while event, result and payload keep their earlier values.
     */
    public void parsePayload(byte payloadType) {
        type = payloadType;
        switch(type) {
            case (byte)0xC1:
                decodePayload();
                break;
            case (byte)0xB0:
                decodeEmvControl();
                break;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte getPayloadType() {
        return type;
    }

    /**
     * Returns the stored array itself, header included; getData returns only the part after the
     * header.
     */
    public byte[] getPayloadData() {
        return data;
    }

    /**
     * Stores the array without copying, so a later parsePayload decodes this array instead of the
     * constructor's copy.
     */
    public void setPayloadData(byte[] data) {
        this.data = data;
    }

    public void setResponseCode(int code) {
        responseCode = code;
    }

    public void setSwipeEvent(byte event) {
        sEvent = event;
    }

    public void setSwipeResult(int result){
        sResult = result;
    }

    public byte getEvent(){
        return sEvent;
    }

    public int getResult(){
        return sResult;
    }

    public byte[] getData(){return payload_buffer;};
}
