package com.briberel.win4pos.device;

import app.matrix.ByteSlicer;

import app.payment.core.StringUtils;

class ParserForPacket {
    private final int BUFFER_SIZE = 1024;
    String TAG = "ParserForPacket";
    private byte[] mLastPacket;
    private byte[] mReadBuffer = new byte[BUFFER_SIZE];
    private int mHead = 0;
    private int mTail = 0;

    private byte[] getNextData() {
        // This method's intention is to read and separate all the data located in the Buffer
        byte[] nextData = null;

        // First determine the size of reading
        // Because we are looping this with the same buffer, Head should continuously increase (round back to 0)
        // and Tail follows it whenever the pending data has been read
        int readSize = (mHead + BUFFER_SIZE - mTail) % BUFFER_SIZE;
        if (readSize > 0) {
            nextData = new byte[readSize];

            if (mTail < mHead) {
                // This is the simple case where Tail is smaller than Head because it hasn't crossed BUFFER_SIZE yet
                // so we can just get the chunk of data inside the Buffer and assigned it to the nextData
                System.arraycopy(mReadBuffer, mTail, nextData, 0, readSize);
            }
            else {
                // This, on the other hand, the case where based on tail and head, reading will loop until the buffer size
                // then get the additional part by looping back to the beginning of the buffer
                int firstSize = BUFFER_SIZE - mTail;
                int secondSize = readSize - firstSize;
                System.arraycopy(mReadBuffer, mTail, nextData, 0, firstSize);
                System.arraycopy(mReadBuffer, 0, nextData, firstSize, secondSize);
            }
        }
        mTail = (mTail + readSize) % BUFFER_SIZE;
        return nextData;
    }

    public void addToBuffer(byte[] packet) {
        // Wipe the previous copy before keeping a copy of the new packet
        if (mLastPacket != null) {
            if (mLastPacket.length > 0) {
                StringUtils.wipe(mLastPacket);
            }
        }
        mLastPacket = new byte[packet.length];
        System.arraycopy(packet, 0, mLastPacket, 0, packet.length);

        if (packet.length + mHead <= BUFFER_SIZE) {
            // This when simply using the existing head and adding the whole packet
            System.arraycopy(packet, 0, mReadBuffer, mHead, packet.length);
        }
        else {
            // This, on the other hand, when we need to add setting the head to reach BUFFER_SIZE and then get back looping to the
            // beginning of the buffer.
            // It simply means that, the buffer has a limited size. Once it cross that limit, the HeadPointer will be set to 0
            int firstSize = BUFFER_SIZE - mHead;
            System.arraycopy(packet, 0, mReadBuffer, mHead, firstSize);
            System.arraycopy(packet, firstSize, mReadBuffer, 0, packet.length - firstSize);
        }

        // At the end, head will be set to the new maximum value
        mHead = (mHead + packet.length) % BUFFER_SIZE;
        StringUtils.wipe(packet);
    }

    public void clearBuffer() {
        mHead = 0;
        mTail = 0;
        StringUtils.wipe(payload_data);
        StringUtils.wipe(mLastPacket);
        StringUtils.wipe(packet_data);
        StringUtils.wipe(mReadBuffer);
    }

    public byte[] getLastPacket() {
        byte[] lastPacket = new byte[mLastPacket.length];
        System.arraycopy(mLastPacket, 0, lastPacket, 0, mLastPacket.length);
        return lastPacket;
    }

    public byte[] getPacket() {
        byte[] receiveData = new byte[packet_length];
        System.arraycopy(packet_data, 0, receiveData, 0, packet_length);
        return receiveData;
    }

