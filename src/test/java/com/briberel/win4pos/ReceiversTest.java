/*
 * Robolectric tests that check how broadcasts and memory-trim calls reach the app's shared static
 * state. Each test installs a dynamic-proxy DeviceIntf as AppState.deviceListener, which records
 * every method name and argument array it receives. The test then sends broadcasts and drains the
 * main looper, so receivers have already run when the recorded calls and the latest toast are
 * asserted. tearDown clears the statics, because they would otherwise carry over into the next
 * test.
 */
package com.briberel.win4pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.compat.ReceiverRegistrar;
import app.payment3.BluetoothBondReceiver;

import com.briberel.win4pos.device.DeviceIntf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import util.AppState;

/** USB and bond broadcasts reaching AppState's listener, and WIN4POSApplication.onTrimMemory. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the listener methods called, in arrival order; the index lines up with args.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Raw argument arrays, one per call, in the same order as calls.
     */
    private final List<Object[]> args = new ArrayList<>();

    @After
    public void tearDown() {
        AppState.deviceListener = null;
        AppState.inBackground = false;
    }

    /**
     * Any method returning primitive boolean gets FALSE, because a proxy that returns null for a
     * primitive return type throws NullPointerException on unboxing; every other method gets null.
     */
    private DeviceIntf recorder() {
        return (DeviceIntf) Proxy.newProxyInstance(DeviceIntf.class.getClassLoader(), new Class<?>[]{DeviceIntf.class},
                (proxy, m, a) -> {
                    calls.add(m.getName());
                    args.add(a);
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    private void send(Intent intent) {
        // Receivers run on the main looper, so idling it afterwards delivers the broadcast before
        // the caller asserts anything.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbBroadcastsReachTheListenerThroughTheManifestReceiver() {
        AppState.deviceListener = recorder();
        UsbDevice dev = usbDevice();
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        send(new Intent("com.briberel.win4pos.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, dev)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // a permission result without a device is reported as an error
        send(new Intent("com.briberel.win4pos.USB_PERMISSION"));
        // Attach, detach, permission-with-device and permission-without-device map to four
        // distinct listener methods, one call each.
        assertEquals(Arrays.asList("onPlugin", "onUnpluged", "onPermissionResult", "onUnKnowError"), calls);
        assertEquals(dev, args.get(0)[0]);
        // onPermissionResult receives the granted flag first and the device second.
        assertEquals(Arrays.asList(false, dev), Arrays.asList(args.get(2)));
        // The toast shows the action of the most recent broadcast, which was the permission
        // action.
        assertEquals("com.briberel.win4pos.USB_PERMISSION", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutListenerOnlyTheToastShows() {
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice()));
        // The toast appears even when AppState.deviceListener is null; only the listener calls
        // depend on it.
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static UsbDevice usbDevice() {
        // Builds a fixed device whose serial reader always answers "A1", so a device can be put in
        // intent extras.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], "A1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
    }

    @Test
    public void bondStateReachesTheDeviceListener() {
        // The permission is granted before the bond receiver is registered and the device is
        // queried.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AppState.deviceListener = recorder();
        // Unlike the USB receiver, this receiver is registered at runtime through
        // ReceiverRegistrar.
        ReceiverRegistrar.registerReceiver(app, new BluetoothBondReceiver(),
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        shadowOf(dev).setBondState(BluetoothDevice.BOND_NONE);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        // A bonded state yields onPairingResult and a none state yields onPairingFail, in the
        // order the broadcasts were sent.
        assertEquals(Arrays.asList("onPairingResult", "onPairingFail"), calls);
        // onPairingResult receives the device wrapped in a list, while onPairingFail receives it
        // bare.
        assertEquals(Collections.singletonList(dev), args.get(0)[0]);
        assertEquals(dev, args.get(1)[0]);
    }

    @Test
    public void trimMemoryMarksBackgroundOnlyWithAnOwnTask() {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setAppTasks(Collections.singletonList(task("other.app")));
        // Level 20 leaves inBackground false when the only task belongs to another package.
        app.onTrimMemory(20);
        assertEquals(false, AppState.inBackground);
        shadowOf(am).setAppTasks(Arrays.asList(task("other.app"), task(app.getPackageName())));
        // Even with the app's own task present, level 5 does not set inBackground, while level 80
        // does.
        app.onTrimMemory(5);
        assertEquals(false, AppState.inBackground);
        app.onTrimMemory(80);
        assertTrue(AppState.inBackground);
    }

    private static ActivityManager.AppTask task(String pkg) {
        // Only the base intent's component is filled, so its package is the only field here that
        // tells this app's task from another's.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
        shadowOf(task).setTaskInfo(info);
        return task;
    }
}
