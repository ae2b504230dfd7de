/*
 * Wraps the native iPos_JniLib library: most methods are synchronized natives, and three Java
 * wrappers, CreditAuth, CreditCacel and CreditNetCacel, turn positional String arguments into a
 * 45-slot request array, call CreditTransaction_14_45_73 and copy 22 slots of its 73-slot reply
 * into the caller's results array. InitWithConfig must run before the wrappers, since it stores
 * the domain, port and sign they read from instance fields. Each wrapper draws a fresh number from
 * a per-instance serial counter before its native call. The public constants name positions in
 * result arrays of each kind.
 */
package fdk.jni;

public class iPos {
    
    /**
     * Each group pairs a *_RESULT_ARRAY_COUNT with indices 0 to count-1; CREDIT, for example, has
     * a count of 23 and indices 0 through 22. They are public for callers, and within this class
     * only CREDIT_TRAN_TIME is read.
     */
    public static final int SEND_REQ_RESULT_ARRARY_COUNT = 1;
    public static final int SEND_REQ_RECV_MSG = 0;
    
    /**
     * The CREDIT indices match where the credit wrappers write: CREDIT_RES_CODE (1) receives reply
     * slot 11 and CREDIT_TRAN_TIME (21) receives reply slot 8, while CREDIT_CHECKCARD_FLAG (22) is
     * not written by those wrappers.
     */
    public static final int CREDIT_RESULT_ARRAY_COUNT = 23;
    public static final int CREDIT_PRINT_FLAG = 0;
    public static final int CREDIT_RES_CODE = 1;
    public static final int CREDIT_AUTH_NUMBER = 2;
    public static final int CREDIT_AUTH_DATE = 3;
    public static final int CREDIT_MERCHANT_NUMBER_INDEX = 4;
    public static final int CREDIT_DDC_FLAG = 5;
    public static final int CREDIT_DDC_NUMBER = 6;
    public static final int CREDIT_RESPONSE_MSG = 7;
    public static final int CREDIT_CARD_NAME = 8;
    public static final int CREDIT_ISSUER_CODE = 9;
    public static final int CREDIT_ISSUER_NAME = 10;
    public static final int CREDIT_ACQUIRER_CODE = 11;
    public static final int CREDIT_ACQUIEER_NAME = 12;
    public static final int CREDIT_GIFTCARD_BALANCE = 13;
    public static final int CREDIT_NOTICE = 14;
    public static final int CREDIT_POINT_RES_CODE = 15;
    public static final int CREDIT_POINT_MEMBER_NAME = 16;
    public static final int CREDIT_POINT_ADD_VALUE = 17;
    public static final int CREDIT_POINT_SAVED_VALUE = 18;
    public static final int CREDIT_POINT_USABLE_VALUE = 19;
    public static final int CREDIT_BROAD_MSG = 20;
    public static final int CREDIT_TRAN_TIME = 21;
    public static final int CREDIT_CHECKCARD_FLAG = 22;
    
    public static final int CASHRECEIPT_RESULT_ARRAY_COUNT = 9;
    public static final int CASHRECEIPT_OUT_PRINT_FLAG = 0;
    public static final int CASHRECEIPT_OUT_RES_CODE = 1;
    public static final int CASHRECEIPT_OUT_AUTH_NUMBER = 2;
    public static final int CASHRECEIPT_OUT_AUTH_DATE = 3;
    public static final int CASHRECEIPT_OUT_BUSINESS_NUMBER = 4;
    public static final int CASHRECEIPT_OUT_RES_MSG = 5;
    public static final int CASHRECEIPT_OUT_BROAD_MSG = 6;
    public static final int CASHRECEIPT_OUT_USER_CODE = 7;
    public static final int CASHRECEIPT_OUT_USER_DATA = 8;
    
    public static final int CHECKS_RESULT_ARRAY_COUNT = 5;
    public static final int CHECKS_PRINT_FLAG = 0;
    public static final int CHECKS_RES_CODE = 1;
    public static final int CHECKS_RES_DATE = 2;
    public static final int CHECKS_RES_MSG1 = 3;
    public static final int CHECKS_RES_MSG2 = 4;
    
    public static final int SIGNBMP_RESULT_ARRAY_COUNT = 1;
    public static final int SIGNBMP_SIGN_DATA = 0;
    
    public static final int QREMV_RESULT_ARRAY_COUNT = 12;
    public static final int QREMV_OUT_Credit_info_37 = 0;
    public static final int QREMV_OUT_Credit_input_type_1 = 1;
    public static final int QREMV_OUT_ICTransactionUniqueNumber_12 = 2;
    public static final int QREMV_OUT_ICDataVersion_2 = 3;
    public static final int QREMV_OUT_ICCHIPBrand_1 = 4;
    public static final int QREMV_OUT_ICPanSequenceNumber_2 = 5;
    public static final int QREMV_OUT_ICAPI_16 = 6;
    public static final int QREMV_OUT_ICFallbackReasonCode_1 = 7;
    public static final int QREMV_OUT_ICIAD_64 = 8;
    public static final int QREMV_OUT_ICDFN_32 = 9;
    public static final int QREMV_OUT_ICISR_40 = 10;
    public static final int QREMV_OUT_ICChipData_120 = 11;
    
