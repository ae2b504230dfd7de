/*
 * Builds the byte frames sent to the card reader. Every builder except makeAck fills the shared
 * static 1024-byte buffer with one layout: STX, a sequence byte, fixed index bytes, a command
 * byte, a two-byte big-endian length at [7] and [8], a subcommand and payload, two CH_CRC bytes,
 * then ETX. It then returns a copy trimmed to the frame's size. The length bytes are written last,
 * once the frame's end is known, and always equal the total frame size minus 12. Most builders
 * take the sequence byte from getCount, so each call advances the shared counter.
 */
package com.briberel.win4pos.device;
import format.TextSizer;


import android.util.Log;


import java.text.SimpleDateFormat;
import java.util.Date;

import app.payment.core.StringUtils;

public class FFDPacket {
	static String TAG = "FFDPacket";

	/**
	 * Sequence counter behind getCount; static, so every frame built anywhere in the process
	 * shares it.
	 */
	private static int count = 0;
	/**
	 * Counter behind getNoCount, written into byte 47 of transaction requests; it only grows and
	 * is never reset here.
	 */
	private static int countNum = 0;

	public static final char CR = 0xD;
	public static final byte CH_ACK = 0x06;
	public static final byte CH_NAK = 0x15;
	public static final byte CH_ESC = 0x1b;
	public static final byte CH_STX = 0x02;
	public static final byte CH_ETX = 0x03;
	public static final byte CH_EOT = 0x04;
	public static final byte CH_FS = 0x1c;
	public static final byte CH_CRC = 0x00;

	/**
	 * Builders write the literal 0x0B at frame bytes 2 and 4, and the _2 constants at bytes 3 and
	 * 5.
	 */
	public static final byte CH_RECEIVER_INDEX_1 = 0x01;
	public static final byte CH_RECEIVER_INDEX_2 = 0x01;
	public static final byte CH_SENDER_INDEX_1 = 0x01;
	public static final byte CH_SENDER_INDEX_2 = 0x01;
	public static final byte CH_SEQ_NUM = 0x00;

	/******************************************
	 * Command Byte
	 ******************************************/
	public static final byte FDK_INIT_CMD			= (byte) 0xA0;
	public static final byte FDK_DONGLE_CMD 		= (byte) 0xE1;
	public static final byte FDK_KEY_CMD 			= (byte) 0xFE;
	public static final byte FDK_TEST 				= (byte) 0xFF;

	public static final byte FDK_CMD_RESET			= '1';
	public static final byte FDK_CMD_SECURE			= (byte) 0xE1;
	public static final byte FDK_CMD_ACK			= CH_ACK;
	public static final byte FDK_CMD_NAK			= CH_NAK;
	public static final byte FDK_CMD_EOT			= CH_EOT;
	public static final byte FDK_CMD_ESC			= CH_ESC;


	/******************************************
	 * Error Code
	 ******************************************/
	public static final int FDK_DONGLE_STATE_OK 	= 0xB0000;
	public static final int FDK_DONGLE_TAMPER_ERROR = 0xB8001;
	public static final int FDK_CARD_CHECK          = 0xB8030;
	public static final int FDK_IC_ERROR			= 0xB8003;
	public static final int FDK_MSR_ERROR			= 0xB8002;
	public static final int FDK_READING_EVENT_MSR	= 0xB8004;
	public static final int FDK_READING_EVENT_IC	= 0xB8005;

	public static final int FDK_IC_INSERT           = 0xB8008;
	public static final int FDK_FALLBACK            = 0xB8007;
	public static final int FDK_IC_DECLINED         = 0xB8006;

	public static final int FDK_CONDITION_ERROR_CMD = 0xB8009;
	public static final int FDK_MSR_RESQ_IMPOSSIBLE	= 0xB8010;
	public static final int FDK_DONGLE_NUM_ERROR 	= 0xB8012;
	public static final int FDK_RF_ERROR			= 0xB8011;
	public static final int FDK_RF_READ_EVENT_BT	= 0xB0013;
	public static final int FDK_READING_EVENT_MSR_BT = 0xB0004;
	public static final int FDK_READING_EVENT_IC_BT = 0xB0005;
	public static final int FDK_RF_BEFORE 			= 0xB8014;

