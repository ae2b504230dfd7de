/*
 * A DeviceFiserv subclass that holds permission and enable request codes plus a scan state that
 * setScanState writes and getScanState reads. Its startScan, stopScan and destroyScanner have
 * empty bodies here.
 */
package com.briberel.win4pos.device;

public class DeviceScanner extends DeviceFiserv {
	
	public static final int REQUEST_BLUETOOTH_PERMISSION = 80001;
	public static final int REQUEST_LOCATION_PERMISSION = 80002;
	public static final int REQUEST_BLUETOOTH_ENABLE = 99999;

	public static final int REQUEST_EARJACK_PERMISSION = 10002;
	public static final int REQUEST_USB_PERMISSION = 10003;
	public static final int REQUEST_PRINT_PERMISSION = 10004;

	/*
	 * START SCANNER -------------------------------------------------
	 */
	
	public void startScan() {
		
	}
	
	public void stopScan() {}
	
	public void destroyScanner(){}
	
	/**
	 * Public, so it can also be changed directly, bypassing setScanState.
	 */
	public DeviceFiserv.SCAN_STATE mScanState;
	public DeviceFiserv.SCAN_STATE getScanState(){return mScanState;}
	public void setScanState(DeviceFiserv.SCAN_STATE scanState){mScanState = scanState;}

}
