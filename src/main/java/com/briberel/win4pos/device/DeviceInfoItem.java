/*
 * Holds the identity and state of a card reader: model name, firmware version, reader serial,
 * hardware type, usage count, battery level, log-on details and terminal results. The byte-array
 * constructors pick a parser by a type code. Each parser walks a packet of length-prefixed or
 * separator-delimited fields and writes the shared fields that the getters later return. The other
 * constructors only set padded defaults or the company and product numbers. getModelName and
 * getDeviceVersion left-pad short values and store the padded result, and clear() nulls most
 * identity fields.
 */
package com.briberel.win4pos.device;

import android.util.Log;

import util.DeviceConstants;
import app.payment.core.StringUtils;
import codec.ByteConverter;


public class DeviceInfoItem {
	
	/**
	 * Log tag used by the Log calls in init and init_T.
	 */
	String TAG = "DeviceInfoItem";
	/**
	 * Public, non-final and static, so a change made through any reference is seen by
	 * getPOSSerialNum on every instance.
	 */
	public static String POSSerialNum = "#WIN4POSMBLA";

	public static String POSVersion = "1001";
	/**
	 * Type codes read by the five-argument constructor: 0 goes to init_T, 1 to init_S, 2 to
	 * init_E, 3 to init_Logon and 4 to init_Terminal. Any other value leaves the field defaults
	 * unchanged.
	 */
	public static final int TYPE_INFO		= 0;
	public static final int TYPE_STATUS		= 1;
	public static final int TYPE_EVENT		= 2;
	public static final int TYPE_LOGON		= 3;
	public static final int TYPE_TERMINAL	= 4;	// 단말기 응답 결과 해석


	/**
	 * Blank placeholders of fixed widths (12, 10 and 2) that stay in place until a parser or
	 * setter replaces them.
	 */
	String _modelName = StringUtils.blank(12);
	String _DongleSerial = StringUtils.blank(10);
	String _hwType = StringUtils.blank(2);
	private int _UsedCount = 0;
	private String ProductNum = 	"";
	private String CatId 	 =  "        ";
	private String CompanyNum =		"";
	private String DeviceVersion 	= "";
	
	private String securityCode		= "";
	private String publicKeyVer		= "";

	private int baudRate			= 0;
	private String chipSerialNum	= "";
	private String bluetoothName	= "";
	private String connectType		= "";		// 단말기와 연결 방법
	private String ip				= "";
	private String port				= "";
	private String enableFunc		= ""; // 쉼표로 구분된 기능 목록
	private String logonDivCode		= "";
	private String hwVersion		= "";
	private String swVersion		= "";
	/**
	 * Eighteen slots, of which init_Logon fills only indexes 0 to 7; the rest stay null.
	 */
	private String[] SAM			= new String[18];
	private String deviceType		= "";
	private String portName			= "";
	private String verifyResult 	= "";
	private int    dataLength		= 0; // 데이터 길이

	/**
	 * -1 means no reading. Only init sets it, and only when the model name contains MPOGO02.
	 */
	private int batteryLife			= -1; // 배터리 잔량(%)


	/**
	 * Overwrites the field initializers with blank strings of fixed widths: 4 for version, 4 for
	 * security code, 2 for key version, 10 for company and product numbers, and 8 for CatId.
	 */
	public DeviceInfoItem(){
		DeviceVersion = StringUtils.blank(4);
		securityCode = StringUtils.blank(4);
		publicKeyVer = StringUtils.blank(2);
		CompanyNum = StringUtils.blank(10);
		ProductNum = StringUtils.blank(10);
		CatId = StringUtils.blank(8);
	}

	/**
	 * Returns how many bytes can safely be copied. The declared length is clipped to the bytes
	 * left after the offset and to the destination capacity, and the result is never negative.
	 * Example: length 15, source 20 bytes, offset 10, capacity 12 gives min(15, 10, 12) = 10.
	 */
	private static int boundedLength(int nLength, byte[] baSrc, int nSrcOffset, int nCapacity) {
		int nAvailable = Math.max(0, baSrc.length - Math.max(0, nSrcOffset));
		return Math.max(0, Math.min(nLength, Math.min(nAvailable, nCapacity)));
	}