	public static final int FDK_PIN_WAIT			= 0xB8020;
	public static final int FDK_PIN_INPUT			= 0xB8021;
	public static final int FDK_PIN_CANCEL			= 0xB8022;
	public static final int FDK_PIN_ENTER			= 0xB8023;
	public static final int FDK_PIN_DELETE          = 0xB8024;
	public static final int FDK_KEY_DOWNLOAD_ERROR  = 0xB8017;
	public static final int FDK_IC_IDENTIFY_ERROR   = 0xB8015;
	public static final int FDK_RF_READ_EVENT		= 0xB8013;
	public static final int FDK_IC_RESQ_IMPOSSIBLE  = 0xB8016;

	/******************************************
	 * TEST Command Code
	 ******************************************/
	public static final byte FDK_TEST_SERIAL_REQ 	= 0x01;
	public static final byte FDK_TEST_RANDOM_REQ 	= 0x02;
	public static final byte FDK_TEST_TRANS_REQ 	= 0x03;
	public static final byte FDK_TEST_SERIAL_RESP 	= 0x01;
	public static final byte FDK_TEST_RANDOM_RESP 	= 0x02;
	public static final byte FDK_TEST_TRANS_RESP 	= 0x03;

	/******************************************
	 * Reader Command
	 ******************************************/
	public static final byte FSCMD_READER_EVENT     = (byte) 0xFF;
	public static final byte FSCMD_READER_INFO      = (byte) 0x11;
	public static final byte FSCMD_KEY_EXCHAGE_REQ 	= (byte) 0x12;
	/**
	 * Request and response codes share values, as do the IC event and 2nd AC codes below.
	 */
	public static final byte FSCMD_KEY_EXCHAGE_RESP = (byte) 0x12;
	public static final byte FSCMD_READER_CHECK     = (byte) 0x41;
	public static final byte FSCMD_READER_VERIFY    = (byte) 0x51;
	
	public static final byte FSCMD_TRANS_REQ        = (byte) 0x21;
	public static final byte FSCMD_TRANS_RESP       = (byte) 0x21;	
	public static final byte FSCMD_2NDAC_REQ        = (byte) 0x31;
	public static final byte FSCMD_2NDAC_RESP       = (byte) 0x31;	
	public static final byte FSCMD_IPEK_INJECT_REQ	= (byte) 0x13;
	public static final byte FSCMD_IPEK_INJECT_RESP = (byte) 0x13;
	
	public static final byte FSCMD_IC_EVENT			= (byte) 0x31;	
	/**
	 * Shared scratch buffer that all builders but makeAck overwrite; each returns a fresh copy, so
	 * a frame already returned is not changed by later builds. Any frame longer than 1024 bytes
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] packet = new byte[1024];

	/**
	 * Returns sequence numbers cycling 1 to 100; the first call returns 1.
	 */
	public static int getCount() {
		// compares the value before the increment, so 100 is returned once before wrapping to 1
		if(count++ == 100){
			count = 1;
		}
		
		return count;
	}

	/**
	 * Local time as 14 ASCII digits, matching the 14-byte time fields copied into the verify, 2nd
	 * AC and transaction frames.
	 */
	private static String getTime() {
		long time;
		time = System.currentTimeMillis();
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}
	
	/********************************************
	 * make Packet
	 * 
	 ********************************************/
	
    public static byte[] makeAck() {
    	byte[] txPacket = new byte[12];
    	txPacket[0] = 0x02;			//CH_STX    
    	txPacket[1] = 0x00;			//sequence
    	txPacket[2] = 0x0B;			//receiver index
    	txPacket[3] = 0x01;			//CH_RECEIVER_INDEX_2
    	txPacket[4] = 0x0B;			//sender index
    	txPacket[5] = 0x01;			//CH_SENDER_INDEX_2
    	txPacket[6] = 0x06;			//CH_ACK
    	txPacket[7] = 0x00;
    	txPacket[8] = 0x00;
    	txPacket[9] = 0x00;
    	txPacket[10] = 0x00;
    	txPacket[11] = 0x03; 		//CH_ETX
    	Log.e(TAG, "FDK sendAck : " + StringUtils.bytesToHex(txPacket));
    	return txPacket;
    }    
    

	/**
	 * Uses the fixed CH_SEQ_NUM instead of getCount, so building this frame does not advance the
	 * sequence. Bytes 9 and 10 sit where other frames put their two CH_CRC bytes, and the length
	 * is 0.
	 */
	public static byte[] makeDongleInit() {
		packet[0] = CH_STX;
		packet[1] = CH_SEQ_NUM;
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_CMD_RESET;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x00;
		packet[9] = (byte) 0xE6;
		packet[10] = (byte) 0xB7;
		packet[11] = CH_ETX;

		byte[] txPacket = new byte[12];
		System.arraycopy(packet, 0, txPacket, 0, 12);
		StringUtils.bytesToHex(txPacket);

		return txPacket;
	}

