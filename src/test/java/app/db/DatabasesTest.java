/*
 * Runs four local stores against Robolectric's application context: BizListDb, VerifyDatabase,
 * DeviceDataDb and ReceiptDatabase. Each test opens its store, writes through the store's own
 * method or straight through its database field, and reads back through the query methods callers
 * use. Deletes go through the raw database with the same column values, then the store's own
 * queries confirm the row is gone.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.payment.core.StringUtils;
import app.payment2.DeviceSession;
import app.payment2.TransactionSession;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each local store keeps, finds and drops its rows as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Counts rows and closes the cursor; a null cursor counts as zero, since some store queries
     * give null rather than an empty cursor.
     */
    private int count(Cursor c) {
        int n = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    @Test
    public void bizListSavesUpdatesFindsAndDeletes() {
        TransactionSession s = new TransactionSession(ctx, new DeviceInfoItem("1234567890", "POS0000001"));
        s.request.terminalId = "CAT00001";
        s.track = "Shop";
        s.typeCode = "Owner";
        s.pinData = "Addr";
        s.signData = "021234";
        s.slipNo = "01";
        s.terminalId = "pk";
        s.tradeKey = "5";
        BizListDb db = new BizListDb(ctx);
        db.open();
        // Before any save, queryConfirmed gives null, not an empty cursor.
        assertNull(db.queryConfirmed());
        long id = db.saveBiz(s, "1234567890", "POS0000001", true);
        // Saving the same business and POS numbers again returns the same row id, so the second
        // call does not add a row.
        assertEquals(id, db.saveBiz(s, "1234567890", "POS0000001", true));
        // The lookup key is the encoded terminal id, not the plain text set on the request.
        Cursor c = db.queryByTerminal(StringUtils.encode("CAT00001".getBytes()));
        // The row holds 50000 in NOCVMAmount, though the session sets no such field here.
        assertEquals("50000", c.getString(c.getColumnIndexOrThrow("NOCVMAmount")));
        assertEquals(1, count(c));
        // The row saved with the last argument true is the one row queryConfirmed finds.
        assertEquals(1, count(db.queryConfirmed()));
        db.database.delete("BIZ_LIST", "BizNumber=? AND PosNumber=?", new String[] {"1234567890", "POS0000001"});
        // With its row deleted, queryByBizAndPos gives null for no match.
        assertNull(db.queryByBizAndPos("1234567890", "POS0000001"));
        db.close();
    }

    @Test
    public void verifyFindsOnlyEncodedSuccessOfThatDay() {
        VerifyDatabase db = new VerifyDatabase(ctx);
        db.open();
        // Only this row's result is the encoded Y; the next row stores a plain N and is not found
        // below.
        db.insertVerify("2026-12-16", "10:00", "MODEL", "ok", StringUtils.encode("Y".getBytes()), "SN1");
        db.insertVerify("2026-12-16", "10:01", "MODEL", "fail", "N", "SN2");
        // A row matches only when its day, its serial and its encoded success result all match.
        assertEquals(1, count(db.queryVerify("2026-12-16", "SN1")));
        assertEquals(0, count(db.queryVerify("2026-12-16", "SN2")));
        assertEquals(0, count(db.queryVerify("2026-12-17", "SN1")));
        db.database.delete("DONGLE_VERIFY_LIST", "SINGULARITY=?", new String[] {"SN1"});
        assertEquals(0, count(db.queryVerify("2026-12-16", "SN1")));
        db.close();
    }

    @Test
    public void deviceDataRowMapsToSessionAndIsRemovedByItsFields() {
        // Every column a saved device uses, paired by index with vals.
        String[] cols = {"DeviceType", "ConnectType", "Firmware_Version", "DeviceSerialNumber", "DeviceHWType", "ChipSerialNumber",
                "DeviceDeviceName", "DeviceBaudRate", "BluetoothName", "DeviceIPAddress", "DevicePortNumber", "DeviceEnable", "IsMultiPad", "COLUMN1"};
        String[] vals = {"CAT", "CAT", "1.02", "SN1", "", "", "MODEL", "", "", "192.0.2.7", "9100", "IC,MS", "true", "SUCCESS"};
        ContentValues v = new ContentValues();
        for (int i = 0; i < cols.length; i++) v.put(cols[i], vals[i]);
        DeviceDataDb db = new DeviceDataDb(ctx);
        db.open();
        db.database.insert("DEVICE_DATA_LIST", null, v);
        // The port number fills both portNumber and portName, and this row's values make readyFlag
        // and activeFlag true.
        ArrayList<DeviceSession> all = db.getAllDevices();
        assertEquals(1, all.size());
        DeviceSession d = all.get(0);
        assertEquals("192.0.2.7", d.ipAddress);
        assertEquals("9100", d.portNumber);
        assertEquals("9100", d.portName);
        assertEquals("IC,MS", d.enableFunc);
        assertTrue(d.readyFlag && d.activeFlag);
        // These eleven values come back from the session, so deleting by them proves each field
        // round-trips to its column in order.
        String[] where = {d.vendorName, d.deviceLabel, d.deviceVersion, d.dongleSerial, d.hwType, d.chipSerialNum, d.modelName,
                d.baudRate, d.bluetoothName, d.ipAddress, d.portNumber};
        assertEquals(1, db.database.delete("DEVICE_DATA_LIST",
                "DeviceType=? AND ConnectType=? AND Firmware_Version=? AND DeviceSerialNumber=? AND DeviceHWType=? AND ChipSerialNumber=? AND DeviceDeviceName=? AND DeviceBaudRate=? AND BluetoothName=? AND DeviceIPAddress=? AND DevicePortNumber=?",
                where));
        // With the only row gone, the JSON export has length zero.
        assertEquals(0, db.getAllDevicesJson().length());
    }

    @Test
    public void receiptInsertsPartialRowAndDeletes() {
        ReceiptDatabase db = new ReceiptDatabase(ctx);
        db.open();
        HashMap<String, String> r = new HashMap<>();
        // Only two columns are given; the store fills the rest.
        r.put("Total_Amount", "1004");
        r.put("Pay_Confm_No", "30012345");
        long id = db.insertReceipt(r);
        assertTrue(id > 0);
        Cursor c = db.database.query("RECEIPT_LIST", null, "Pay_Confm_No=?", new String[] {"30012345"}, null, null, null);
        c.moveToFirst();
        assertEquals("1004", c.getString(c.getColumnIndexOrThrow("Total_Amount")));
        // A column the map did not set reads back as an empty string, not null.
        assertEquals("", c.getString(c.getColumnIndexOrThrow("Device_Type")));
        c.close();
        assertEquals(1, db.database.delete("RECEIPT_LIST", "_id=?", new String[] {String.valueOf(id)}));
        db.dbHelper.close();
    }
}
