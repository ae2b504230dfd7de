/*
 * Relays USB broadcasts to the listener held in AppState.deviceListener. Attach and detach intents
 * pass the UsbDevice from the "device" extra to onPlugin or onUnpluged. The app's own
 * USB_PERMISSION broadcast clears AppState.permissionPending and reports the grant result or an
 * error. Each received action is also shown as a short toast, and when no listener is set the only
 * other effect is the cleared pending flag.
 */
package com.briberel.win4pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.briberel.win4pos.device.DeviceIntf;

import util.AppState;

public class USBPluginReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            // The raw action string is toasted for every broadcast with a non-null context and
            // intent, before any action is matched.
            Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();

            if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED") || intent.getAction().equals("android.hardware.usb.action.USB_ACCESSORY_ATTACHED")) {
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                if (usbDevice != null) {
                    ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(usbDevice);
                    if (AppState.deviceListener != null) {
                        AppState.deviceListener.onPlugin(usbDevice);
                    }
                }
            } else if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED") || intent.getAction().equals("android.hardware.usb.action.USB_ACCESSORY_DETACHED")) {
                UsbDevice usbDevice2 = (UsbDevice) intent.getParcelableExtra("device");
                // Detach needs both a device and a listener; with either missing nothing happens.
                if (usbDevice2 != null && AppState.deviceListener != null) {
                    AppState.deviceListener.onUnpluged(usbDevice2);
                }
            } else if (intent.getAction().equals("com.briberel.win4pos.USB_PERMISSION")) {
                // The flag is cleared under the receiver's lock before the device is checked, so
                // it ends false even when the device extra is missing.
                synchronized (this) {
                    AppState.permissionPending = false;

                    UsbDevice usbDevice3 = (UsbDevice) intent.getParcelableExtra("device");
                    if (usbDevice3 != null) {
                        // The "permission" extra defaults to false, so an intent without it is
                        // reported as denied.
                        if (intent.getBooleanExtra("permission", false)) {
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onPermissionResult(true, usbDevice3);
                            }

                        } else {
                            if (AppState.deviceListener != null) {
                                AppState.deviceListener.onPermissionResult(false, usbDevice3);
                            }

                        }
                    } else {
                        if (AppState.deviceListener != null) {
                            AppState.deviceListener.onUnKnowError("USB 장치 확인이 안되고 있습니다. USB를 제거 후 다시 연결 해 주시기 바랍니다.");
                        }

                    }
                }
            }

        }
    }
}
