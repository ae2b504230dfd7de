/*
 * Stores payment receipts in a local SQLite file named RECEIPT, in table RECEIPT_LIST, with one
 * text column per receipt field plus five untyped spare columns. A caller must call open first,
 * because open builds the nested helper and sets the writable handle that insertReceipt uses.
 * insertReceipt copies a map of field names to values into one new row. The helper runs the create
 * statement only when the file is first made, at schema version 1.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Objects;

import app.payment.core.StringUtils;

public final class ReceiptDatabase {
    public final String tag = ReceiptDatabase.class.getSimpleName();
    public final Context context;
    /**
     * Null until open succeeds; insertReceipt uses it directly, so calling insertReceipt before
     * open throws NullPointerException.
     */
    public SQLiteDatabase database;
    /**
     * Once created it is reused across open calls, and its getWritableDatabase result becomes the
     * database field.
     */
    public ReceiptOpenHelper dbHelper;
    /**
     * Every receipt column is text not null, so each insert must supply a non-null value for each
     * of them. AUTOINCREMENT gives each row a unique _id that SQLite does not reuse, even after
     * rows are deleted. COLUMN1 to COLUMN5 have no type and no constraint, so they accept null and
     * values of any storage class.
     */
    public final String createSql = "create table RECEIPT_LIST (" +
            "_id integer primary key autoincrement, " +
            "Pay_Transaction text not null, " +
            "Pay_Transaction_Type text not null, " +
            "Pay_Card_Number text not null, " +
            "Pay_Instlmt_Month text not null, " +
            "Issuing_Company_Code text not null, " +
            "Issuing_Company_Name text not null, " +
            "Purchase_Company_Code text not null, " +
            "Purchase_Company_Name text not null, " +
            "Member_Number text not null, " +
            "Total_Amount text not null, " +
            "Supply_Amount text not null, " +
            "Vat_Amount text not null, " +
            "ReferenceNumber text not null, " +
            "Original_Receipt_Num text not null, " +
            "NOTICE text not null, " +
            "Pay_Card_Name text not null, " +
            "Pay_Card_WCC text not null, " +
            "Kakaopay_Discount_Amount text not null, " +
            "Kakaopay_Type text not null, " +
            "ALIPAYTRANSID text not null, " +
            "TRANSAMOUNTCNY text not null, " +
            "EXCHANGERATE text not null, " +
            "ALIPAYBUYERLOGINID text not null, " +
            "Device_Type text not null, " +
            "Pay_ADIT_INFO text not null, " +
            "Pay_CALLBACK_APPURL text not null, " +
            "Pay_Cardcash_Se text not null, " +
            "Pay_Confm_De text not null, " +
            "Pay_Confm_No text not null, " +
            "Pay_Confm_Time text not null, " +
            "Pay_Delng_Se text not null, " +
            "Pay_Indentify_Fg text not null, " +
            "Pay_Input_Fg text not null, " +
            "Pay_Is_Sended text not null, " +
            "Pay_Prinr_Trans_Id text not null, " +
            "Pay_Setle_Message text not null, " +
            "Pay_Setle_Succes_At text not null, " +
            "Pay_Taxxpt text not null, " +
            "Pay_Trans_Amnt_Cny text not null, " +
            "Pay_Usc_Muf text not null, " +
            "Pay_Error_Type text not null, " +
            "TerminalNumber text not null, " +
            "BizNumber text not null, " +
            "BizName text not null, " +
            "BizCallNumber text not null, " +
            "BizOwner text not null, " +
            "BizAddress text not null, " +
            "ProductNumber text not null, " +
            "COLUMN1, " +
            "COLUMN2, " +
            "COLUMN3, " +
            "COLUMN4, " +
            "COLUMN5);";

    /**
     * Only stores the context; no database work happens until open is called.
     */
    public ReceiptDatabase(Context context) {
        this.context = context;
    }

    /**
     * Returns the id of the new row, taken from the _id column, or -1 when SQLiteDatabase.insert
     * fails, because that method catches SQL errors and returns -1 instead of throwing. The map is
     * only read, and keys that match no column are ignored.
     */
    public final long insertReceipt(HashMap<String, String> result) {
        // Each of the 53 columns other than _id gets one put below, read from the map key of the
        // same name, so a new column must be added both to createSql and here.
        ContentValues contentValues = new ContentValues();
        char[] chars = StringUtils.CHARS;
        // Objects.toString with an empty default turns a missing key or a null value into an empty
        // string, which keeps every not-null column satisfied; for example, a map without
        // Pay_Card_WCC still inserts, with an empty string stored in that column.
        contentValues.put("Device_Type", Objects.toString(result.get("Device_Type"), ""));
        contentValues.put("Pay_Transaction", Objects.toString(result.get("Pay_Transaction"), ""));
        contentValues.put("Pay_Transaction_Type", Objects.toString(result.get("Pay_Transaction_Type"), ""));
        contentValues.put("Pay_Card_Number", Objects.toString(result.get("Pay_Card_Number"), ""));
        contentValues.put("Pay_Instlmt_Month", Objects.toString(result.get("Pay_Instlmt_Month"), ""));
        contentValues.put("Issuing_Company_Code", Objects.toString(result.get("Issuing_Company_Code"), ""));
        contentValues.put("Issuing_Company_Name", Objects.toString(result.get("Issuing_Company_Name"), ""));
        contentValues.put("Purchase_Company_Code", Objects.toString(result.get("Purchase_Company_Code"), ""));
        contentValues.put("Purchase_Company_Name", Objects.toString(result.get("Purchase_Company_Name"), ""));
        contentValues.put("Member_Number", Objects.toString(result.get("Member_Number"), ""));
        contentValues.put("Total_Amount", Objects.toString(result.get("Total_Amount"), ""));
        contentValues.put("Supply_Amount", Objects.toString(result.get("Supply_Amount"), ""));
        contentValues.put("Vat_Amount", Objects.toString(result.get("Vat_Amount"), ""));
        contentValues.put("ReferenceNumber", Objects.toString(result.get("ReferenceNumber"), ""));
        contentValues.put("Original_Receipt_Num", Objects.toString(result.get("Original_Receipt_Num"), ""));
        contentValues.put("NOTICE", Objects.toString(result.get("NOTICE"), ""));
        contentValues.put("Pay_Card_Name", Objects.toString(result.get("Pay_Card_Name"), ""));
        contentValues.put("Pay_Card_WCC", Objects.toString(result.get("Pay_Card_WCC"), ""));
        contentValues.put("Kakaopay_Discount_Amount", Objects.toString(result.get("Kakaopay_Discount_Amount"), ""));
        contentValues.put("Kakaopay_Type", Objects.toString(result.get("Kakaopay_Type"), ""));
        contentValues.put("ALIPAYTRANSID", Objects.toString(result.get("ALIPAYTRANSID"), ""));
        contentValues.put("TRANSAMOUNTCNY", Objects.toString(result.get("TRANSAMOUNTCNY"), ""));
        contentValues.put("EXCHANGERATE", Objects.toString(result.get("EXCHANGERATE"), ""));
        contentValues.put("ALIPAYBUYERLOGINID", Objects.toString(result.get("ALIPAYBUYERLOGINID"), ""));
        contentValues.put("Pay_ADIT_INFO", Objects.toString(result.get("Pay_ADIT_INFO"), ""));
        contentValues.put("Pay_CALLBACK_APPURL", Objects.toString(result.get("Pay_CALLBACK_APPURL"), ""));
        contentValues.put("Pay_Cardcash_Se", Objects.toString(result.get("Pay_Cardcash_Se"), ""));
        contentValues.put("Pay_Confm_De", Objects.toString(result.get("Pay_Confm_De"), ""));
        contentValues.put("Pay_Confm_No", Objects.toString(result.get("Pay_Confm_No"), ""));
        contentValues.put("Pay_Confm_Time", Objects.toString(result.get("Pay_Confm_Time"), ""));
        contentValues.put("Pay_Delng_Se", Objects.toString(result.get("Pay_Delng_Se"), ""));
        contentValues.put("Pay_Indentify_Fg", Objects.toString(result.get("Pay_Indentify_Fg"), ""));
        contentValues.put("Pay_Input_Fg", Objects.toString(result.get("Pay_Input_Fg"), ""));
        contentValues.put("Pay_Is_Sended", Objects.toString(result.get("Pay_Is_Sended"), ""));
        contentValues.put("Pay_Prinr_Trans_Id", Objects.toString(result.get("Pay_Prinr_Trans_Id"), ""));
        contentValues.put("Pay_Setle_Message", Objects.toString(result.get("Pay_Setle_Message"), ""));
        contentValues.put("Pay_Setle_Succes_At", Objects.toString(result.get("Pay_Setle_Succes_At"), ""));
        contentValues.put("Pay_Taxxpt", Objects.toString(result.get("Pay_Taxxpt"), ""));
        contentValues.put("Pay_Trans_Amnt_Cny", Objects.toString(result.get("Pay_Trans_Amnt_Cny"), ""));
        contentValues.put("Pay_Usc_Muf", Objects.toString(result.get("Pay_Usc_Muf"), ""));
        contentValues.put("Pay_Error_Type", Objects.toString(result.get("Pay_Error_Type"), ""));
        contentValues.put("TerminalNumber", Objects.toString(result.get("TerminalNumber"), ""));
        contentValues.put("BizNumber", Objects.toString(result.get("BizNumber"), ""));
        contentValues.put("BizName", Objects.toString(result.get("BizName"), ""));
        contentValues.put("BizCallNumber", Objects.toString(result.get("BizCallNumber"), ""));
        contentValues.put("BizOwner", Objects.toString(result.get("BizOwner"), ""));
        contentValues.put("BizAddress", Objects.toString(result.get("BizAddress"), ""));
        contentValues.put("ProductNumber", Objects.toString(result.get("ProductNumber"), ""));
        // The spare columns also receive an empty string when absent, even though their schema
        // would accept null.
        contentValues.put("COLUMN1", Objects.toString(result.get("COLUMN1"), ""));
        contentValues.put("COLUMN2", Objects.toString(result.get("COLUMN2"), ""));
        contentValues.put("COLUMN3", Objects.toString(result.get("COLUMN3"), ""));
        contentValues.put("COLUMN4", Objects.toString(result.get("COLUMN4"), ""));
        contentValues.put("COLUMN5", Objects.toString(result.get("COLUMN5"), ""));
        String confmNo = result.get("Pay_Confm_No");
        String confmDe = result.get("Pay_Confm_De");
        // A null column hack is enough here because the values always hold 53 entries and are
        // never empty.
        return database.insert("RECEIPT_LIST", null, contentValues);
    }

    /**
     * Builds the helper on the first call and reuses it afterwards, so repeated calls share one
     * connection. getWritableDatabase runs onCreate only when the file does
     * not exist yet, and throws if the database cannot be opened for writing.
     */
    public final void open() {
        if (dbHelper == null) {
            dbHelper = new ReceiptOpenHelper(context);
        }
        database = dbHelper.getWritableDatabase();
    }

    /**
     * An inner, non-static class, so onCreate can read the outer createSql; each helper therefore
     * keeps a reference to its ReceiptDatabase.
     */
    public final class ReceiptOpenHelper extends SQLiteOpenHelper {
        public ReceiptOpenHelper(Context context) {
            // File name RECEIPT, default cursor factory, version 1; SQLiteOpenHelper calls
            // onUpgrade only when an existing file has a lower version than the one passed here.
            super(context, "RECEIPT", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Runs only when the file is created, so a later edit to createSql does not change the
            // table in a file that already exists.
            db.execSQL(createSql);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String logTag = tag;
        }
    }
}
