/*
 * Assembles a message from "00", the device's company number, a fixed digit string, updateEpoch,
 * StringUtils.filler(20) and authReplyMsg preceded by its four-digit length. It then wraps the
 * message length in a "DU"/"DN" CardTerminalRequest and keeps the session key.
 */
package app.payment2;


import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import strings.StrUtils;
import app.payment.core.StringUtils;

public final class TerminalInitRequest 
{

    public final CardTerminalRequest request;
    public final byte[] key;
    public final String message;
	public byte[] encodedBytes;
	public String approvalCode;
	public String referenceNo;
    public byte[] payloadBytes;
	
	public TerminalInitRequest(Context context, DeviceInfoItem deviceInfoItem, String updateEpoch, String authReplyMsg, byte[] sessionKey) 
	{
		final String randomString = StringUtils.filler(20);
		// A 37-character reply gives "0037"; a reply over 9999 characters yields more than four
		// digits.
		final String amountNumberLong = String.format("%04d", Integer.valueOf(authReplyMsg.length()));
		message = StrUtils.appendAll(new StringBuilder("00").append(deviceInfoItem.getCompanyNum()).append("4320150526").append(updateEpoch).append(randomString), amountNumberLong, authReplyMsg);
        request = new CardTerminalRequest(context, null, "DU", "DN", "", deviceInfoItem, message.length(), 0);
        key = sessionKey;
    }

}