	/**
	 * Instance method, unlike the other builders, so it needs an FFDPacket object. The serial
	 * argument must hold at least 10 bytes, or arraycopy throws.
	 */
	public byte[] makeDongleSerial(byte[] serial) {
		byte[] tmp = getTime().getBytes();

		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_TEST;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x00;
		packet[9] = FDK_TEST_SERIAL_REQ;
		System.arraycopy(serial, 0, packet, 10, 10);
		packet[20] = CH_CRC;
		packet[21] = CH_CRC;
		packet[22] = CH_ETX;
		packet[7] = (byte) 0x00;

		// Final length 11 is 23 total bytes minus 12: the subcommand plus the 10 serial bytes.
		packet[8] = (byte) 11;

		byte[] txPacket = new byte[23];
		System.arraycopy(packet, 0, txPacket, 0, 23);
		Log.e(TAG, "makeDongleSerial txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}

	/**
	 * Fixed 13-byte frame: subcommand 'a' with no payload, so the length is 1.
	 */
	public static byte[] pinRequest() {

		StringUtils.bytesToHex(packet);
		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x00;
		packet[9] = 'a';
		packet[10] = (byte) 0x0;
		packet[11] = (byte) 0x0;
		packet[12] = CH_ETX;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x01;

		byte[] txPacket = new byte[13];
		System.arraycopy(packet, 0, txPacket, 0, 13);
		Log.e(TAG, "pinRequest txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}

	/**
	 * Command 0xE1 and subcommand 0x41 equal FDK_DONGLE_CMD and FSCMD_READER_CHECK.
	 */
	public static byte[] checkDongle() {
		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = (byte) 0xE1;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x01;
		packet[9] = (byte) 0x41;
		packet[10] = (byte) 0x0;
		packet[11] = (byte) 0x0;
		packet[12] = CH_ETX;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x01;

		byte[] txPacket = new byte[13];
		System.arraycopy(packet, 0, txPacket, 0, 13);
		StringUtils.bytesToHex(txPacket);
		return txPacket;
	}

	/**
	 * Pre-increments, so the first value returned is 1. Callers cast it to byte, which keeps only
	 * the low 8 bits once it passes 127.
	 */
	public static int getNoCount() {
		countNum++;
		return countNum;
	}

	/**
	 * The payload is the 14-byte timestamp, so the length is 1 + 14 = 15 (0x0F) in a 27-byte
	 * frame.
	 */
	public static byte[] makeDongleVerify() {
		byte[] tmp = getTime().getBytes();

		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x01;
		packet[9] = FSCMD_READER_VERIFY;
		System.arraycopy(tmp, 0, packet, 10, 14);
		packet[24] = CH_CRC;
		packet[25] = CH_CRC;
		packet[26] = CH_ETX;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x0F;

		byte[] txPacket = new byte[27];
		System.arraycopy(packet, 0, txPacket, 0, 27);
		Log.e(TAG, "makeDongleVerify txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}

	/**
	 * Payload: 14-byte time at 10, the first 8 bytes of tid at 24 (a shorter tid throws), then
	 * four fields, each preceded by a one-byte length. Only the low 8 bits of each length are
	 * kept. Track is sent as its string bytes; the other three are hex strings parsed to bytes.
	 */
	public static byte[] make2ndAcRequest(String tid, String track, String cardNoHex,
			String ksnHex, String pinBlockHex) {

		byte[] strTack = track.getBytes();
		byte[] cardNo = StringUtils.parseHex(cardNoHex);
		byte[] ksn = StringUtils.parseHex(ksnHex);
		byte[] pinblock = StringUtils.parseHex(pinBlockHex);

		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x0;
		packet[9] = FSCMD_2NDAC_REQ;

		System.arraycopy(getTime().getBytes(), 0, packet, 10, 14);
		System.arraycopy(tid.getBytes(), 0, packet, 24, 8);
		packet[32] = (byte) (0x00FF & strTack.length);
		// Example: track of 3 bytes, card 2, KSN 10, PIN block 8. k goes 36, then 39, 50 and 59,
		// then 62 after CRC and ETX, so the length is 50: [7]=0, [8]=50.
		int k = 33;
		if (strTack.length > 0) {
			System.arraycopy(strTack, 0, packet, k, strTack.length);
			k += strTack.length;
		}
		packet[k++] = (byte) (0x00FF & cardNo.length);
		if (cardNo.length > 0) {
			System.arraycopy(cardNo, 0, packet, k, cardNo.length);
			k += cardNo.length;
		}

		packet[k++] = (byte) (0x00FF & ksn.length);
		if (ksn.length > 0) {
			System.arraycopy(ksn, 0, packet, k, ksn.length);
			k += ksn.length;
		}

		packet[k++] = (byte) (0x00FF & pinblock.length);
		if (pinblock.length > 0) {
			System.arraycopy(pinblock, 0, packet, k, pinblock.length);
			k += pinblock.length;
		}
		packet[k++] = CH_CRC;
		packet[k++] = CH_CRC;
		packet[k++] = CH_ETX;
		packet[7] = (byte) ((k - 12) / 256);
		packet[8] = (byte) ((k - 12) % 256);

		byte[] txPacket = new byte[k];
		System.arraycopy(packet, 0, txPacket, 0, k);
		Log.e(TAG, "make2ndAcRequest txPacket length=" + txPacket.length);

		return txPacket;
	}

	/**
	 * Payload from byte 10: a zero byte, the card-type byte, 8 tid bytes, flag bytes, 10 amount
	 * bytes, a 14-byte time, the getNoCount byte, then track2 and track1 from byte 52.
	 */
	public static byte[] makeTransRequest(String tid, boolean isCredit,
			boolean isSign, boolean isIC, boolean isMMC, boolean isFallback,
			String amount, String track2, String track1) {

		StringUtils.bytesToHex(packet);
		byte[] track2Byte = track2.getBytes();
		byte[] track1Byte = track1.getBytes();
		// Only the first 10 bytes of this result are copied, so it must be at least 10 bytes long.
		String amt = TextSizer.F(amount, "0000000000");

		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x0;
		packet[9] = FSCMD_TRANS_REQ;
		packet[10] = (byte) 0x0; // A
		// Credit Sign : (byte) 0x33
		// Credit No sign : (byte) 0x34
		// Debit sign : (byte) 0x31
		// Debit No sign : (byte) 0x32
		if (isCredit) {
			if (isSign) {
				packet[11] = (byte) 0x33; // B
			} else {
				packet[11] = (byte) 0x34; // B
			}
		} else {
			if (isSign) {
				packet[11] = (byte) 0x31; // B
			} else {
				packet[11] = (byte) 0x32; // B
			}
		}

		System.arraycopy(tid.getBytes(), 0, packet, 12, 8);
		packet[20] = (byte) 0x43;

		if (isMMC) {
			packet[21] = (byte) 0x4D;
		} else {
			packet[21] = (byte) 0x4F;
		}

		if (isFallback) {
			packet[22] = (byte) 0x46;
		} else {
			packet[22] = (byte) 0x20;
		}

		// Amount at 23 to 32 and time at 33 to 46 fill the space before byte 47.
		System.arraycopy(amt.getBytes(), 0, packet, 23, 10);
		System.arraycopy(getTime().getBytes(), 0, packet, 33, 14);

		packet[47] = (byte) getNoCount();

		packet[48] = (byte) 0x00;
		packet[49] = (byte) 0x00;
		packet[50] = (byte) 0x00;

		if (isIC) {
			packet[51] = (byte) 0x43;
		} else {
			packet[51] = (byte) 0x4E;
		}

		// Track2 and track1 are joined with no length prefix or separator; an empty track adds
		// nothing.
		System.arraycopy(track2Byte, 0, packet, 52, track2Byte.length);
		System.arraycopy(track1Byte, 0, packet, 52 + track2Byte.length,
				track1Byte.length);

		int i;
		// Example: track2 of 37 bytes and empty track1 gives i = 89, then 92 after CRC and ETX, so
		// the length is 80.
		i = 52 + track2Byte.length + track1Byte.length;

		packet[i++] = CH_CRC;
		packet[i++] = CH_CRC;
		packet[i++] = CH_ETX;
		packet[7] = (byte) ((i - 12) / 256);
		packet[8] = (byte) ((i - 12) % 256);
		byte[] txPacket = new byte[i];
		System.arraycopy(packet, 0, txPacket, 0, i);
		StringUtils.bytesToHex(txPacket);

		return txPacket;
	}
	
	/**
	 * Payload: 8 tid bytes at 10, two 0x30 bytes, two zero bytes, the source length big-endian at
	 * 22 and 23, then the source bytes from 24.
	 */
	public static byte[] makeIPEKExchange(String tid, byte[] sourceBytes) {
		
		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x0;
		packet[9] = FSCMD_IPEK_INJECT_REQ;

		System.arraycopy(tid.getBytes(), 0, packet, 10, 8);
		packet[18] = 0x30;
		packet[19] = 0x30;
		packet[20] = 0;
		packet[21] = 0;
		
		packet[22] = (byte) (sourceBytes.length / 256);
		packet[23] = (byte) (sourceBytes.length % 256);

		System.arraycopy(sourceBytes, 0, packet, 24, sourceBytes.length);

		int i;
		// Example: 16 source bytes gives i = 40, then 43 after CRC and ETX, so the length is 31.
		i = 24 + sourceBytes.length;

		packet[i++] = CH_CRC;
		packet[i++] = CH_CRC;
		packet[i++] = CH_ETX;

		packet[7] = (byte) ((i - 12) / 256);
		packet[8] = (byte) ((i - 12) % 256);

		byte[] txPacket = new byte[i];
		System.arraycopy(packet, 0, txPacket, 0, i);
		Log.e(TAG, "makeIPEKExchange txPacket length=" + txPacket.length);

		return txPacket;
	}

	/**
	 * The key's length goes big-endian into bytes 12 and 13 and the key starts at 14. A key over
	 * 1007 bytes overflows the 1024-byte buffer.
	 */
	public static byte[] makeKeyExchange(byte[] publicKey) {
		byte[] tmp = getTime().getBytes();

		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x00;
		packet[9] = FSCMD_KEY_EXCHAGE_REQ;
		packet[10] = (byte) 0x00;
		packet[11] = (byte) 0x00;

		packet[12] = (byte) (publicKey.length / 256);
		packet[13] = (byte) (publicKey.length % 256);
		System.arraycopy(publicKey, 0, packet, 14, publicKey.length);

		int i;
		// Example: a 64-byte key gives i = 78, then 81 after CRC and ETX, so [7]=0, [8]=69.
		i = 14 + publicKey.length;

		packet[i++] = CH_CRC;
		packet[i++] = CH_CRC;
		packet[i++] = CH_ETX;
		packet[7] = (byte) ((i - 12) / 256);
		packet[8] = (byte) ((i - 12) % 256);

		byte[] txPacket = new byte[i];
		System.arraycopy(packet, 0, txPacket, 0, i);
		Log.e(TAG, "makeKeyExchange txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}

	/**
	 * Subcommand only, so the length is 1 in a 13-byte frame.
	 */
	public static byte[] makeDongleInfo() {
		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x00;
		packet[9] = FSCMD_READER_INFO;
		packet[10] = CH_CRC;
		packet[11] = CH_CRC;
		packet[12] = CH_ETX;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x01;

		byte[] txPacket = new byte[13];
		System.arraycopy(packet, 0, txPacket, 0, 13);
		Log.e(TAG, "makeDongleInfo txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}

	/**
	 * Payload is 'b', then 0x00, 0x01 and the choice byte, so the length is 4 in a 16-byte frame.
	 */
	public static byte[] cardConfirm(boolean tf) {

		StringUtils.bytesToHex(packet);
		packet[0] = CH_STX;
		packet[1] = (byte) getCount();
		packet[2] = (byte) 0x0B;
		packet[3] = CH_RECEIVER_INDEX_2;
		packet[4] = (byte) 0x0B;
		packet[5] = CH_SENDER_INDEX_2;
		packet[6] = FDK_DONGLE_CMD;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 0x0;
		packet[9] = 'b';
		packet[10] = (byte) 0x0;
		packet[11] = (byte) 0x01;
		if (tf) {
			packet[12] = (byte) 0x59;
		} else {
			packet[12] = (byte) 0x4E;
		}
		// YN
		packet[13] = (byte) 0x0;
		packet[14] = (byte) 0x0;
		packet[15] = CH_ETX;
		packet[7] = (byte) 0x00;
		packet[8] = (byte) 4;

		byte[] txPacket = new byte[16];
		System.arraycopy(packet, 0, txPacket, 0, 16);
		Log.e(TAG, "pinRequest txPacket=" + StringUtils.bytesToHex(txPacket));

		return txPacket;
	}
}
