/*
 * Callback contract that a listener implements to receive reader events: connection state and type
 * changes (as DeviceFiserv enums), Bluetooth discovery lists, card insertion and removal, card
 * data for IC, fallback and magnetic-stripe payments as raw bytes with a DeviceInfoItem, PIN entry
 * progress, power, battery, plug and timeout notices, and numeric error codes.
 */
package com.briberel.win4pos.device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface Device_Interface {    
    public void changeConnectedState(DeviceFiserv.DEV_STATE state);
    public void changeConnectType(DeviceFiserv.DEV_TYPE e);
    public void onJoinComplete();

    public void onDeviceFound(ArrayList<BluetoothDevice> list);
    public void onConnect(Object o);
    public void onDisconnected();
    public void retryDongleInfo(String tid, String bleInfo);
    public void onNetCancel();

    public void onICCardInsert();
    public void onICCardEject();

    /**
     * These two callbacks return a boolean, unlike every other callback here, so the caller gets
     * an answer back from the listener for status and info updates.
     */
    public boolean onDeviceStatus(DeviceInfoItem deviceInfo);  
    public boolean onDeviceInfo(DeviceInfoItem deviceInfo);      
    public void onKeyExchange(byte[] ret);    
    public void onSecondTransaction(byte[] ret);
    public void onVerify(boolean success, DeviceInfoItem deviceInfo, String errMsg); 
    
    public void onICCardPay(byte[] strTrack, DeviceInfoItem deviceInfo);
    public void onFallbackPay(byte[] strTrack, DeviceInfoItem deviceInfo);
    public void onMSCardPay(byte[] strTrack, DeviceInfoItem deviceInfo);
    public void onInputPin();
    public void onInputPinFail();
    public void onInputPinCompleted();    
    
    public void onDeviceEventMessage(DeviceEventItem device, DeviceInfoItem deviceInfo);
    public void onPinEvent(DevicePinEventItem pinItem, DeviceInfoItem deviceInfo);
    
    public void onPowerOn();
	public void onPowerOff();
    public void onFailDetect();
    /**
     * Both take an int from the caller, a count for the timeout and a value for the countdown
     * display.
     */
    public void onTimeOut(int cnt);
    public void updateCountDown(int dot);
    
    public void onPlugged();
    public void onUnPlugged();
    public void onUpdateBattery();

	public void onIPEKInject();
    public void onUnKnowError(int devResult);
}