	/**
	 * Plain info layout: three fields, each a 2-digit ASCII length followed by its bytes, then a
	 * fixed 2-byte hardware type and a 4-byte usage count. MPOGO02 models add one battery byte
	 * after these.
	 */
	private void init(byte[] baData) {
		
		Log.d(TAG, "\ub3d9\uae00\uc815\ubcf4 : " + ByteConverter.toHex(baData));
		
		byte[] model	=  new byte[12];
		byte[] devVer	=  new byte[4];
		byte[] keyDong	=  new byte[10];
		byte[] baHWType =  new byte[2];
		int dataSize1 = 0;

		int nOffset = 0;
			   
		// Integer.valueOf throws NumberFormatException when the two bytes are not a decimal
		// number. Nothing here catches it, so it reaches the constructor's caller.
		int nField1 =   Integer.valueOf(ByteConverter.toAscii(baData,nOffset,2));
		nOffset+=2;
		// The copy is clipped to the 12-byte buffer, but nOffset still advances by the declared
		// length, so later fields stay aligned even when the model is cut short.
		System.arraycopy(baData, nOffset, model, 0, boundedLength(nField1, baData, nOffset, model.length));
		nOffset+=nField1;
		
		int nField2 =   Integer.valueOf(ByteConverter.toAscii(baData, nOffset, 2));
		nOffset+=2;
		System.arraycopy(baData, nOffset, devVer, 0, boundedLength(nField2, baData, nOffset, devVer.length));
		nOffset+=nField2;
		
		int nField3 =   Integer.valueOf(ByteConverter.toAscii(baData, nOffset, 2));
		nOffset+=2;
		System.arraycopy(baData, nOffset, keyDong, 0, boundedLength(nField3, baData, nOffset, keyDong.length));
		nOffset+=nField3;
		
		int nField4 =   2;
		System.arraycopy(baData, nOffset, baHWType, 0, boundedLength(nField4, baData, nOffset, baHWType.length));
		nOffset+=nField4;
		
		// 사용횟수 : 4바이트, 하위 바이트가 앞에 옴
		int nField5 =   4;
		// Walks from the highest byte down, so the first byte ends up in the low bits. Example:
		// bytes 05 01 00 00 give 0x105 = 261. These four reads are not bounded, so the packet must
		// hold them.
		for(int i=nField5-1; i>=0 ; i--){
			dataSize1 <<= 8;
			dataSize1 |= (int)(baData[nOffset+i] & 0xFF);	
		}
		nOffset+=nField5;
		_UsedCount = dataSize1;
		
		// Text conversion runs only after every offset has been walked.
		_modelName =  	ByteConverter.toText(model);
		DeviceVersion =	ByteConverter.toText(devVer);
		_DongleSerial =	ByteConverter.toText(keyDong);
		_hwType =		ByteConverter.toText(baHWType);
		
		/*
		 * 배터리 정보
		 * - 1바이트 값에서 165 를 빼고 2.5를 곱해서 백분율(0~100)로 맞춤.
		 */
		if(_modelName.contains("MPOGO02")){
			try {
				// The cast truncates toward zero. Raw 200 gives 35 * 2.5 = 87.5, stored as 87; raw
				// 210 gives 112, clamped to 100; raw 160 gives -12, clamped to 0.
				int batterylifeVal = (int)((ByteConverter.toNumber(baData, nOffset,1) - 165) * 2.5);
				if(batterylifeVal > 100){
					batterylifeVal = 100;
				}
				if(batterylifeVal < 0){
					batterylifeVal = 0;
				}
				batteryLife = batterylifeVal;
			} catch (Exception e) {
				// A failed read, such as a missing battery byte, is only printed, and batteryLife
				// keeps its previous value.
				e.printStackTrace();
			}
			

		}
		
		Log.e(TAG,"모델명 : " + _modelName);
		Log.e(TAG,"FW버전 : " + DeviceVersion);
		Log.e(TAG,"리더기일련번호 : " + _DongleSerial);
		Log.e(TAG,"HWTYPE : " + _hwType);
		Log.e(TAG,"사용횟수 : " + _UsedCount);
	}

