/*
 * Keeps an application log in its own SQLite file, with one row per message holding a timestamp, a
 * numeric level, a source tag and the text. The constructor opens the database and makes sure the
 * log_info table exists. The three convenience methods all pass through insertLog and differ only
 * in level and source.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LogRecord.db";
    /**
     * _id INTEGER PRIMARY KEY lets SQLite assign the row id, so inserts supply only the four data
     * columns. The 19-character timestamp fits in CHAR(20).
     */
    private static final String CREATE_SEGMENT_INFO_TABLE = "CREATE TABLE IF NOT EXISTS log_info ("
            + "_id INTEGER PRIMARY KEY,"
            + "log_time CHAR(20),"
            + "log_level INT,"
            + "log_src TEXT,"
            + "log_content TEXT )";

    public LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // getWritableDatabase creates or opens the file and calls onCreate itself only for a
        // brand-new file. The explicit call runs the IF NOT EXISTS statement again, so an existing
        // file that lacks the table still gets it.
        onCreate(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_SEGMENT_INFO_TABLE);
        } catch (SQLException e) {
            e.getMessage();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away every stored log row before the empty table is created
        // again.
        db.execSQL("DROP TABLE IF EXISTS log_info");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS log_info");
        onCreate(db);
    }

    // write one row to log_info: level 1 info, 2 warning, 100 error
    public void insertLog(int level, String src, String content) {
        ContentValues values = new ContentValues();
        // Locale.US keeps the digits and separators fixed whatever the device locale is. The time
        // is local to the device's default time zone.
        values.put("log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        values.put("log_level", level);
        values.put("log_src", src);
        values.put("log_content", content);
        try {
            getWritableDatabase().insert("log_info", null, values);
        } catch (SQLException e) {
            e.getMessage();
        }
    }

    /**
     * Uses a fixed source tag and level 1. LOGD has the same level but takes the source from the
     * caller.
     */
    public void log(String content) {
        insertLog(1, "VideoPad", content);
    }

    public void LOGD(String src, String content) {
        insertLog(1, src, content);
    }

    public void logError(String src, String content) {
        insertLog(100, src, content);
    }
}
