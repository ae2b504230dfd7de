/*
 * Collects card readers over Bluetooth for selection. The list is seeded from bonded devices and
 * grows with BLE scan results whose names contain one of four fixed markers; after each matching
 * result the whole list goes to AppState.deviceListener. startBleScan seeds the list and starts a
 * scan through a cached callback, and stopBleScan stops it and discards both the list and the
 * callback. removeDevice drops a reader by name and stops scanning once every Bluetooth session is
 * connected. Problems are reported through the listener's onUnKnowError.
 */
package com.briberel.win4pos.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import app.payment2.DeviceSession;

import util.AppState;

/**
 * Keeps the list of readers found by bonding and BLE scan, and reports it to AppState.deviceListener.
 */
public class Bluetooth_Scanner {
    private String TAG = "Bluetooth_Scanner";

    /**
     * Holds either "SCAN_START" or "SCAN_STOP"; startBleScan compares it by string to refuse a
     * second start.
     */
    private String mScanState = "SCAN_STOP";          // BLE Scan 상태

    /**
     * Kept so stopScan receives the same instance startScan was given, since the platform
     * identifies the scan to stop by its callback.
     */
    private ScanCallback scanCallback;

    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();

    public List<ScanFilter> mScanFilters;
    public ScanSettings mScanSettings;

    /**
     * Setup happens only when the adapter exists and is enabled; otherwise settings and filters
     * stay null and an error message goes to the listener if one is registered.
     */
    public Bluetooth_Scanner() {
        if(mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(mBluetoothAdapter != null) {
                if(mBluetoothAdapter.isEnabled()) {

                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if(mBluetoothLeScanner == null) {
                        if (AppState.deviceListener != null)
                            AppState.deviceListener.onUnKnowError("블루투스 스캔 권한이 허용되지 않았거나, 블루투스 스캐너를 찾을 수 없습니다. 앱 종료 후 다시 시작해 주시기 바랍니다. ");
                    }

                    ScanSettings.Builder settingBuilder = new ScanSettings.Builder();

                    settingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    mScanSettings = settingBuilder.build();

                    // Left empty, so the scan reports every advertiser and name matching is done
                    // in the callback.
                    mScanFilters = new Vector<>();
                } else {
                    if (AppState.deviceListener != null)
                        AppState.deviceListener.onUnKnowError("블루투스 기능이 꺼져 있습니다. 블루투스 기능을 사용 하도록 설정 해 주시기 바랍니다.");
                }
            } else {
                if (AppState.deviceListener != null)
                    AppState.deviceListener.onUnKnowError("블루투스 사용이 불가능한 스마트 기기 입니다. 블루투스 사용 가능한 스마트 기기를 사용 해 주시기 바랍니다.");
            }
        }
    }

    @SuppressLint("MissingPermission")
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    mScanState = "SCAN_START";

