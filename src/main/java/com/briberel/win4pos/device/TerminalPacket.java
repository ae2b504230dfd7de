/*
 * Builds the byte frames a POS sends to a payment terminal: single control bytes, fixed short
 * queries, a download request, a receipt print frame, and card, cash or wallet payment and cancel
 * requests. Framed messages start with STX, separate fields with FS, and end with ETX and a
 * trailing check byte. That byte is a constant for the two queries and is otherwise computed by
 * ByteSlicer.checksum. Except for the one- and three-byte control builders, each builder writes
 * into one of two static arrays shared by all calls, then copies the used prefix into a new array,
 * so a build must finish before another on the same array starts. Each built frame is passed to
 * StringUtils.logBytes before it is returned.
 */
package com.briberel.win4pos.device;

import text.StringConcat;
import app.matrix.ByteSlicer;

import format.TextSizer;



import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import amount.Amount;

import util.AppState;

import app.payment.core.StringUtils;

public class TerminalPacket {
    /**
     * Control bytes of the framing: STX opens a frame, FS ends each field, ETX closes the data
     * before the check byte, ENQ, ACK and NAK are sent alone, and makeDestroy sends DLE three
     * times.
     */
    public static byte ACK = (byte) 0x06;
    public static byte DLE = (byte) 0x10;
    public static byte ENQ = (byte) 0x05;
    public static byte EOT = (byte) 0x04;
    public static byte ETX = (byte) 0x03;
    public static byte FS = (byte) 0x1C;
    public static byte NAK = (byte) 0x15;
    public static byte STX = (byte) 0x02;
    static String TAG = "TerminalPacket";
    /**
     * Scratch buffer shared by the framed requests; a frame that would run past its 1024 bytes
     * makes the index or System.arraycopy throw.
     */
    public static byte[] packet = new byte[1024];
    /**
     * Separate buffer for print frames; 9068 bytes leave room for at most 9059 receipt bytes after
     * the 7-byte head and before the ETX and check byte.
     */
    public static byte[] printPacket = new byte[9068];

    public static byte[] makeENQ(){
        byte[] packet = new byte[1];
        packet[0] = ENQ;
        StringUtils.logBytes(packet);
        return packet;
    }

    /**
     * Three DLE bytes with no framing or check byte.
     */
    public static byte[] makeDestroy(){
        byte[] packet = new byte[3];
        for(int i = 0 ; i<packet.length; i++){
            packet[i] =  DLE;
        }
        StringUtils.logBytes(packet);
        return packet;
    }
    public static byte[] makeACK(){
        byte[] packet = new byte[1];
        packet[0] = ACK;
        StringUtils.logBytes(packet);
        return packet;
    }
    public static byte[] makeNAK(){
        byte[] packet = new byte[1];
        packet[0] = NAK;
        StringUtils.logBytes(packet);
        return packet;
    }

    /**
     * Only indexes 0 to 7 of the shared buffer are written and copied, so bytes left there by
     * earlier, longer frames never reach the result.
     */
    public static byte[] makeVerify(){
        packet[0] = STX;
        System.arraycopy("IS".getBytes(), 0, packet, 1, 2);
        packet[3] = FS;
        System.arraycopy("C".getBytes(), 0, packet, 4, 1);
        packet[5] = FS;
        packet[6] = ETX;
        packet[7] = 122; //고정 체크섬

        byte[] result = new byte[8];
        System.arraycopy(packet, 0, result, 0, 8);

        StringUtils.logBytes(result);
        return result;
    }

    /**
     * Same layout as makeVerify with sub-code D in place of C, which is why its constant check
     * byte is 125 rather than 122.
     */
    public static byte[] makeDeviceInfo(){
        packet[0] = STX;
        System.arraycopy("IS".getBytes(), 0, packet, 1, 2);
        packet[3] = FS;
        System.arraycopy("D".getBytes(), 0, packet, 4, 1);
        packet[5] = FS;
        packet[6] = ETX;
        packet[7] = 125; //고정 체크섬

        byte[] result = new byte[8];
        System.arraycopy(packet, 0, result, 0, 8);

        StringUtils.logBytes(result);
        return result;
    }

