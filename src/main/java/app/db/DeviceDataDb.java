/*
 * Reads device configuration records from a local SQLite table into DeviceSession objects or into
 * a JSON array. open() sets the database field that both readers use, and close() releases the
 * helper. Both readers walk the cursor from its last row back to its first, so results come out in
 * reverse cursor order. getAllDevicesJson closes the database when done, so open() must run again
 * after it.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.payment2.DeviceSession;

public final class DeviceDataDb 
{
    public final Context context;
    public DeviceOpenHelper dbHelper;
    /**
     * Set only by open(). Both readers need it non-null.
     */
    public SQLiteDatabase database;
    public final String tag = DeviceDataDb.class.getSimpleName();

    /**
     * Only DeviceType, ConnectType and BluetoothName are NOT NULL. The other columns may hold
     * null, which the readers pass through as null strings.
     */
    public final String createSql = "create table DEVICE_DATA_LIST ("
		+ "_id integer primary key autoincrement, "
		+ "DeviceType text not null, "
		+ "ConnectType text not null, "
		+ "Firmware_Version text , "
		+ "DeviceSerialNumber text , "
		+ "DeviceHWType text DEFAULT null, "
		+ "ChipSerialNumber text , "
		+ "DeviceDeviceName text , "
		+ "DeviceBaudRate text , "
		+ "BluetoothName text not null, "
		+ "DeviceIPAddress text , "
		+ "DevicePortNumber text DEFAULT null, "
		+ "DeviceEnable text , "
		+ "IsMultiPad text DEFAULT null, "
		+ "COLUMN1, COLUMN2, COLUMN3, COLUMN4, COLUMN5);";
    
    public DeviceDataDb(Context c)
    {
        context=c;
    }
    
    public final class DeviceOpenHelper extends SQLiteOpenHelper
    {
        public DeviceOpenHelper(Context c)
        {
            // Uses a separate file named "DEVICE_DATA" at schema version 1, with its table created
            // on first open.
            super(c, "DEVICE_DATA", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            db.execSQL(createSql);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Schema has only version 1; nothing to migrate.
        }
    }
    
    public final void open()
    {
        dbHelper=new DeviceOpenHelper(context);
        database=dbHelper.getWritableDatabase();
    }
    
    public final void close()  
    {
    	dbHelper.close();
    }
    
    /**
     * Returns one DeviceSession per row, in reverse cursor order. The list is empty when the table
     * is empty or the query yields no cursor.
     */
    public final ArrayList<DeviceSession> getAllDevices(){
    	String columns[] = new String[19];
    	
    	columns[0] = "_id";
    	columns[1] = "DeviceType";
    	columns[2] = "ConnectType";
    	columns[3] = "Firmware_Version";
    	columns[4] = "DeviceSerialNumber";
    	columns[5] = "DeviceHWType";
    	columns[6] = "ChipSerialNumber";
    	columns[7] = "DeviceDeviceName";
    	columns[8] = "DeviceBaudRate";
    	columns[9] = "BluetoothName";
    	columns[10] = "DeviceIPAddress";
    	columns[11] = "DevicePortNumber";
    	columns[12] = "DeviceEnable";
    	columns[13] = "IsMultiPad";
    	columns[14] = "COLUMN1";
    	columns[15] = "COLUMN2";
    	columns[16] = "COLUMN3";
    	columns[17] = "COLUMN4";
    	columns[18] = "COLUMN5";
    	
    	// The query has no ORDER BY, so the row order follows whatever order SQLite returns.
    	Cursor cursor = database.query("DEVICE_DATA_LIST", columns, null, null, null, null, null);
    	ArrayList<DeviceSession> result = new ArrayList<DeviceSession>();
    	DeviceSession deviceSession;
    	
    	if(cursor != null){
    		if(cursor.getCount() > 0){ // 갯수가 있으나,		
    			// Starts at the last row and steps back getCount times. With 3 rows it reads rows
    			// 2, 1 and 0 and then leaves the cursor before the first row.
    			if(cursor.moveToLast()){
    				for(int i=0; i<cursor.getCount(); i++){
    					deviceSession = new DeviceSession();
    					deviceSession.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceType"));
    					deviceSession.deviceLabel = cursor.getString(cursor.getColumnIndexOrThrow("ConnectType"));
    					deviceSession.deviceVersion = cursor.getString(cursor.getColumnIndexOrThrow("Firmware_Version"));
    					deviceSession.dongleSerial = cursor.getString(cursor.getColumnIndexOrThrow("DeviceSerialNumber"));
    					deviceSession.hwType = cursor.getString(cursor.getColumnIndexOrThrow("DeviceHWType"));
    					deviceSession.chipSerialNum = cursor.getString(cursor.getColumnIndexOrThrow("ChipSerialNumber"));
    					deviceSession.modelName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceDeviceName"));
    					deviceSession.baudRate = cursor.getString(cursor.getColumnIndexOrThrow("DeviceBaudRate"));
    					deviceSession.bluetoothName = cursor.getString(cursor.getColumnIndexOrThrow("BluetoothName"));
    					deviceSession.ipAddress = cursor.getString(cursor.getColumnIndexOrThrow("DeviceIPAddress"));
    					deviceSession.portNumber = cursor.getString(cursor.getColumnIndexOrThrow("DevicePortNumber"));
    					// Only the exact string "true" gives true. Null, "TRUE" or any other value
    					// gives false.
    					deviceSession.readyFlag = "true".equals(cursor.getString(cursor.getColumnIndexOrThrow("IsMultiPad"))) ? true : false;
    					deviceSession.enableFunc = cursor.getString(cursor.getColumnIndexOrThrow("DeviceEnable"));
    					// activeFlag is true only when COLUMN1 is exactly "SUCCESS". COLUMN2 to
    					// COLUMN5 are not copied into the session.
    					deviceSession.activeFlag = "SUCCESS".equals(cursor.getString(cursor.getColumnIndexOrThrow("COLUMN1"))) ? true : false;
    					// portName and portNumber both come from DevicePortNumber.
    					deviceSession.portName = cursor.getString(cursor.getColumnIndexOrThrow("DevicePortNumber"));

    					result.add(deviceSession);
    					cursor.moveToPrevious();
    				}
    				
    			}
    		}

    		cursor.close();
    	}

    	return result;
    }
    
    /**
     * Builds one JSONObject per row holding every column except _id, in the same reverse order as
     * getAllDevices.
     */
    public final JSONArray getAllDevicesJson(){
    	JSONArray jArray = new JSONArray();
    	JSONObject jObject;
    	String DeviceType, ConnectType, Firmware_Version, DeviceSerialNumber, DeviceHWType, ChipSerialNumber, DeviceDeviceName, DeviceBaudRate, BluetoothName, DeviceIPAddress, DevicePortNumber, DeviceEnable, IsMultiPad, COLUMN1, COLUMN2, COLUMN3, COLUMN4, COLUMN5;		
    	// SELECT * returns all columns, and each one is looked up by name, so the order of columns
    	// in the table does not matter here.
    	Cursor cursor = database.rawQuery("SELECT * FROM DEVICE_DATA_LIST", null);
    	
    	if(cursor != null){
    		if(cursor.getCount() > 0){ // 갯수가 있으나,		
    			if(cursor.moveToLast()){
    				for(int i=0; i<cursor.getCount(); i++){
    					DeviceType = cursor.getString(cursor.getColumnIndexOrThrow("DeviceType"));
    					ConnectType = cursor.getString(cursor.getColumnIndexOrThrow("ConnectType"));
    					Firmware_Version = cursor.getString(cursor.getColumnIndexOrThrow("Firmware_Version"));
    					DeviceSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("DeviceSerialNumber"));
    					DeviceHWType = cursor.getString(cursor.getColumnIndexOrThrow("DeviceHWType"));
    					ChipSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("ChipSerialNumber"));
    					DeviceDeviceName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceDeviceName"));
    					DeviceBaudRate = cursor.getString(cursor.getColumnIndexOrThrow("DeviceBaudRate"));
    					BluetoothName = cursor.getString(cursor.getColumnIndexOrThrow("BluetoothName"));
    					DeviceIPAddress = cursor.getString(cursor.getColumnIndexOrThrow("DeviceIPAddress"));
    					DevicePortNumber = cursor.getString(cursor.getColumnIndexOrThrow("DevicePortNumber"));
    					DeviceEnable = cursor.getString(cursor.getColumnIndexOrThrow("DeviceEnable"));
    					IsMultiPad = cursor.getString(cursor.getColumnIndexOrThrow("IsMultiPad"));
    					COLUMN1 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN1"));
    					COLUMN2 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN2"));
    					COLUMN3 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN3"));
    					COLUMN4 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN4"));
    					COLUMN5 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN5"));
    					
    					jObject = new JSONObject();
    					try {
							jObject.put("DeviceType", DeviceType);
							jObject.put("ConnectType", ConnectType);
							// The JSON key is spelled "Firmware_version" with a lowercase v,
							// unlike the column name, so readers of this JSON must use that
							// spelling.
							jObject.put("Firmware_version", Firmware_Version);
							jObject.put("DeviceSerialNumber", DeviceSerialNumber);
							jObject.put("DeviceHWType", DeviceHWType);
							jObject.put("ChipSerialNumber", ChipSerialNumber);
							jObject.put("DeviceDeviceName", DeviceDeviceName);
							jObject.put("DeviceBaudRate", DeviceBaudRate);
							jObject.put("BluetoothName", BluetoothName);
							jObject.put("DeviceIPAddress", DeviceIPAddress);
							jObject.put("DevicePortNumber", DevicePortNumber);
							jObject.put("DeviceEnable", DeviceEnable);
							jObject.put("IsMultiPad", IsMultiPad);
							jObject.put("COLUMN1", COLUMN1);
							jObject.put("COLUMN2", COLUMN2);
							jObject.put("COLUMN3", COLUMN3);
							jObject.put("COLUMN4", COLUMN4);
							jObject.put("COLUMN5", COLUMN5);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
    					jArray.put(jObject);
    					// Moving back instead of forward puts the last cursor row first in the
    					// array.
    					cursor.moveToPrevious();
    				}
    			}
    		}
    	}
    	cursor.close();
    	// Closes the shared handle after building the array, so a later getAllDevices or another
    	// call needs open() again.
    	database.close();
    	
    	return jArray;
    }
    
}
