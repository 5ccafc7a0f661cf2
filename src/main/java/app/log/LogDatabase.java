package app.log;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LogRecord.db";
    private static final String CREATE_SEGMENT_INFO_TABLE = "CREATE TABLE IF NOT EXISTS log_info ("
            + "_id INTEGER PRIMARY KEY,"
            + "log_time CHAR(20),"
            + "log_level INT,"
            + "log_src TEXT,"
            + "log_content TEXT )";

    public LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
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
        db.execSQL("DROP TABLE IF EXISTS log_info");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS log_info");
        onCreate(db);
    }
}