    /**
     * Layout by index: STX 0, DL 1-2, FS 3, caNo 4-13, FS 14, terminalId 15-24, FS 25, ETX 26,
     * check 27. Each id is copied at exactly 10 bytes, so extra bytes are cut off and an id
     * converting to fewer than 10 bytes makes System.arraycopy throw.
     */
    public static byte[] makePosDownload(String caNo, String terminalId) {
        packet[0] = STX;
        System.arraycopy("DL".getBytes(), 0, packet, 1, 2);
        packet[3] = FS;
        System.arraycopy(StringUtils.toBytes(caNo), 0, packet, 4, 10);
        packet[14] = FS;
        System.arraycopy(StringUtils.toBytes(terminalId), 0, packet, 15, 10);
        packet[25] = FS;
        packet[26] = ETX;
        packet[27] = ByteSlicer.checksum(packet, 28);

        byte[] result = new byte[28];
        System.arraycopy(packet, 0, result, 0, 28);

        StringUtils.logBytes(result);
        return result;
    }

    /**
     * Frame: STX, command F3, four-digit length, receipt bytes, ETX, check byte. For 150 receipt
     * bytes the length field is 0150 and the frame is 1+2+4+150+1+1 = 159 bytes. A receipt that
     * overflows printPacket throws inside the try, and the method returns null, so callers must
     * check for null.
     */
    public static byte[] makePrintReceipt(String receiptData) {
        try {

            printPacket[0] = STX;
            System.arraycopy("F3".getBytes(), 0, printPacket, 1, 2); //명령어

            // The length field counts bytes after toPrintBytes, not characters of receiptData, so
            // it matches what is actually sent.
            byte[] receiptBytes = StringUtils.toPrintBytes(receiptData);

            // %04d pads to four digits; because printPacket holds at most 9059 receipt bytes, the
            // count never needs a fifth digit.
            String lenTrnsAmt = String.format("%04d", receiptBytes.length);  //길이
            int destPos = 3;
            System.arraycopy(lenTrnsAmt.getBytes(), 0, printPacket, destPos, 4);
            destPos += 4;

            System.arraycopy(receiptBytes, 0, printPacket, destPos, receiptBytes.length);
            destPos += receiptBytes.length;

            printPacket[destPos++] = ETX;
            // The index destPos++ is evaluated first, so the checksum is given the full frame size,
            // check byte included, as makePosDownload passes 28.
            printPacket[destPos++] = ByteSlicer.checksum(printPacket, destPos);

            // destPos now equals the frame size, so only this receipt is copied; longer content
            // left in printPacket from an earlier call lies beyond it and is never sent.
            byte[] result = new byte[destPos];

            System.arraycopy(printPacket, 0, result, 0, result.length);
            StringUtils.logBytes(result);

            return result;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Formats the current clock as a 14-character string of year, month, day, hour, minute and
     * second.
     */
    private static String getTime(){
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddhhmmss");
        String strDT = dayTime.format(new Date(time));
        return strDT;
    }


    /**
     * The first fields sit at fixed indexes: command 1-2, caNo 4-13, installment months 15-16,
     * total amount from 18. From there the cursor i tracks a variable layout of FS-separated
     * fields, many of which stay empty when extramap lacks their key. For a cancel (isApproval
     * false), extramap must be non-null and hold APPROVAL_NUM_CANCEL and APPROVAL_DATE_CANCEL,
     * because both are read without a null check.
     */
    public static byte[] makeTerminalPay(String kindPg, boolean isApproval, String caNo, int installmentMon,
                                         Amount transAmt, String orgAplDate,
                                         HashMap<String, String> extramap)
    {
        String barcodeType = "R";

        if(extramap == null){

        }else{
            if(extramap.containsKey("BARCODE_TYPE")){
                barcodeType = extramap.get("BARCODE_TYPE");
            }

        }

        packet[0] = STX;

        System.arraycopy(getPayTypeDiv(kindPg, isApproval), 0, packet, 1, 2);
        packet[3] = FS;

        System.arraycopy(StringUtils.toBytes(caNo), 0, packet, 4, 10);//가맹점번호

        packet[14] = FS;
        // Installment months as two digits, so 3 becomes 03; only two bytes are copied, so a value
        // of 100 or more is cut to its first two digits.
        System.arraycopy(StringUtils.toBytes(String.format("%02d", installmentMon)), 0, packet, 15, 2);//할부개월
        packet[17] = FS;
        // toPlainString keeps the total free of exponent notation; its length varies, which is why
        // every later position comes from the cursor i.
        String strTotAmt = transAmt.getTotal().toPlainString();
        byte[] temp_amt = StringUtils.toBytes(strTotAmt);
        System.arraycopy(temp_amt, 0, packet, 18, temp_amt.length);//전체금액

        int i = 18 + temp_amt.length;
        packet[i++] = FS;

        // The service charge field is always the single digit 0.
        byte[] temp_zero = StringUtils.toBytes("0");
        System.arraycopy(temp_zero, 0, packet, i, temp_zero.length);//봉사료
        i += temp_zero.length;
        packet[i++] = FS;

        // Cancels for KAKAOPAY and PAYCO send a 9-space company code, the padded total and a
        // 9-space MPMID; every other case sends the padded customer discount, card benefit and
        // merchant coupon.
        if (!isApproval) {
            //취소
            if("KAKAOPAY".equals(kindPg) || "PAYCO".equals(kindPg)){
                byte[] temp_comp_Code = StringUtils.toBytes(StringUtils.spaces(9));    //회사코드
                System.arraycopy(temp_comp_Code, 0, packet, i, temp_comp_Code.length);
                i += temp_comp_Code.length;

                //전체금액
                String strBarCodeField2 = TextSizer.pad(strTotAmt, "000000000");
                byte[] _temp_amt2 = StringUtils.toBytes(strBarCodeField2);
                System.arraycopy(_temp_amt2, 0, packet, i, _temp_amt2.length);
                i += _temp_amt2.length;

                byte[] temp_mpmid = StringUtils.toBytes(StringUtils.spaces(9));    //MPMID
                System.arraycopy(temp_mpmid, 0, packet, i, temp_mpmid.length);
                i += temp_mpmid.length;
            }else{
                //고객할인금액
                String strTotAmt2 = transAmt.getCustomerDiscount().toPlainString();
                String strBarCodeField2 = TextSizer.pad(strTotAmt2, "000000000");
                byte[] _temp_amt2 = StringUtils.toBytes(strBarCodeField2);
                System.arraycopy(_temp_amt2, 0, packet, i, _temp_amt2.length);
                i += _temp_amt2.length;


                //카드사혜택금액
                String strBarCodeField3 = TextSizer.pad(transAmt.getCardBenefit().toString(), "000000000");
                byte[] _temp_amt3 = StringUtils.toBytes(strBarCodeField3);
                System.arraycopy(_temp_amt3, 0, packet, i, _temp_amt3.length);
                i += _temp_amt3.length;


                //가맹쿠폰금액
                String strBarCodeField4 = TextSizer.pad(transAmt.getMerchantCoupon().toString(), "000000000");
                byte[] _temp_amt4 = StringUtils.toBytes(strBarCodeField4);
                System.arraycopy(_temp_amt4, 0, packet, i, _temp_amt4.length);
                i += _temp_amt4.length;
            }

        } else {
            //고객할인금액
            String strTotAmt2 = transAmt.getCustomerDiscount().toPlainString();
            String strBarCodeField2 = TextSizer.pad(strTotAmt2, "000000000");
            byte[] _temp_amt2 = StringUtils.toBytes(strBarCodeField2);
            System.arraycopy(_temp_amt2, 0, packet, i, _temp_amt2.length);
            i += _temp_amt2.length;


            //카드사혜택금액
            String strBarCodeField3 = TextSizer.pad(transAmt.getCardBenefit().toString(), "000000000");
            byte[] _temp_amt3 = StringUtils.toBytes(strBarCodeField3);
            System.arraycopy(_temp_amt3, 0, packet, i, _temp_amt3.length);
            i += _temp_amt3.length;


            //가맹쿠폰금액
            String strBarCodeField4 = TextSizer.pad(transAmt.getMerchantCoupon().toString(), "000000000");
            byte[] _temp_amt4 = StringUtils.toBytes(strBarCodeField4);
            System.arraycopy(_temp_amt4, 0, packet, i, _temp_amt4.length);
            i += _temp_amt4.length;
        }


        packet[i++] = FS;


        if(!isApproval){
            // The original approval number is copied at whatever byte length it converts to.
            byte[] temp_orgNo = StringUtils.toBytes(extramap.get("APPROVAL_NUM_CANCEL"));
            System.arraycopy(temp_orgNo, 0, packet, i, temp_orgNo.length); //TODO::문자열 체크 필요함.(개행체크)
            i += (temp_orgNo.length);
        }
        packet[i++] = FS; //한칸 남김(Backup 원거래 승인번호)

        if(!isApproval){
            // A date that is not exactly 8 characters long is first passed to
            // StringUtils.formatDate; exactly 8 bytes are then copied, so a result shorter than 8
            // bytes makes System.arraycopy throw.
            String data = extramap.get("APPROVAL_DATE_CANCEL");
            if(8 != data.length()){
                data = StringUtils.formatDate(data);
            }
            byte[] temp_orgAplDate = StringUtils.toBytes(data);//취소의 경우 (원거래 승인일자)
            System.arraycopy(temp_orgAplDate, 0, packet, i, 8); //TODO::문자열 체크 필요함.
            i += 8;
        }
        packet[i++] = FS;//영수증 출력여부

        // The receipt-print flag is 1 only when CAT_RECEIPT_PRINT is exactly "1"; a missing key,
        // any other value or a null map give 2.
        if(null != extramap){
            if(extramap.containsKey("CAT_RECEIPT_PRINT")){
                if ("1".equals(extramap.get("CAT_RECEIPT_PRINT"))){
                    packet[i++] = '1';//영수증 출력여부
                } else {
                    packet[i++] = '2';//영수증 출력여부
                }
            }else{
                packet[i++] = '2';//영수증 출력여부
            }
        }else{
            packet[i++] = '2';//영수증 출력여부
        }

        packet[i++] = FS;
        if(null != extramap){
            if(extramap.containsKey("USC_MUF")){
                String usc_muf_string = extramap.get("USC_MUF");

                // A USC_MUF value of 4 characters or fewer is dropped and the field left empty;
                // longer values are copied whole.
                if(4 < usc_muf_string.length()){
                    byte[] temp_muf = StringUtils.toBytes(usc_muf_string); //현금영수증 타입 사용자구분여부
                    System.arraycopy(temp_muf, 0, packet, i, temp_muf.length);
                    i += temp_muf.length;
                }
            }
        }

        packet[i++] = FS;
        if(null != extramap){
            if(extramap.containsKey("TYPE_CANCEL")){
                String typeCancel = extramap.get("TYPE_CANCEL");

                // Only the first byte of TYPE_CANCEL is sent; an empty value would make the
                // one-byte copy throw.
                byte[] temp = StringUtils.toBytes(typeCancel);
                System.arraycopy(temp, 0, packet, i, 1);
                i += 1;
            }
        }
        packet[i++] = FS; //한칸 남김(입력방법구분 예비 (L/N))

        // Exactly 8 bytes of orgAplDate are copied, so it must convert to at least 8 bytes.
        byte[] temp_today = StringUtils.toBytes(orgAplDate);//요청일자
        System.arraycopy(temp_today, 0, packet, i, 8); //TODO::문자열 체크 필요함.(개행체크)
        i += 8;
        packet[i++] = FS;

        if(null != extramap){
            // INPUT_DATA is sent only for CASH; other kinds leave this field empty.
            if("CASH".equals(kindPg)){
                if(extramap.containsKey("INPUT_DATA")){
                    String p_data = extramap.get("INPUT_DATA");
                    byte[] temp_input = StringUtils.toBytes(p_data);
                    System.arraycopy(temp_input, 0, packet, i, temp_input.length);
                    i += temp_input.length;
                }
            }
        }
        packet[i++] = FS;


        // Four-character wallet code with space padding. It stays empty for CARD, UCARD, CASH and
        // any kind not matched below, which leaves the field blank, changes the medium default and
        // skips the QSP type byte.
        String cmd_div_string = "";
        if("KAKAOPAY".equals(kindPg)){
            cmd_div_string  = "KP  ";
        }else if("ZEROPAY".equals(kindPg)){
            cmd_div_string  = "ZP  ";
        }else if("ALIPAY".equals(kindPg)){
            cmd_div_string  = "PA  ";
        }else if("WECHATPAY".equals(kindPg)){
            cmd_div_string  = "PW  ";
        }else if("PAYCO".equals(kindPg)){
            cmd_div_string  = "PC  ";
        }else if("LPAY".equals(kindPg)){
            cmd_div_string  = "LP  ";
        }else if(AppState.PAY_AL01.equals(kindPg)){ //QSP 결제
            cmd_div_string  = "AL01";
        }else if(AppState.PAY_AL02.equals(kindPg)){ //QSP 결제
            cmd_div_string  = "AL02";
        }

        if(!StringUtils.isEmpty(cmd_div_string)){
            byte[] pay_div_string_byte = StringUtils.toBytes(cmd_div_string);
            System.arraycopy(pay_div_string_byte, 0, packet, i ,4);

            i += 4;
        }

        packet[i++] = FS;

        // The medium default is B when a wallet code was set, else StringUtils.blankField(1).
        // Trace: KAKAOPAY with neither BARCODE_DATA nor REFERENCE_NO sends B, CARD with the same
        // map sends the blank field, and any kind with REFERENCE_NO but no BARCODE_DATA sends K.
        String medDefault = "B";
        if(StringUtils.isEmpty(cmd_div_string)){
            medDefault = StringUtils.blankField(1);
        }

        String med = "B"; //매체 구분자


        if(null != extramap){
            if(extramap.containsKey("BARCODE_DATA")){
                med = "B";
            } else if(extramap.containsKey("REFERENCE_NO")) {
                med = "K";
            } else {
                med = medDefault;
            }
        } else {
            med = medDefault;
        }

        byte[] medium = StringUtils.toBytes(med);   //매체구분
        System.arraycopy(medium, 0, packet, i, medium.length);
        i += medium.length;
        packet[i++] = FS;


        String _barcode = "";

        // Approvals send BARCODE_DATA only. Cancels fall back to REFERENCE_NO when there is no
        // barcode, except under the LP code. A reference of at most 12 characters that does not
        // already contain REFNO goes to StringConcat.concat with REFNO and =, so a 12-character
        // reference is wrapped and a 13-character one is sent unchanged.
        if(null != extramap){
            if(isApproval){
                if(extramap.containsKey("BARCODE_DATA")){
                    _barcode = extramap.get("BARCODE_DATA");
                }
            }else{
                if(extramap.containsKey("BARCODE_DATA")){
                    _barcode = extramap.get("BARCODE_DATA");
                }else if(extramap.containsKey("REFERENCE_NO")){
                    if(!cmd_div_string.contains("LP")){
                        _barcode = extramap.get("REFERENCE_NO");
                        if(12 >= _barcode.length() && !_barcode.contains("REFNO")){
                            _barcode = StringConcat.concat("REFNO", _barcode, "=");  //REFNO 접두어를 붙여줌.
                        }
                    }

                }
            }
        }

        if(!StringUtils.isBlank(_barcode)){
            byte[] _pack_barcode = StringUtils.toBytes(_barcode);
            System.arraycopy(_pack_barcode, 0, packet, i ,_pack_barcode.length);
            i += _pack_barcode.length;
        }

        packet[i++] = FS;

        // A positive affiliate amount fills the field after the barcode with S, 10 spaces and
        // exactly 8 bytes of the padded amount; a zero or negative amount leaves that field empty.
        if(0.0 < transAmt.getAffiliateAmount().doubleValue()) {
            byte[] TERMINAL_SELECT = StringUtils.toBytes("S");
            System.arraycopy(TERMINAL_SELECT, 0, packet, i, 1);
            i += 1;

            byte[] AFLIATE_CODE = StringUtils.spaces(10).getBytes();
            System.arraycopy(AFLIATE_CODE, 0, packet, i, 10);
            i += 10;

            byte[] AFLIATE_AMT = TextSizer.pad(transAmt.getAffiliateAmount().toString(), "00000000").getBytes();
            System.arraycopy(AFLIATE_AMT, 0, packet, i, 8);
            i += 8;
        }

        // Non-CASH requests add four empty fields, the CPS flag N, and a field holding a one-byte
        // payment type, filled only for AL01 or AL02 cancels that carry a barcode. CASH skips this
        // whole block, so its frame has six fewer separators.
        if(!"CASH".equals(kindPg)){

            packet[i++] = FS;
            packet[i++] = FS;

            packet[i++] = FS;
            packet[i++] = FS;

            byte[] temp_merchant_cps = StringUtils.toBytes("N");  //가맹CPS여부
            System.arraycopy(temp_merchant_cps, 0, packet, i, 1);
            i += 1;
            packet[i++] = FS;

            if(!isApproval) {
                if (!StringUtils.isBlank(cmd_div_string) && (!StringUtils.isBlank(_barcode))) {
                    if (cmd_div_string.equals("AL01") || cmd_div_string.equals("AL02")) {  //QSP의 경우 처리
                        byte[] temp_ssg_div = getSimplePayType(kindPg);  // 결제수단 구분코드
                        System.arraycopy(temp_ssg_div, 0, packet, i, 1);
                        i += 1;
                    }
                }
            }

            packet[i++] = FS;

        }

        packet[i++] = FS;

        packet[i++] = ETX;
        // The index i++ is evaluated first, so the checksum is given the full frame size.
        packet[i++] = ByteSlicer.checksum(packet, i);

        byte[] result = new byte[i];

        System.arraycopy(packet, 0, result, 0, i);

        // This runs after the copy, so whatever clear does to the shared buffer cannot alter
        // result.
        StringUtils.clear(packet);  //packet 초기화

        StringUtils.logBytes(result);

        return result;
    }

    /**
     * Two-byte command by kind: CARD D6/D7, UCARD D8/D9, CASH K6/K7, and any other kind, wallets
     * included, P6/P7. The first of each pair is for approvals and the second for cancels.
     */
    private static byte[]  getPayTypeDiv(String kindPg, boolean isApproval){

        String div_cmd = "";
        if("CARD".equals(kindPg)){
            if(isApproval){
                div_cmd = "D6";
            }else{
                div_cmd = "D7";
            }
        }else if("UCARD".equals(kindPg)){
            if(isApproval){
                div_cmd = "D8";
            }else{
                div_cmd = "D9";
            }
        }
        else if("CASH".equals(kindPg)){
            if(isApproval){
                div_cmd = "K6";
            }else{
                div_cmd = "K7";
            }
        }else{
            if(isApproval){
                div_cmd = "P6";
            }else{
                div_cmd = "P7";
            }

        }

        byte[] payDiv = new byte[2];
        System.arraycopy(StringUtils.toBytes(div_cmd), 0, payDiv, 0, payDiv.length);

        return payDiv;
    }

    /**
     * One-byte payment type for the QSP cancel field; kinds not listed, null included, map to B.
     */
    private static byte[]  getSimplePayType(String kindPg){
        byte[] p_type;
        if("KAKAOPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("K");
        }else if("ZEROPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("Z");
        }else if("PAYCO".equals(kindPg)){
            p_type = StringUtils.toBytes("P");
        }else if("SSG".equals(kindPg)){
            p_type = StringUtils.toBytes("S");
        }else if("ALIPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("Q");
        }else if("WECHATPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("W");
        }else if("NAVERPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("N");
        }else if("CARD".equals(kindPg)){
            p_type = StringUtils.toBytes("C");
        }else if("LPAY".equals(kindPg)){
            p_type = StringUtils.toBytes("Y");
        }
        else{
            p_type = StringUtils.toBytes("B");
        }

        return p_type;
    }



}
