/*
 * Keeps one table of business records in a local SQLite file and reads it back as cursors or JSON.
 * open() creates the helper and the writable handle in the database field, and every other method
 * uses that field. saveBiz first calls queryByBizAndPos to find a row with the same business and
 * POS number, then updates that row or inserts a new one. The query methods return null when the
 * table is empty and otherwise a cursor already moved to its first row, which the caller must
 * close. getConfirmedBizJson closes the database itself, so open() has to run again before any
 * later call.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.payment2.TransactionSession;

import app.payment.core.StringUtils;

public final class BizListDb 
{
    public final Context context;
    public BizOpenHelper dbHelper;
    /**
     * Set only by open(). It stays null until then, so every query and saveBiz needs open() first.
     */
    public SQLiteDatabase database;
    public final String tag = BizListDb.class.getSimpleName();

    /**
     * Every named column except COLUMN1 to COLUMN5 is NOT NULL, so a null value from the session
     * for any of them makes the write fail.
     */
    public final String createSql = "create table BIZ_LIST ("
		+ "_id integer primary key autoincrement, "
		+ "PosConfirm text not null, "
		+ "UsedCheck text not null, "
		+ "TerminalNumber text not null, "
		+ "BizNumber text not null, "
		+ "BizName text not null, "
		+ "OwnersName text not null, "
		+ "BizAddress text not null, "
		+ "BizCallNumber text not null, "
		+ "PosNumber text not null, "
		+ "KeyIndex text not null, "
		+ "Destpk text not null, "
		+ "NOCVMAmount text not null, "
		+ "COLUMN1, COLUMN2, COLUMN3, COLUMN4, COLUMN5);";
    
    
    public BizListDb(Context c)
    {
        context=c;
    }
    
    public final class BizOpenHelper extends SQLiteOpenHelper
    {
        public BizOpenHelper(Context c)
        {
            // Stores the table in a file named "BIZ" at schema version 1. onCreate runs only when
            // that file does not exist yet.
            super(c, "BIZ", null, 1);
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
        // A new helper is built on each call. getWritableDatabase creates the file and runs
        // createSql on first use.
        dbHelper=new BizOpenHelper(context);
        database=dbHelper.getWritableDatabase();
    }
    
    public final void close()  
    {
    	// Uses the helper made by open(), so calling close() before open() fails on a null
    	// dbHelper.
    	dbHelper.close();
    }
    
    /**
     * Upserts a row keyed by bizNo and posNo. The row id is returned in both branches: the
     * existing _id after an update, or the new rowid from insert (-1 if the insert fails).
     */
    public final long saveBiz(TransactionSession session,String bizNo,String posNo, boolean  posConfirm)
    {
		// The cursor is already on its first match, so csr.getString(0) below reads that row's
		// _id. It is null when the table is empty.
		Cursor csr = queryByBizAndPos(bizNo, posNo);

		if (csr != null && csr.getCount() > 0){
				
				// 존재하면 Update 
				
				ContentValues content = new ContentValues();
				content.put("PosConfirm", posConfirm ? "Y" : "N");
				content.put("UsedCheck", "Y");
				
				String terNo = session.request.terminalId;
		        // A non-empty terminal id is stored Base64-encoded with no line breaks. For
		        // example, "AB" is stored as "QUI=". An empty string is stored unchanged.
		        if(StringUtils.isNotEmpty(terNo)) terNo = Base64.encodeToString(terNo.getBytes(), Base64.NO_WRAP);

				content.put("TerminalNumber", terNo);

				content.put("BizNumber", bizNo);
				content.put("BizName", session.track);
				content.put("OwnersName", session.typeCode);
				content.put("BizAddress", session.pinData); 
				content.put("BizCallNumber", session.signData); 
				content.put("PosNumber", posNo);
				content.put("KeyIndex", session.slipNo); 
				content.put("Destpk", session.terminalId); 
				// tradeKey is parsed as an int and multiplied by 10000, so "5" becomes "50000". A
				// non-numeric value throws NumberFormatException, and values above 214748 overflow
				// int and wrap.
				content.put("NOCVMAmount",  Integer.toString(Integer.parseInt(session.tradeKey) * 10000)); 
				content.put("COLUMN1", "N");
				content.put("COLUMN2", "");
				content.put("COLUMN3", "");
				content.put("COLUMN4", "");
				content.put("COLUMN5", "");
				
				// Only the first matching row is updated, even if several rows share the same
				// business and POS number.
				String whereClause =  "_id" + "=" + csr.getString(0);

		        database.update("BIZ_LIST", content, whereClause, null);
		        // Returns the row's id, not the number of rows update changed.
		        long id = csr.getLong(0);
		        csr.close();
		        return id;
		        
		}else{ // 존재하지 않으면 Insert
				
				ContentValues content = new ContentValues();
				content.put("PosConfirm", posConfirm ? "Y" : "N");
				content.put("UsedCheck", "Y");
				
				String terNo = session.request.terminalId;
		        if(StringUtils.isNotEmpty(terNo)) terNo = Base64.encodeToString(terNo.getBytes(), Base64.NO_WRAP);

				content.put("TerminalNumber", terNo);
				
				content.put("BizNumber", bizNo);
				content.put("BizName", session.track);
				content.put("OwnersName", session.typeCode);
				content.put("BizAddress", session.pinData); 
				content.put("BizCallNumber", session.signData); 
				content.put("PosNumber", posNo);
				content.put("KeyIndex", session.slipNo); 
				content.put("Destpk", session.terminalId); 
				content.put("NOCVMAmount", Integer.toString(Integer.parseInt(session.tradeKey) * 10000));  
				content.put("COLUMN1", "N");
				content.put("COLUMN2", "");
				content.put("COLUMN3", "");
				content.put("COLUMN4", "");
				content.put("COLUMN5", "");

				// Closes the empty cursor (non-null when the table has rows but none match) before
				// inserting.
				if (csr != null) csr.close();
				long rl = database.insert("BIZ_LIST", null, content);
				return rl;
		}
    }
 
    public final Cursor queryByTerminal(String terno)
    {
    	// COUNT(*) always yields exactly one row, so rows holds the table size and count is 1.
    	Cursor tCursor = database.rawQuery("SELECT COUNT(*) FROM BIZ_LIST" ,null);
        tCursor.moveToFirst();
        int rows = tCursor.getInt(0);
        int count = tCursor.getCount();
        tCursor.close();
        Cursor mCursor;
        // An empty table gives null rather than an empty cursor.
        if (rows == 0) {
            return null;
        }
        else if (count > 0)
        {
            String table = "BIZ_LIST";
            // Matches the stored value exactly, so terno must be in the Base64 form that saveBiz
            // writes.
            String selection = "TerminalNumber" + "=?";
            String[] selectionArgs = { terno };
            // Descending order puts rows with "Y" ahead of rows with "N".
            String orderBy = "PosConfirm DESC"; 
            String[] columns = { "_id","PosConfirm","UsedCheck","TerminalNumber","BizNumber","BizName","OwnersName","BizAddress","BizCallNumber","PosNumber","KeyIndex","Destpk","NOCVMAmount","COLUMN1","COLUMN2","COLUMN3","COLUMN4","COLUMN5"};
            mCursor = database.query(true, table, columns, selection, selectionArgs, null, null, orderBy, null);
            if (mCursor != null)
            {
                // With no match, moveToFirst returns false and the caller gets an empty cursor,
                // not null.
                mCursor.moveToFirst();
            }
            return mCursor;
        }
        else return null;
    }
    
    public final Cursor queryByBizAndPos(String bizno, String posno)
    {
    	// Counts the table first so that an empty table returns null before any filtered query
    	// runs.
    	Cursor tCursor = database.rawQuery("SELECT COUNT(*) FROM BIZ_LIST", null);
    	Cursor mCursor;
    	
    	if(tCursor != null){
    		if (tCursor.getCount() > 0){
    	        tCursor.moveToFirst();	
    	        if (tCursor.getInt(0) == 0) {
    	            tCursor.close();
    	            return null;
    	        }else{
    	        	tCursor.close();
    	        	String table = "BIZ_LIST";
    	            // Both values are bound as arguments, so both must match the row's stored text
    	            // exactly.
    	            String selection = "BizNumber" + "=?" + " AND " + "PosNumber" + "=?";
    	            String[] selectionArgs = { bizno, posno };
    	            String[] columns = { "_id","PosConfirm","UsedCheck","TerminalNumber","BizNumber","BizName","OwnersName","BizAddress","BizCallNumber","PosNumber","KeyIndex","Destpk","NOCVMAmount","COLUMN1","COLUMN2","COLUMN3","COLUMN4","COLUMN5"};
    	            mCursor = database.query(true, table, columns, selection, selectionArgs, null, null, null, null);
    	            if (mCursor != null)
    	            {
    	                mCursor.moveToFirst();
    	            }
    	            return mCursor;
    	        }
    		}else{
    			tCursor.close();
    			return null;
    		}
    	}else
    		return null;
    }
    
    public final Cursor queryConfirmed(){
    	// Returns a cursor on rows whose PosConfirm is "Y", or null when the table is empty.
    	Cursor tCursor = database.rawQuery("SELECT COUNT(*) FROM BIZ_LIST", null);
    	Cursor mCursor;
    	
		if(tCursor != null){
			if(tCursor.getCount() > 0){ //값이 있을때,
				tCursor.moveToFirst();
				if(tCursor.getInt(0) == 0){
					tCursor.close();
					return null;
				}else{
					tCursor.close();
					String table = "BIZ_LIST";
					String selection = "PosConfirm" + "=?"; // 조건
					String[] selectionArgs = { "Y" }; // "Y"값인 것만 읽음
					String[] columns = { "_id","PosConfirm","UsedCheck","TerminalNumber","BizNumber","BizName","OwnersName","BizAddress","BizCallNumber","PosNumber","KeyIndex","Destpk","NOCVMAmount","COLUMN1","COLUMN2","COLUMN3","COLUMN4","COLUMN5"};
					// Every row here has PosConfirm "Y", so the ordering does not change which
					// rows come back.
					mCursor = database.query(true, table, columns, selection, selectionArgs, null, null, "PosConfirm DESC", null);
					if (mCursor != null){
						mCursor.moveToFirst();
					}
					return mCursor;
				}
			}else{
				tCursor.close();
				return null;
			}
		}else
			return null;
    }
    
// POS 저장된 가맹점 리스트 확인
    public final JSONObject getConfirmedBizJson(){
    	// Returns an empty JSONObject when no row has PosConfirm "Y"; otherwise it holds every
    	// column except _id, keyed by column name.
    	JSONObject jObject = new JSONObject();
    	String tempCmd = "SELECT * FROM BIZ_LIST WHERE PosConfirm = 'Y'";
    	
    	Cursor cursor = database.rawQuery(tempCmd, null);
    	if(cursor != null){
    		if(cursor.getCount() > 0){
    			// Only the last row in the cursor's order is read. Earlier confirmed rows are
    			// ignored.
    			if(cursor.moveToLast()){
					String PosConfirm = cursor.getString(cursor.getColumnIndexOrThrow("PosConfirm"));
					String UsedCheck = cursor.getString(cursor.getColumnIndexOrThrow("UsedCheck"));
					String TerminalNumber = cursor.getString(cursor.getColumnIndexOrThrow("TerminalNumber"));
					String BizNumber = cursor.getString(cursor.getColumnIndexOrThrow("BizNumber"));
					String BizName = cursor.getString(cursor.getColumnIndexOrThrow("BizName"));
					String OwnersName = cursor.getString(cursor.getColumnIndexOrThrow("OwnersName"));
					String BizAddress = cursor.getString(cursor.getColumnIndexOrThrow("BizAddress"));
					String BizCallNumber = cursor.getString(cursor.getColumnIndexOrThrow("BizCallNumber"));
					String PosNumber = cursor.getString(cursor.getColumnIndexOrThrow("PosNumber"));
					String KeyIndex = cursor.getString(cursor.getColumnIndexOrThrow("KeyIndex"));
					String Destpk = cursor.getString(cursor.getColumnIndexOrThrow("Destpk"));
					String NOCVMAmount = cursor.getString(cursor.getColumnIndexOrThrow("NOCVMAmount"));
					String COLUMN1 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN1"));
					String COLUMN2 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN2"));
					String COLUMN3 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN3"));
					String COLUMN4 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN4"));
					String COLUMN5 = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN5"));
					
					try {
						jObject.put("PosConfirm", PosConfirm);
						jObject.put("UsedCheck", UsedCheck);
						jObject.put("TerminalNumber", TerminalNumber);
						jObject.put("BizNumber", BizNumber);
						jObject.put("BizName", BizName);
						jObject.put("OwnersName", OwnersName);
						jObject.put("BizAddress", BizAddress);
						jObject.put("BizCallNumber", BizCallNumber);
						jObject.put("PosNumber", PosNumber);
						jObject.put("KeyIndex", KeyIndex);
						jObject.put("Destpk", Destpk);
						jObject.put("NOCVMAmount", NOCVMAmount);
						jObject.put("COLUMN1", COLUMN1);
						jObject.put("COLUMN2", COLUMN2);
						jObject.put("COLUMN3", COLUMN3);
						jObject.put("COLUMN4", COLUMN4);
						jObject.put("COLUMN5", COLUMN5);
					} catch (JSONException e) {
						// JSONObject.put throws only for a null key or a non-finite number,
						// neither of which occurs with these string keys and values.
						throw new RuntimeException(e);
					}
    			}
    		}
    	}
    	cursor.close();
    	// Closes the shared database handle, so open() must be called again before the next query
    	// or save.
    	database.close();
		
    	return jObject;
    }
  
}
