/*
 * Keeps a log of verification results in a SQLite file named VERIFY, in table DONGLE_VERIFY_LIST,
 * where each row holds a date, time, model name, content, result and singularity value. open must
 * run before queryVerify or insertVerify, because both use the database field that open sets.
 * close releases the helper.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.payment.core.StringUtils;

public final class VerifyDatabase {
    public final String tag = VerifyDatabase.class.getSimpleName();
    public final Context context;
    public SQLiteDatabase database;
    public VerifyOpenHelper dbHelper;
    public final String createSql = "create table DONGLE_VERIFY_LIST (" +
            "_id integer primary key autoincrement, " +
            "DATE text not null, " +
            "TIME text not null, " +
            "MODEL_NAME text not null, " +
            "CONTENT text not null, " +
            "RESULT text not null, " +
            "SINGULARITY text not null);";

    public VerifyDatabase(Context context) {
        this.context = context;
    }

    public final Cursor queryVerify(String date, String singularity) {
        // Rows match only when their RESULT column holds exactly this encoded form of Y.
        String RESULT_Y = StringUtils.encode("Y".getBytes());
        String query = "DATE=? and SINGULARITY=? and RESULT=?";
        // String.valueOf turns a null date or singularity into the text "null", so such a call
        // looks for rows storing that literal text rather than failing.
        String[] queryArgs = {String.valueOf(date), String.valueOf(singularity), String.valueOf(RESULT_Y)};
        final String[] DATABASE_TABLE_COLUMNS = {"_id", "DATE", "TIME", "MODEL_NAME", "CONTENT", "RESULT", "SINGULARITY"};

        // The caller owns the returned cursor and must close it; no order is requested, so rows
        // come back in whatever order SQLite yields.
        return database.query("DONGLE_VERIFY_LIST", DATABASE_TABLE_COLUMNS, query, queryArgs,
                null, null, null);
    }


    public final void insertVerify(String date, String time, String modelName, String content, String result, String singularity) {
        ContentValues values = new ContentValues();
        values.put("DATE", date);
        values.put("TIME", time);
        values.put("MODEL_NAME", modelName);
        values.put("CONTENT", content);
        values.put("RESULT", result);
        values.put("SINGULARITY", singularity);
        // Every column is not null, so passing null for any argument makes SQLite reject the row.
        database.insert("DONGLE_VERIFY_LIST", null, values);
    }

    public final void open() {
        // Unlike ReceiptDatabase, this builds a fresh helper on each call.
        dbHelper = new VerifyOpenHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public final void close() {
        dbHelper.close();
    }

    public final class VerifyOpenHelper extends SQLiteOpenHelper {
        public VerifyOpenHelper(Context context) {
            super(context, "VERIFY", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String logTag = tag;
        }
    }
}