	/**
	 * 
	 * @param baData
	 */
	private void init_E(byte[] baData) {

		// Event layout, walked from offset 0 with offsets recomputed as running sums rather than a
		// pointer. The hex string built here is not kept.
		ByteConverter.toHex(baData);

		int nField1 =   Integer.valueOf(ByteConverter.toAscii(baData,0,2));
		// Buffers are sized from the declared lengths instead of fixed widths, so nothing is
		// truncated. A negative declared length gives an empty buffer.
		byte[] model	=  new byte[Math.max(0, nField1)];
		System.arraycopy(baData, 2, model, 0, boundedLength(nField1, baData, 2, model.length));
		
		// Each length sits right after the previous field's data. Example: nField1 = 7 puts the
		// second length at index 9 and its data at index 11.
		int nField2 =   Integer.valueOf(ByteConverter.toAscii(baData,nField1+2,2));
		byte[] devVer	=  new byte[Math.max(0, nField2)];
		System.arraycopy(baData, 2+nField1+2, devVer, 0, boundedLength(nField2, baData, 2+nField1+2, devVer.length));
		
		int nField3 =   Integer.valueOf(ByteConverter.toAscii(baData,nField1+2+nField2+2,2));
		byte[] keyDong	=  new byte[Math.max(0, nField3)];
		System.arraycopy(baData, 2+nField1+2+nField2+2, keyDong, 0, boundedLength(nField3, baData, 2+nField1+2+nField2+2, keyDong.length));
		
		int nField4 =   2;
		byte[] baHWType	=  new byte[nField4];
		System.arraycopy(baData, 2+nField1+2+nField2+2+nField3, baHWType, 0, boundedLength(nField4, baData, 2+nField1+2+nField2+2+nField3, baHWType.length));
		
		// The usage count starts right after the 2-byte hardware type.
		_UsedCount =   StringUtils.toInt(baData,2+nField1+2+nField2+2+nField3+2,4);
		
		_modelName =  ByteConverter.toText(model);
		DeviceVersion =	ByteConverter.toText(devVer);
		_DongleSerial =	ByteConverter.toText(keyDong);
		_hwType =			ByteConverter.toText(baHWType);
	}	
	
	/**
	 * 
	 * @param baData
	 */
	private void init_Logon(byte[] baData) {
    	
    	int nDataSize;
    	int nPtr = 0;

    	
    	// Log-on layout uses fixed positions: a 3-character division code at index 4 and a
    	// 10-character serial at index 8.
    	nDataSize = 3;
    	setLogonDivCode(StringUtils.readString(baData, 4, nDataSize));
    	setDongleSerial(StringUtils.readString(baData, 8, 8+2));
    	
    	// From index 19 come a single character, a hardware type character and a 4-character
    	// hardware version.
    	nPtr = 19;
    	String sEM = StringUtils.readString(baData, nPtr, 1);

		nPtr++;
		String sHWType = StringUtils.readString(baData, nPtr, 1);
		// setHWType stores an empty string when the HW_TYPES lookup yields null.
		setHWType(DeviceConstants.HW_TYPES.get(sHWType));

		nPtr++;
		String sHWVer = StringUtils.readString(baData, nPtr, 4);
		// The hardware version joins the raw characters without separators. Example: "A" + "B" +
		// "1234" gives "AB1234".
		setHwVersion(sEM + sHWType + sHWVer);

		// Moves past the 4 version characters plus one more byte.
		nPtr += 5;
		String sSWVer = StringUtils.readString(baData, nPtr, 6);
		setSwVersion(sSWVer); // 소프트웨어 버전
		nPtr+=6;

		// Skips one byte, then reads eight 19-character SAM entries that consume 152 bytes.
		nPtr++;
		for(int i=0; i<8; i++){

			nDataSize = 19;
			SAM[i] = StringUtils.readString(baData, nPtr, nDataSize);
			nPtr+=nDataSize;
		}

		// After one skipped byte, the loop scans for 0x1C separators and stops two bytes before
		// the end. Only the first two separators change anything.
		nPtr++;
    	int nPtrStart = nPtr;
    	String sVers = "";

    	int nSplitCount = 0;
		for(int i=nPtrStart; i<baData.length-2; i++){
			if(0 == nSplitCount){
				
				if(baData[i] == 0x1C){
					nDataSize = i - nPtr;
					sVers = StringUtils.readString(baData, nPtr, nDataSize);

					// A 16-character value is split into a 12-character model and a 4-character
					// device version, e.g. "ABCDEFGHIJKL0102" becomes "ABCDEFGHIJKL" and "0102".
					// Any other length becomes the model, and the hardware version is reused as
					// the device version.
					if(16 == sVers.length()){
						setModelName(sVers.substring(0, 12));
						setDeviceVersion(sVers.substring(12));
					}else{
						setModelName(sVers);
						setDeviceVersion(sHWVer);
					}

					nPtr += nDataSize+1;
					nSplitCount++;

				}

			}else if(1 == nSplitCount){
				
				// The second separated field only moves nPtr past itself and its separator.
				if(baData[i] == 0x1C){
					nDataSize = i - nPtr;
					sVers = StringUtils.readString(baData, nPtr, nDataSize);

					nPtr += nDataSize+1;
					nSplitCount++;
				}
			}
		}
		
		// Reads 20 flag characters from wherever nPtr stopped. With fewer than two separators,
		// that is an earlier position.
		String sAvailableFuncSerial = StringUtils.readString(baData, nPtr, 20);
		
		
		StringBuilder sbAvailableFunc = new StringBuilder();
    	// Each '1' at position i adds FUNCTION_NAMES[i], and positions past the end of that array
    	// are ignored. Example: "1010" yields names 0 and 2 joined by a comma.
    	for(int i=0; i<sAvailableFuncSerial.length(); i++){
    		if(i < DeviceConstants.FUNCTION_NAMES.length && '1' == sAvailableFuncSerial.charAt(i)){
    			if(sbAvailableFunc.length() != 0){
    				sbAvailableFunc.append(",");
    			}
    			sbAvailableFunc.append(DeviceConstants.FUNCTION_NAMES[i]);
    		}
    	}
    	setEnableFunc(sbAvailableFunc.toString());

	}

