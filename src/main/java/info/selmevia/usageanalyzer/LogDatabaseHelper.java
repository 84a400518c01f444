/*
 * Keeps text log lines in one SQLite table named log, inside a database also named log. addLog
 * inserts a tag and message with a local timestamp, getAllLogs reads every row back as LogEntry
 * objects, and clearLogs deletes every row. Each method gets the database from SQLiteOpenHelper
 * and closes it before returning, so no connection is held between calls. onCreate builds the
 * table the first time the database is opened.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String tag = getClass().getName();
    /**
     * Uses the device's default time zone, which makes the createDate values written by addLog
     * local time in 24-hour form.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LogDatabaseHelper(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "log", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // createDate falls back to CURRENT_TIMESTAMP only when an insert leaves it out. addLog
        // never sets code, name or modifyDate, so those columns stay null for its rows.
        String DATABASE_CREATE = "CREATE TABLE log ("
                + "idpk INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "code TEXT, "
                + "name TEXT, "
                + "tag TEXT, "
                + "message TEXT, "
                + "typeNum INTEGER, "

                + "createDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                + "modifyDate TIMESTAMP "
                + ");";

        db.execSQL(DATABASE_CREATE);
        Log.d(tag, "Creating DB...");
    }

    /**
     * Only logs the versions; the table keeps its existing schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Log the version upgrade.
        Log.d(tag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }

    public List<LogEntry> getAllLogs() {

        List<LogEntry> logList = new ArrayList<LogEntry>();

        // Select All Query
        String selectQuery = "SELECT * FROM log";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // The indexes are looked up again for every row, though they are the same on each
                // pass.
                int idx0 = cursor.getColumnIndex("idpk");
                int idx1 = cursor.getColumnIndex("code");
                int idx2 = cursor.getColumnIndex("name");
                int idx3 = cursor.getColumnIndex("tag");
                int idx4 = cursor.getColumnIndex("message");
                int idx5 = cursor.getColumnIndex("typeNum");

                int idx6 = cursor.getColumnIndex("createDate");
                int idx7 = cursor.getColumnIndex("modifyDate");

                int logId = Integer.parseInt(cursor.getString(idx0));
                String code = cursor.getString(idx1);
                String name = cursor.getString(idx2);
                String tag = cursor.getString(idx3);
                String message = cursor.getString(idx4);
                // typeNum is read as text and parsed; addLog always writes 0.
                long typeNum = Long.parseLong(cursor.getString(idx5));

                String createDate = cursor.getString(idx6);
                String modifyDate = cursor.getString(idx7);

                LogEntry logEntry = new LogEntry();
                logEntry.setLogId(logId);

                logEntry.setCode(code);
                logEntry.setName(name);
                logEntry.setTag(tag);
                logEntry.setMessage(message);
                logEntry.setTypeNum(typeNum);

                logEntry.setCreateDate(createDate);
                logEntry.setModifyDate(modifyDate);

                // Adding log entry to list
                logList.add(logEntry);
            } while (cursor.moveToNext());
        }

        // close cursor and db
        cursor.close();
        db.close();

        // return log list
        return logList;
    }

    /**
     * Adds one row, dated in local time (the column's default would be UTC), with typeNum 0.
     */
    public void addLog(String tag, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("INSERT INTO log (tag, message, typeNum, createDate) VALUES (?, ?, ?, ?)",
                new Object[]{tag, message, 0, dateFormat.format(new Date())});
        db.close();
    }

    public void clearLogs() {
        SQLiteDatabase db = this.getWritableDatabase();

        // An empty where clause with no arguments deletes every row. Because the key is
        // AUTOINCREMENT, SQLite keeps the highest id used, so new rows continue from there instead
        // of restarting at 1.
        db.delete("log", "", null);
        db.close();
    }
}
