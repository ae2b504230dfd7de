/*
 * Listens for Bluetooth bond-state broadcasts and reports the outcome for the broadcast device to
 * the listener held in AppState.deviceListener. A finished bond is passed on as a one-element
 * device list through onPairingResult. A bond that ends in BOND_NONE goes through onPairingFail,
 * and the bonding state is only logged.
 */
package app.payment3;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briberel.win4pos.device.DeviceIntf;

import java.util.ArrayList;
import util.AppState;

/**
 * Forwards bond-state changes to AppState.deviceListener, and does nothing when no device is set.
 */
public final class BluetoothBondReceiver extends BroadcastReceiver {
    public final String tag;

    public BluetoothBondReceiver() {
        tag = "BondStateChangedReceiver";
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive");
        String action = intent.getAction();
        BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state;
        // Only bond-state broadcasts are handled; bondDevice is dereferenced only inside this
        // branch.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            Log.d(tag, "ACTION_BOND_STATE_CHANGED");
            state = bondDevice.getBondState();
            bondDevice.getName();

            if (state == BluetoothDevice.BOND_BONDING) {
                Log.d(tag, "BOND_BONDING");
            }

            if (state == BluetoothDevice.BOND_BONDED) {
                Log.d(tag, "BOND_BONDED");
                Log.d(tag, "New device bonded: " + bondDevice.getName() + " (" + bondDevice.getAddress() + ")");
                // Wrapped in a list because onPairingResult takes a list of devices.
                ArrayList<BluetoothDevice> results = new ArrayList<>();
                results.add(bondDevice);

                // Read at broadcast time, so a listener set or cleared later is seen by the next
                // broadcast.
                DeviceIntf device = AppState.deviceListener;
                if (device != null) {
                    device.onPairingResult(results);
                }
            }

            if (state == BluetoothDevice.BOND_NONE) {
                Log.d(tag, "BOND_NONE");

                DeviceIntf device = AppState.deviceListener;
                if (device != null) {
                    device.onPairingFail(bondDevice);
                }
            }
        }
    }
}