	/**
	 * Status layout: the length-prefixed fields start at index 6, after the status value at index
	 * 4.
	 */
	private void init_S(byte[] baData) {
    	
    	ByteConverter.toHex(baData);

		StringUtils.toInt(baData, 4, 2); // Skip a status code
		
		// The model length is at index 6 and its data starts at 8. Each later length sits directly
		// after the previous field's data.
		int nField1 =   Integer.valueOf(ByteConverter.toAscii(baData,6,2));
		byte[] model	=  new byte[Math.max(0, nField1)];
		System.arraycopy(baData, 8, model, 0, boundedLength(nField1, baData, 8, model.length));
		
		int nField2 =   Integer.valueOf(ByteConverter.toAscii(baData,8+nField1,2));
		byte[] devVer	=  new byte[Math.max(0, nField2)];
		System.arraycopy(baData, 8+nField1+2, devVer, 0, boundedLength(nField2, baData, 8+nField1+2, devVer.length));
		
		int nField3 =   Integer.valueOf(ByteConverter.toAscii(baData,8+nField1+2+nField2,2));
		byte[] keyDong	=  new byte[Math.max(0, nField3)];
		System.arraycopy(baData, 8+nField1+2+nField2+2, keyDong, 0, boundedLength(nField3, baData, 8+nField1+2+nField2+2, keyDong.length));
		
		int nField4 =   2;
		byte[] baHWType =  new byte[nField4];
		System.arraycopy(baData, 8+nField1+2+nField2+2+nField3, baHWType, 0, boundedLength(nField4, baData, 8+nField1+2+nField2+2+nField3, baHWType.length));

		// The usage count follows the 2-byte hardware type.
		_UsedCount = StringUtils.toInt(baData,8+nField1+2+nField2+2+nField3+2,4);
		
		_modelName =  ByteConverter.toText(model);
		DeviceVersion =	ByteConverter.toText(devVer);
		_DongleSerial =	ByteConverter.toText(keyDong);
		_hwType =		ByteConverter.toText(baHWType);
	}