    public int parsePacket() {
        byte[] nextData;
        byte nowData;

        int parserResult = 0;
        do {
            nextData = getNextData();
            if (nextData == null) return parserResult;
            for(int i=0;i<nextData.length;i++) {
                nowData = nextData[i];
                switch (SSTEP) {
                    case SSTEP_STX:
                        if (nowData == CH_STX) {
                            SSTEP = SSTEP_TOT;
                        }
                        break;
                    case SSTEP_TOT:
                        SSTEP = SSTEP_CUR;
                        payload_tot = nowData;
                        break;
                    case SSTEP_CUR:
                        SSTEP = SSTEP_LEN;
                        payload_cur = nowData;
                        if(payload_cur > payload_tot) {
                            SSTEP = SSTEP_STX;
                            // This is the only place where the ERROR_INVALID_PACKET will be returned
                            parserResult = ERROR_INVAID_PACKET;
                            return parserResult;
                        }
                        break;
                    case SSTEP_LEN:
                        SSTEP = SSTEP_DATA;
                        payload_length = nowData & 0xFF;
                        if (payload_length == 0) SSTEP = SSTEP_LRC;
                        calc_lrc = 0;
                        payload_index = 0;
                        break;
                    case SSTEP_DATA:
                        calc_lrc += nowData;
                        payload_data[payload_index++] = nowData;
                        if (payload_index == payload_length) SSTEP = SSTEP_LRC;
                        break;
                    case SSTEP_LRC:
                        SSTEP = SSTEP_ETX;
                        payload_lrc = nowData;
                        break;
                    case SSTEP_ETX:
                        SSTEP = SSTEP_STX;
                        StringUtils.logByte(payload_type);
                        StringUtils.logBytes(payload_data, 0, payload_length);

                        if(calc_lrc != payload_lrc) {
                            StringUtils.logByte(payload_lrc);
                            StringUtils.logByte(calc_lrc);
                            resetParser();
                        } else {
                            if (payload_cur == 1) packet_length = 0;
                            if (packet_length + payload_length > packet_data.length) {
                                resetParser();
                                break;
                            }
                            System.arraycopy(payload_data, 0, packet_data, packet_length, payload_length);
                            packet_length += payload_length;
                            if(payload_cur == payload_tot) parserResult = 2;
                            else parserResult = 1;
                        }
                        break;
                }
            }
        } while (getCount() > 0);
        return parserResult;
    }

    // Parser for packets that end with ETX and carry a CRC footer
    public int parsePacketFiserv() {
        int parserResult = 0;
        byte[] nextData;
        do {
            nextData = getNextData();
            if (nextData == null) return 0;

            StringUtils.toHex(nextData);
            if (packet_length + nextData.length > payload_data.length) {
                resetParser();
                return 0;
            }
            if(nextData.length > 0) {
                System.arraycopy(nextData, 0, payload_data, packet_length, nextData.length);
                packet_length += nextData.length;
            }
            if (payload_data[packet_length-1] == CH_ETX) {
                parserResult = 1;
                for(int i=0;i<payload_data.length;i++) {
                    if (payload_data[i] == CH_ETX) {
                        if (packet_length >= 4) {
                            StringUtils.logBytes(payload_data, 1, packet_length - 4);
                            byte[] calculatedCRC = ByteSlicer.slice(payload_data, packet_length - 4);

                            // Copy the data between the STX and the CRC
                            byte[] dataPayload = new byte[BUFFER_SIZE];
                            System.arraycopy(payload_data, 1, dataPayload, 0, packet_length-4);

                            byte[] lowCRC = new byte[2];
                            lowCRC[0] = payload_data[packet_length - 3];
                            lowCRC[1] = payload_data[packet_length - 2];

                            // The response has footer CRC and the CRC needs to match
                            if (StringUtils.toHex(calculatedCRC).equals(StringUtils.toHex(lowCRC))) {
                                System.arraycopy(payload_data, 0, packet_data, 0, packet_length);
                                parserResult = 2;
                            }
                        }
                    }
                }
            }

        } while (getCount() > 0);
        return parserResult;
    }

    public void resetParser() {
        clearBuffer();
        SSTEP = SSTEP_STX;
        packet_length = 0;
        payload_length = 0;
        payload_index = 0;
        payload_type = 0;
        payload_lrc = 0;
        calc_lrc = 0;
        payload_tot = 0;
        payload_cur = 0;
    }

    // calculate receive data length
    private int getCount() {
        int iResult = (mHead + BUFFER_SIZE - mTail) % BUFFER_SIZE;
        return iResult;
    }

    // parser status
    private final byte SSTEP_STX = 2;
    private final byte SSTEP_DATA = 5;
    private final byte SSTEP_LRC = 6;
    private final byte SSTEP_ETX = 7;
    private final byte SSTEP_TOT = 16;
    private final byte SSTEP_CUR = 17;
    private final byte SSTEP_LEN = 18;
    private byte SSTEP = SSTEP_STX;

    // parser receive datas
    private byte[] packet_data = new byte[BUFFER_SIZE];
    private byte[] payload_data = new byte[BUFFER_SIZE];
    private int packet_length = 0;
    private int payload_length = 0;
    private int payload_index = 0;
    private byte payload_type = 0;
    private byte payload_lrc = 0;
    private byte calc_lrc = 0;
    private byte payload_tot = 0;
    private byte payload_cur = 0;

    // parser characters
    private final byte CH_STX = 2;
    private final byte CH_ETX = 3;
    public final int ERROR_INVAID_PACKET = 10001;
    public static final int ERROR_INCOMPLETE_RESPONSE = 1;

}
