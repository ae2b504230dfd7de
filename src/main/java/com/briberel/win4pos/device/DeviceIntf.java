/*
 * Callback contract through which device code reports to a listener: discovery and connection over
 * Bluetooth, serial and USB, key and PIN exchange, signature pad input, card reads, terminal
 * payment, printing and download results, and device info and status. Many callbacks carry a
 * DeviceInfoItem describing the reader. onDeviceStatus and onDeviceInfo return a boolean to the
 * caller, and every other method returns nothing.
 */
package com.briberel.win4pos.device;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

import app.payment2.FieldSplitter;
import app.payment2.ResponseParser;

public interface DeviceIntf {
	public void onTimeOut(int nOperation);

	public void onKeyExchange(final byte[] bDoublePASData);

	public void onIPEKInject();

	public void onPairingResult(ArrayList<BluetoothDevice> bdList);

	public void onPairingFail(BluetoothDevice bd);

	public void onScanResult(ArrayList<BluetoothDevice> bdlist);

	public void onSerialPortResult(ArrayList<String> saPortList);

	public void onSearchUSBResult(ArrayList<UsbDevice> usbDeviceList);

	public void onJoinComplete(String sAddr);

	public void onPlugin(Object device);
	
	public void onPermissionResult(boolean bResult, Object object);

	public void onUnpluged(Object device);

	public void onConnect(Object device);

	public void onDisconnected(Object device);

	public void onNotSupportDevice(Object device);

	public void onPin(byte[] btRunningKey);

	public void onPinInit(String sPin);

	public void onPowerOff();

	public void onPowerOn();

	public void onSignPadInit(String sSerial);

	public void onSignPadCancel();

	public void onSigned(String str_Success);

	public void onDrawSign(int btnType, int offset, int innercolor);

	public void onSecondTransaction(byte[] btResponseData);
	
	public void onNetCancel();

	public void onQRBarcodePay(String sQRBarcodePayResponse, DeviceInfoItem deviceInfoItem);

	public void onSamsungPay(String sTransDiv, String sAmount);
	
	public void onRequiredPIN(String amount, String screenNum);

	/**
	 * Takes the connection state type nested in DeviceFiserv.
	 */
	public void changeConnectedState(DeviceFiserv.DEV_STATE cgConntect);

	public void onUnKnowError(String sMsg);

	/**
	 * Passes a flag, the parsed reader details and a string together in one call.
	 */
	public void onVerify(boolean bUse, DeviceInfoItem itemInfo, String PASData);

	/**
	 * The event callbacks pair the parsed event item with the reader details it came from.
	 */
	public void onDeviceEventMessage(DeviceEventItem deviceEventItem, DeviceInfoItem deviceInfoItem);
	/**
	 * Delivers a DevicePinEventItem that holds either an input position or a PIN byte block.
	 */
	public void onPinEvent(DevicePinEventItem pinevent, DeviceInfoItem deviceInfoItem);
	
	/**
	 * Hands over a ResponseParser together with an integer type.
	 */
	public void onTerminalPay(int nType, ResponseParser parser);

	public void onTerminalError(int retCode, String sErrMsg);
	
	/**
	 * Receives the download result as a FieldSplitter.
	 */
	public void onTerminalDownload(FieldSplitter fs);
	
	public boolean onDeviceStatus(DeviceInfoItem deviceInfoItem);
	
	public boolean onDeviceInfo(DeviceInfoItem deviceInfoItem);

	public void onInputPINStatus(boolean bStart, DeviceInfoItem deviceInfoItem);

	public void onICCardPay(byte[] data, DeviceInfoItem deviceInfoItem);

	public void onMSCardPay(byte[] data, DeviceInfoItem deviceInfoItem);

	public void onRFPay(byte[] data, DeviceInfoItem deviceInfoItem);

	public void onCardReadFail(DeviceInfoItem deviceInfoItem);

	public void onFallbackPay(byte[] data, DeviceInfoItem deviceInfoItem);

	public void onAppCardPay(byte[] data, DeviceInfoItem deviceInfoItem);

	public void onTagResult(String sPosStep, boolean bReadTag , String sTagValue);

	public void updateCountDown(int nCount);

	/**
	 * Takes two strings named like DeviceInfoItem's static serial and version fields.
	 */
	public void retryDongleInfo(String paySerialNum, String posVersion);
	public void onTerminalPrintEnd();

	public void onICCardInsert();

	public void onICCardEject();
}