	/**
	 * Info layout: a 2-byte length at index 2 covers a check value that starts at 4. A 2-byte
	 * value follows it, then the same field sequence as init, tracked with a running idxStart.
	 */
	private void init_T(byte[] baData) {
		
		
		Log.d(TAG,   "init_T \ub3d9\uae00\uc815\ubcf4 : " + ByteConverter.toHex(baData));
		
		int nField0 =   StringUtils.toInt(baData,2,2);
		String checkValue = ByteConverter.toAscii(baData, 4, nField0);
		int idxStart = 4+nField0;
		// The check value must hold at least 4 characters, or substring throws. Its first 4 become
		// the security code and the remainder the public key version.
		setSecurityCode(checkValue.substring(0, 4));
		setPublicKeyVer(checkValue.substring(4));
		
		// The value is read and dropped; only idxStart moves past it.
		StringUtils.toInt(baData, idxStart, 2);
		idxStart+=2;
		
		int nField1 =   Integer.valueOf(ByteConverter.toAscii(baData,idxStart,2));
		idxStart+=2;
		byte[] model	=  new byte[Math.max(0, nField1)];
		System.arraycopy(baData, idxStart, model, 0, boundedLength(nField1, baData, idxStart, model.length));
		idxStart+=nField1;
		
		int nField2 =   Integer.valueOf(ByteConverter.toAscii(baData,idxStart,2));
		idxStart+=2;
		byte[] devVer	=  new byte[Math.max(0, nField2)];
		System.arraycopy(baData, idxStart, devVer, 0, boundedLength(nField2, baData, idxStart, devVer.length));
		idxStart+=nField2;
		
		int nField3 =   Integer.valueOf(ByteConverter.toAscii(baData,idxStart,2));
		idxStart+=2;
		byte[] keyDong	=  new byte[Math.max(0, nField3)];
		System.arraycopy(baData, idxStart, keyDong, 0, boundedLength(nField3, baData, idxStart, keyDong.length));
		idxStart+=nField3;
		
		int nField4 =   2;
		byte[] baHWType =  new byte[nField4];
		System.arraycopy(baData, idxStart, baHWType, 0, boundedLength(nField4, baData, idxStart, baHWType.length));
		idxStart+=nField4;

		_UsedCount = StringUtils.toInt(baData,idxStart,4);
		
		_modelName =  ByteConverter.toText(model);
		DeviceVersion =	ByteConverter.toText(devVer);
		_DongleSerial =	ByteConverter.toText(keyDong);
		_hwType =		ByteConverter.toText(baHWType);

	}

	// FS로 구분된 필드를 순서대로 해석
	private void init_Terminal(byte[] baData) {
		// Text before the first FS byte is ignored. Each span up to the next FS fills, in order,
		// the model, device version, serial, verify result and software version. Spans after the
		// fifth, and data after the last FS, are dropped.
		int nStartIndex=0, nNextIndex=0, nField=0, n08xDataCnt=0;
		
		for( n08xDataCnt=0; n08xDataCnt < baData.length; n08xDataCnt++){
			if(baData[n08xDataCnt] == TerminalPacket.FS){
				if(nStartIndex != 0){
					nNextIndex = n08xDataCnt;
					String sTemp = StringUtils.readText(baData, nStartIndex, nNextIndex-nStartIndex);
					if(nField==0){ setModelName(sTemp);}
					if(1 == nField){ setDeviceVersion(sTemp); }
					if(2 == nField){ setDongleSerial(sTemp); }
					if(3 == nField){ setVerifyResult(sTemp); }
					if(4 == nField){ setSwVersion(sTemp);	 }
					nField++;
				}
				nStartIndex = n08xDataCnt;
			}
		}
	}

	/**
	 * Afterwards getDongleSerial falls back to 10 blanks and getHWType returns null. The other
	 * fields keep their values.
	 */
	public void clear(){ // 메모리 해제
		DeviceVersion 	= null;
		CompanyNum		= null;
		CatId			= null;
		ProductNum		= null;
		_hwType			= null;
		_DongleSerial	= null;
		_modelName		= null;
		_UsedCount		= 0;
		System.gc();
	}


	/**
	 * Left-pads a shorter value to 4 characters and stores it, e.g. "12" becomes 2 padding
	 * characters plus "12". Longer values are returned unchanged.
	 */
	public String getDeviceVersion(){

		if(StringUtils.isEmpty(DeviceVersion)){
			return StringUtils.padding(4);
		}

		if(4 > DeviceVersion.length()){
			DeviceVersion = StringUtils.padding(4-DeviceVersion.length()) + DeviceVersion;
		}

		return DeviceVersion;
	}
	
	public String getModelName(){
		// Same rule as getDeviceVersion with width 12: "MP01" gains 8 padding characters in front.
		if(StringUtils.isEmpty(_modelName)){
			return StringUtils.padding(12);
		}
		if(12 > _modelName.length()){
			_modelName = StringUtils.padding(12-_modelName.length()) + _modelName;
		}
		return _modelName;
	}
	
	public String getDongleSerial(){
		if(_DongleSerial == null){
			return StringUtils.blank(10);
		}
		
		return _DongleSerial;
	} 

	public String getHWType(){
		return _hwType;
	}
	
	/**
	 * Null becomes 10 blanks, so getDongleSerial never returns null after this call.
	 */
	public void setDongleSerial(String sDongleData){
		if(sDongleData != null){
			_DongleSerial = sDongleData;
		}else{
			_DongleSerial = StringUtils.blank(10);
		}
	}