                    if (result == null) return;
                    // Any exception while reading a result is swallowed and that result is
                    // skipped.
                    try {
                        if (result.getDevice() != null) {
                            BluetoothDevice device = result.getDevice();
                            boolean found = false;

                            if (device.getName() == null) return;
                            // Matching is by substring, so a name containing "SC" anywhere passes,
                            // not only as a prefix.
                            if (device.getName().contains("FFD") || device.getName().contains("SC")
                                    || device.getName().contains("SR-")|| device.getName().contains("KPN"))
                            {
                                traceTag();
                                String deviceName = device.getName();

                                // The list is null after stopBleScan, so results arriving late are
                                // dropped instead of recreating it.
                                if (mDeviceList == null)
                                    return;

                                // Duplicates are judged by name only, so a bonded device seeded by
                                // prepareDeviceList also blocks a scanned device with the same
                                // name.
                                for (BluetoothDevice duplicateCheckDev : mDeviceList) {
                                    if (duplicateCheckDev.getName().equals(device.getName()) == true) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (found == false)
                                    mDeviceList.add(device);

                                // Sent after every matching result even when nothing was added,
                                // and the listener receives the live list rather than a copy.
                                if ((AppState.deviceListener != null) && (mDeviceList != null))
                                    AppState.deviceListener.onScanResult(mDeviceList);
                            }
                        }
                    } catch(Exception e) { return;}
                }
            };
        }

        return scanCallback;
    }

    @SuppressLint("MissingPermission")
    public void bondedCheck() {
        Set<BluetoothDevice> bdevice = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice b : bdevice) {
            int temp  = b.getBondState();
        }
    }

    @SuppressLint("MissingPermission")
    public void prepareDeviceList() {
        if (mDeviceList != null) {
            mDeviceList.clear();
            mDeviceList = null;
        }

        if (mDeviceList == null)
            mDeviceList = new ArrayList<>();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if ((device.getName() != null) && (device.getName().contains("FFD") || device.getName().contains("SC")
                    || device.getName().contains("SR-") || device.getName().contains("KPN")))
                mDeviceList.add(device);
        }
    }

    @SuppressLint("MissingPermission")
    public void removeDevice(String name) {
        // Stays true unless a "BLUETOOTH" session lacks a connected connector, so with no
        // sessions, or none labelled "BLUETOOTH", the scan stops.
        boolean   pass = true;

        try {
            if (mDeviceList != null) {
                // Walks from the end so removing an index does not skip the next entry; every
                // entry with that exact name is removed.
                for (int i = mDeviceList.size() - 1; i >= 0; i--) {
                    BluetoothDevice dev = mDeviceList.get(i);
                    if (dev.getName().equals(name)) {
                        mDeviceList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            // 목록 삭제 중 예외가 나도 스캔 종료 여부는 아래에서 판단한다.
        } finally {

            // 블루투스 세션이 모두 연결되어 있을 때만 스캔을 종료한다.
            if (AppState.deviceSessions != null) {
                for (DeviceSession ds : AppState.deviceSessions) {
                    if (ds.deviceLabel.equals("BLUETOOTH")) {
                        if ((ds.connector == null) || (!ds.connector.isConnected()))
                            pass = false;
                    }
                }
            }

            if (pass == true)
                stopBleScan();
        }
    }

    @SuppressLint("MissingPermission")
    public void startBleScan() {    // Scan Start

        // 이미 스캔중이면 더 이상 시작 시키지 않는다.
        if (mScanState.equals("SCAN_START") == true)
            return;

        // 검색을 시작하기 전에 장치 목록을 다시 준비한다.
        if (mBluetoothAdapter != null)
            prepareDeviceList();
        // With the adapter missing or off nothing starts and the state stays as it was.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true) {
            if(mBluetoothLeScanner != null) {   // scanner is not null
                // getScanCallback recreates the callback if stopBleScan had cleared it.
                mBluetoothLeScanner.startScan(mScanFilters, mScanSettings, getScanCallback());
                int temp = mBluetoothAdapter.getState();
                mScanState = "SCAN_START";
            } else {    // scanner is null
                mScanState = "SCAN_STOP";

                if (AppState.deviceListener != null)
                    AppState.deviceListener.onUnKnowError("블루투스 스캔 권한이 허용되지 않았거나, 블루투스 스캐너를 찾을 수 없습니다. 앱 종료 후 다시 시작해 주시기 바랍니다. ");
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void stopBleScan() {     // Scan Stop

        // Dropping the list first makes callbacks still in flight return without reporting.
        if (mDeviceList != null) {
            mDeviceList.clear();
            mDeviceList = null;
        }

        if(mBluetoothLeScanner != null) {
            if (scanCallback != null)
                mBluetoothLeScanner.stopScan(scanCallback);

            int temp = mBluetoothAdapter.getState();
        }

        // Cleared only after stopScan has used it; the next startBleScan builds a new one.
        scanCallback = null;

        mScanState = "SCAN_STOP";
    }

    private void traceTag() {
        String tag = TAG;
    }

    public String getScanState() {
        return mScanState;
    }
}