    static {
        try {
            // Runs when the class is first initialized, so the native methods below resolve
            // against iPos_JniLib; an Exception thrown here is printed instead of propagated.
            System.loadLibrary("iPos_JniLib");
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    /**
     * Set only by InitWithConfig; until it runs, the credit wrappers pass a null domain, port 0
     * and a null sign to the native call.
     */
    private String m_strDomain;
    private int m_iPort;
    private String m_strDeveloperSign;
    /**
     * Starts at 0, so the first request built by a wrapper carries serial 1.
     */
    private int m_iTransactionSerialNumber = 0;
    
    public iPos() {
        
    }
    
    // Serial number wraps around below 1000000
    private int GetTransactionSerialNumberNext() {
        // After 999999 the next value is (999999 + 1) % 1000000 = 0, so values stay within
        // 0..999999 and 0 is issued once per cycle.
        m_iTransactionSerialNumber = ( m_iTransactionSerialNumber + 1 ) % 1000000;
        return m_iTransactionSerialNumber;
    }
    
    public int CreditAuth( String field5, String field13, String field14, String field15, String field17, String field18, String field19, String field29, String field30, String field31,
            String combinedField, String[] results ) {
        // The results array must hold at least 22 elements because indices up to 21 are written; a
        // length of 21 returns -102 before any serial number is consumed.
        if ( results.length <= CREDIT_TRAN_TIME )
            return -102;
        
        // Request slots not assigned below, such as 0, 1, 4 and 8, stay null and reach the native
        // call as null.
        String[] inAeryData = new String[45];
        String[] outArrayData = new String[73];
        
        // The code in slot 3 is the same string later passed as the ssTN argument, here a single
        // space; the cancel wrappers use "D2" with "0" or "7" in the same way.
        inAeryData[2] = "D1";
        inAeryData[3] = " ";
        inAeryData[5] = field5;
        inAeryData[6] = "Contoso";
        inAeryData[7] = m_strDeveloperSign;
        // Each call advances the shared counter, whether or not the native call later succeeds.
        inAeryData[9] = String.valueOf( GetTransactionSerialNumberNext() );
        inAeryData[13] = field13;
        inAeryData[14] = field14;
        inAeryData[15] = field15;
        inAeryData[17] = field17;
        inAeryData[18] = field18;
        inAeryData[19] = field19;
        inAeryData[29] = field29;
        inAeryData[30] = field30;
        inAeryData[31] = field31;
        
        // combinedField must be non-null, since length() is called on it. It is split only when
        // longer than 36 characters: for length 40, slots 41 to 44 get ranges 0-2, 2-4, 4-36 and
        // 36-40, that is 2, 2, 32 and 4 characters. At 36 or fewer those slots stay null.
        int n = combinedField.length();
        if ( 36 < n ) {
            inAeryData[41] = combinedField.substring( 0, 2 );
            inAeryData[42] = combinedField.substring( 2, 4 );
            inAeryData[43] = combinedField.substring( 4, 36 );
            inAeryData[44] = combinedField.substring( 36, n );
        }
        
        // The native return code is passed back unchanged, and the reply slots below are copied
        // whatever its value.
        int ret = CreditTransaction_14_45_73( m_strDomain, m_iPort, " ", inAeryData, outArrayData );
        
        // Copies reply slots into the CREDIT_* positions; results[7] joins slots 47 and 48 and
        // results[20] joins slots 67 to 70, and Java string concatenation renders any null part as
        // the text "null".
        results[0] = outArrayData[10];
        results[1] = outArrayData[11];
        results[2] = outArrayData[41];
        results[3] = outArrayData[42];
        results[4] = outArrayData[44];
        results[5] = outArrayData[45];
        results[6] = outArrayData[46];
        results[7] = outArrayData[47] + outArrayData[48];
        results[8] = outArrayData[49];
        results[9] = outArrayData[50];
        results[10] = outArrayData[51];
        results[11] = outArrayData[52];
        results[12] = outArrayData[53];
        results[13] = outArrayData[54];
        results[14] = outArrayData[55];
        results[15] = outArrayData[62];
        results[16] = outArrayData[63];
        results[17] = outArrayData[64];
        results[18] = outArrayData[65];
        results[19] = outArrayData[66];
        results[20] = outArrayData[67] + outArrayData[68] + outArrayData[69] + outArrayData[70];
        results[21] = outArrayData[8];
        return ret;
    }
    
    /**
     * Builds the same request as CreditAuth but with "D2" and "0", and also fills slots 20 and 21
     * from field20 and field21; the reply is mapped identically.
     */
    public int CreditCacel( String field5, String field20, String field21, String field13, String field14, String field15, String field17, String field18, String field19, String field29,
            String field30, String field31, String combinedField, String[] results ) {
        if ( results.length <= CREDIT_TRAN_TIME )
            return -102;
        
        String[] inAeryData = new String[45];
        String[] outArrayData = new String[73];
        
        inAeryData[2] = "D2";
        inAeryData[3] = "0";
        inAeryData[5] = field5;
        inAeryData[6] = "Contoso";
        inAeryData[7] = m_strDeveloperSign;
        inAeryData[9] = String.valueOf( GetTransactionSerialNumberNext() );
        inAeryData[13] = field13;
        inAeryData[14] = field14;
        inAeryData[15] = field15;
        inAeryData[17] = field17;
        inAeryData[18] = field18;
        inAeryData[19] = field19;
        // Only this wrapper sets slot 20; CreditNetCacel leaves it null.
        inAeryData[20] = field20;
        inAeryData[21] = field21;
        inAeryData[29] = field29;
        inAeryData[30] = field30;
        inAeryData[31] = field31;
        
        int n = combinedField.length();
        if ( 36 < n ) {
            inAeryData[41] = combinedField.substring( 0, 2 );
            inAeryData[42] = combinedField.substring( 2, 4 );
            inAeryData[43] = combinedField.substring( 4, 36 );
            inAeryData[44] = combinedField.substring( 36, n );
        }
        
        int ret = CreditTransaction_14_45_73( m_strDomain, m_iPort, "0", inAeryData, outArrayData );
        
        results[0] = outArrayData[10];
        results[1] = outArrayData[11];
        results[2] = outArrayData[41];
        results[3] = outArrayData[42];
        results[4] = outArrayData[44];
        results[5] = outArrayData[45];
        results[6] = outArrayData[46];
        results[7] = outArrayData[47] + outArrayData[48];
        results[8] = outArrayData[49];
        results[9] = outArrayData[50];
        results[10] = outArrayData[51];
        results[11] = outArrayData[52];
        results[12] = outArrayData[53];
        results[13] = outArrayData[54];
        results[14] = outArrayData[55];
        results[15] = outArrayData[62];
        results[16] = outArrayData[63];
        results[17] = outArrayData[64];
        results[18] = outArrayData[65];
        results[19] = outArrayData[66];
        results[20] = outArrayData[67] + outArrayData[68] + outArrayData[69] + outArrayData[70];
        results[21] = outArrayData[8];
        return ret;
    }
    
    /**
     * Same as CreditCacel except that it uses code "7" and carries only field21, in slot 21.
     */
    public int CreditNetCacel( String field5, String field21, String field13, String field14, String field15, String field17, String field18, String field19, String field29, String field30,
            String field31, String combinedField, String[] results ) {
        if ( results.length <= CREDIT_TRAN_TIME )
            return -102;
        
        String[] inAeryData = new String[45];
        String[] outArrayData = new String[73];
        
        inAeryData[2] = "D2";
        inAeryData[3] = "7";
        inAeryData[5] = field5;
        inAeryData[6] = "Contoso";
        inAeryData[7] = m_strDeveloperSign;
        inAeryData[9] = String.valueOf( GetTransactionSerialNumberNext() );
        inAeryData[13] = field13;
        inAeryData[14] = field14;
        inAeryData[15] = field15;
        inAeryData[17] = field17;
        inAeryData[18] = field18;
        inAeryData[19] = field19;
        inAeryData[21] = field21;
        inAeryData[29] = field29;
        inAeryData[30] = field30;
        inAeryData[31] = field31;
        
        int n = combinedField.length();
        if ( 36 < n ) {
            inAeryData[41] = combinedField.substring( 0, 2 );
            inAeryData[42] = combinedField.substring( 2, 4 );
            inAeryData[43] = combinedField.substring( 4, 36 );
            inAeryData[44] = combinedField.substring( 36, n );
        }
        
        // "7" matches the value placed in slot 3, as in the other two wrappers.
        int ret = CreditTransaction_14_45_73( m_strDomain, m_iPort, "7", inAeryData, outArrayData );
        
        results[0] = outArrayData[10];
        results[1] = outArrayData[11];
        results[2] = outArrayData[41];
        results[3] = outArrayData[42];
        results[4] = outArrayData[44];
        results[5] = outArrayData[45];
        results[6] = outArrayData[46];
        results[7] = outArrayData[47] + outArrayData[48];
        results[8] = outArrayData[49];
        results[9] = outArrayData[50];
        results[10] = outArrayData[51];
        results[11] = outArrayData[52];
        results[12] = outArrayData[53];
        results[13] = outArrayData[54];
        results[14] = outArrayData[55];
        results[15] = outArrayData[62];
        results[16] = outArrayData[63];
        results[17] = outArrayData[64];
        results[18] = outArrayData[65];
        results[19] = outArrayData[66];
        results[20] = outArrayData[67] + outArrayData[68] + outArrayData[69] + outArrayData[70];
        results[21] = outArrayData[8];
        return ret;
    }
    
    /**
     * Every native method here is synchronized on the instance, so calls on one iPos run one at a
     * time, while separate instances do not block each other.
     */
    public synchronized native int SendRequest( String strSend, String[] strReceiveArray, String strAddr, int nPort );
    
    public synchronized native int SendRequest_SelectLine( String strSend, String[] strReceiveArray, String strAddr, int nPort, int nVanLineIndex );
    
    public synchronized native int SendRequestByte( byte[] pSendData, int nSendDataSize, byte[] pRecvData, int nRecvBufSize, String strIpAddress, int nPortNumber );
    
    /**
     * Unlike the other SendRequest variants, this one takes no address or port; it takes a line
     * index and a timeout instead.
     */
    public synchronized native int SendRequestByte_SelectLine( byte[] pSendData, int nSendDataSize, byte[] pRecvData, int nRecvBufSize, int nVanLineIndex, int nTimeOut );
    
    public synchronized native int Thread_Usable();
    
    public synchronized native int Thread_Init( int nThreadCount );
    
    public synchronized native int Thread_Destroy();
    
    /**
     * Stores domain, port and sign in the fields the credit wrappers read, and always returns 0.
     */
    public int InitWithConfig( String domain, int port, String sign, String ip ) {
        m_strDomain = domain;
        m_iPort = port;
        m_strDeveloperSign = sign;
        return 0;
    }
    
    /**
     * Returns the last serial issued without advancing the counter, or 0 before any credit wrapper
     * has run.
     */
    public int GetTransactionSerialNumber() {
        return m_iTransactionSerialNumber;
    }
    
    /**
     * Overloads the Java CreditAuth above; the parameter lists differ, since this one takes an int
     * port and an int line number, so the compiler picks by argument types. Domain and port come
     * from the caller here, not from InitWithConfig.
     */
    public synchronized native int CreditAuth( String domain, int port, int vanLineNo, String transactionType, String carNumber, String amount1, String amount2,
            String amount3, String shopPrice, String shopTax, String shopServicePrice, String expiration, String instM, String progM, String mosNumber,
            String[] receiveArray );
    
    public synchronized native int CreditCancel( String domain, int port, int vanLineNo, String transactionType, String carNumber, String amount1, String amount2,
            String shopPrice, String shopTax, String shopServicePrice, String expiration, String instM, String progM, String mosNumber, String originalNumber,
            String originalDate, String mosNumber2, String[] receiveArray );
    
    /**
     * The native call shared by all three credit wrappers, which pass a 45-slot request and then
     * read the reply from the 73-slot array they supplied.
     */
    public synchronized native int CreditTransaction_14_45_73( String domain, int port, String ssTN, String[] strSendArray, String[] strReceiveArray );
    
    public synchronized native int CashReceiptAuthWithUser( String domain, int port, int vanLineNo, String identity1, String carNumber, String amount1,
            String amount2, String amount3, String paymentType, String shopPrice, String shopTax, String shopServicePrice, String cashReceiptNo, String number,
            String[] receiveArray );
    
    public synchronized native int CashReceiptCancelExWithUser( String domain, int port, int vanLineNo, String identity1, String identity2, String carNumber,
            String amount1, String amount2, String transactionType, String shopPrice, String shopTax, String shopServicePrice, String empty, String originalNumber,
            String originalDate, String number, String number2, String userInfo, String[] receiveArray );
    
    public synchronized native int Checks( String domain, int port, int vanLineNo, String carNumber, String empty1, String empty2, String person, String state,
            String birthday1, String empty3, String company, String empty4, String empty5, String[] receiveArray );
    
    public synchronized native int GetVersion( String[] ver );
    
    public synchronized native int HexStringToByteArray( String hex, byte[] byteArray, int byteLen );
    
    public synchronized native int StringToByteArray( String str, byte[] byteArray, int byteLen );
    
    public synchronized native int SIGNBMPDataToDSCData( byte[] dscData, String signDataKey, String[] receiveArray );
    
    public synchronized native int SIGNBMPToDSCData( String signPath, String signDataKey, String[] receiveArray );
    
    /**
     * Unlike the other transaction methods, the port is passed as a String here.
     */
    public synchronized native int QREmvReadInfoIC( String domain, String port, String stringData, String qrData, String[] receiveArray );
    
}