	public void setHWType(String sHWType){
		if(sHWType != null){
			_hwType = sHWType;
		}else{
			_hwType = "";
		}
	}
	
	/**
	 * CatId keeps its 8-space initializer, and the model, serial and hardware type keep their
	 * blank defaults.
	 */
	public DeviceInfoItem(String sComNum, String sProdNum){
		CompanyNum = sComNum;
		ProductNum = sProdNum;

		DeviceVersion = StringUtils.blank(4);
		securityCode = StringUtils.blank(4);
		publicKeyVer = StringUtils.blank(2);
	}
	
	/**
	 * Skips the no-argument constructor's blanks, so fields such as DeviceVersion start as empty
	 * strings. A null array leaves every default in place.
	 */
	public DeviceInfoItem(byte[] baData){
		if(baData != null){
			init(baData);
		}
	}

	public DeviceInfoItem(byte[] baData, int nStartOffset, int nLength, int nType) {

		if(baData != null){
			dataLength = nLength;
			// Copies the slice nStartOffset to nStartOffset + nLength. An out-of-range slice
			// throws from arraycopy.
			byte[] baData2 = new byte[nLength];
			System.arraycopy(baData, nStartOffset, baData2, 0, nLength);

			if(TYPE_INFO ==nType){
				init_T(baData2);
			}else if(TYPE_STATUS == nType){
				init_S(baData2); // Status
			}else if(TYPE_EVENT == nType){
				init_E(baData2); // Event
			}else if(TYPE_LOGON == nType){
				// init_Logon and init_Terminal receive the whole original array, so their fixed
				// positions are counted from its start rather than from nStartOffset.
				init_Logon(baData);
			}else if(TYPE_TERMINAL == nType){
				init_Terminal(baData);
			}
		}
	}

	public int getBatteryLife() {
		return batteryLife;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	public String getCatId() {
		return CatId;
	}

	public String getChipSerialNum() {
		return chipSerialNum;
	}

	public String getCompanyNum() {
		return CompanyNum;
	}

	public String getConnectType(){
		return connectType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getEnableFunc() {
		return enableFunc;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public String getIp() {
		return ip;
	}
	
	public String getLogonDivCode(){
		return logonDivCode;
	}
	public String getPOSSerialNum() {
		return POSSerialNum;
	}
	public String getPOSVersion() {
		return POSVersion;
	}

	public String getPort() {
		return port;
	}

	public String getPortName() {
		return portName;
	}

	public String getProductNum() {
		return ProductNum;
	}

	public String getPublicKeyVer() {
		return publicKeyVer;
	}
	
	/**
	 * Returns the internal array itself, so changes made by the caller show up here. setSAM
	 * likewise stores the caller's array.
	 */
	public String[] getSAM() {
		return SAM;
	}
	
	public String getSecurityCode() {
		return securityCode;
	}

	public String getSwVersion() {
		return swVersion;
	}
	
	public int getUsedCount(){
		return _UsedCount;
	}
	
	public String getVerifyResult(){
		return verifyResult;
	}
	
	public void setBatteryLife(int batteryLife) {
		this.batteryLife = batteryLife;
	}
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}

	public void setCatId(String catId) {
		CatId = catId;
	}

	public void setChipSerialNum(String chipSerialNum) {
		this.chipSerialNum = chipSerialNum;
	}
	
	public void setCompanyNum(String companyNum) {
		CompanyNum = companyNum;
	}
	
	public void setConntectType(String connectType){
		this.connectType = connectType;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	} 
	
	public void setDeviceVersion(String version) {
		DeviceVersion = version;
	}
	
	public void setEnableFunc(String enableFunc) {
		this.enableFunc = enableFunc;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setLogonDivCode(String logonDivCode) {
		this.logonDivCode = logonDivCode;
	}

	public void setModelName(String modelName) {
		this._modelName = modelName;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public void setPortName(String port_name) {
		this.portName = port_name;
	}
	
	public void setProductNum(String productNum) {
		ProductNum = productNum;
	}
	
	public void setPublicKeyVer(String publicKeyVer) {
		this.publicKeyVer = publicKeyVer;
	}
	
	public void setSAM(String[] samList) {
		SAM = samList;
	}
	
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public void setVerifyResult(String result){
		verifyResult = result;
	}
}
