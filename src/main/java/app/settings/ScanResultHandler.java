/*
 * Takes a BluetoothDevice from Message.obj, stops the shared BLE scan and hands the device to the
 * fragment for connection. It then removes the scan popup on the UI thread.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import util.AppState;

public final class ScanResultHandler extends Handler {
    public final ScanPopupRunnable runnable;
    public ScanResultHandler(final ScanPopupRunnable destination, final Looper looper){
        super(looper);
        runnable = destination;
    }


    @Override
    public final void handleMessage(final Message message) {
        AppState.bluetoothScanner.stopBleScan();
        BluetoothDevice tempBluetoothDevice = (BluetoothDevice) message.obj;
        runnable.owner.connectBluetoothDevice(tempBluetoothDevice);
        runnable.owner.getActivity().runOnUiThread(new RemoveScanPopupTask(runnable.owner));
    }
}
