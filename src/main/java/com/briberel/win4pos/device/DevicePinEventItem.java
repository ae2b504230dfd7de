/*
 * Parses a PIN-pad event packet, chosen by its event code, into either an input position or a PIN
 * data block. The three-argument constructor uses the SCS layout when its flag is set, and the
 * two-argument constructor always uses the default layout. Codes that neither parser handles leave
 * the position at 0 and the PIN data null. clearData wipes the PIN bytes through StringUtils.wipe.
 */
package com.briberel.win4pos.device;


import android.util.Log;

import outline.OffsetUtils;

import app.payment.core.StringUtils;

public class DevicePinEventItem {

    String TAG = "DevicePinEventItem";
    int mEvent;
    byte[] mbtPinData;
    int mnInputPasswordPosition;

    public DevicePinEventItem(int nEvent, byte[] btData){
        mEvent = nEvent;
        parserEvent(nEvent, btData);
    }

    /// @brief
    /// 	   PIN 입력 이벤트 패킷 분석
    private void parserEvent(int nEvent, byte[] btData){

        int nTemp   = 0;
        int nOffset = 0;
        int nLength = 0;
        switch(nEvent){
            case 753697: // 비밀번호 진행위치 : 1바이트
            case 753700:
                // A 2-byte length at index 15 is counted from index 17. Example: length 10 places
                // the position byte at index 27. A length of 38 is instead adjusted through
                // OffsetUtils.
                nLength = StringUtils.readInt(btData, 15, 2);
                if(nLength == 38){
                    nLength = OffsetUtils.adjustOffset(17, nLength, 1, 1);
                }else{
                    nLength = 17 + nLength;
                }

                nOffset = nLength;
                int m = 1;
                nTemp = 0;
                // m starts at 1, so the loop reads exactly the one byte at nOffset.
                for(int i=nOffset; i>=0 && m>0; i--, m--) {
                    nTemp   <<= 8;
                    nTemp   |= (btData[i] & 0xFF);
                }
                mnInputPasswordPosition = nTemp;
                Log.d(TAG,"input password position : " + mnInputPasswordPosition);
                break;
            case 753699: // PIN 데이터 추출
                nLength = StringUtils.readInt(btData, 15, 2);

                if(nLength == 38){
                    nLength = OffsetUtils.adjustOffset(nLength, 17, 1, 1);
                }else{
                    nLength = 17 + nLength;
                }

                nOffset = nLength;
                nLength = StringUtils.readInt(btData, nOffset, 2);
                // The declared PIN length is clamped to the bytes left after its 2-byte length
                // field. Example: a declared 20 with only 8 bytes left copies 8, and a negative
                // result becomes 0.
                nLength = Math.max(0, Math.min(nLength, btData.length - (nOffset + 2)));

                mbtPinData	= new byte[nLength];
                StringUtils.traceRange(btData, 0, btData.length);

                System.arraycopy(btData, nOffset+2, mbtPinData, 0, nLength);
                StringUtils.trace(mbtPinData);
                break;
        }
    }



    /// @brief
    /// 	   PIN 입력 이벤트 패킷 분석 (SCS)
    private void parserEvent_SCS(int nEvent, byte[] btData){

        switch(nEvent){
            case 753697: // 비밀번호 진행위치 : 1바이트
            case 753700:
                int nLength = StringUtils.readInt(btData, 15, 2);
                nLength = 17 + nLength;

                mnInputPasswordPosition = StringUtils.readInt(btData, nLength, 1);
                Log.d(TAG,"input password position : " + mnInputPasswordPosition);
                break;
            case 753696:
                break;
            case 753699: // PIN 데이터 추출
                StringUtils.trace(btData);

                // The SCS layout skips two length-prefixed blocks starting at index 11. Example:
                // length 3 at index 11 moves the offset to 16, then length 4 at index 16 moves it
                // to 22, so the PIN length is read at 22 and its data starts at 24.
                int nOffset = 11;
                nOffset += StringUtils.readInt(btData, 11,2);
                nOffset += 2;

                nOffset += StringUtils.readInt(btData, nOffset,2);
                nOffset += 2;

                nLength = StringUtils.readInt(btData, nOffset,2);
                nLength = Math.max(0, Math.min(nLength, btData.length - (nOffset + 2)));

                mbtPinData = new byte[nLength];
                System.arraycopy(btData, nOffset+2, mbtPinData, 0, nLength);
                StringUtils.trace(mbtPinData);
                break;
            case 753698:
                // This event resets the input position to 0.
                mnInputPasswordPosition = 0;
                break;
        }
    }
    public DevicePinEventItem(int nEvent, byte[] btData, boolean bIsSCS){
        mEvent = nEvent;

        if(bIsSCS){
            parserEvent_SCS(nEvent, btData);
        }else{
            parserEvent(nEvent, btData);
        }
    }

    public void clearData(){
        // Overwrites the PIN buffer in place. getPinData returns that same array, so holders of it
        // see the wiped bytes.
        StringUtils.wipe(mbtPinData);
    }

    public int getEvent(){
        return mEvent;
    }

    public int getPasswordPosition(){
        return mnInputPasswordPosition;
    }

    public byte[] getPinData(){
        return mbtPinData;
    }
}
