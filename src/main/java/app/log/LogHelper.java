/*
 * Opens the SQLite file "VideoPad.db" at schema version 1 and creates five tables. project_info is
 * keyed by project_id. track_info, segment_info and text_segment_info refer to a project through a
 * project_id column. order_info holds the purchase rows that OrderStore.recordCheck counts and
 * updates.
 */
package app.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The project database: projects, their tracks, segments and captions, and the "remove ads" orders.
 */
public class LogHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "VideoPad.db";

    public LogHelper(Context context) {
        // The version passed here is 1. Raising it makes SQLiteOpenHelper call onUpgrade on
        // databases already created at a lower version.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run these statements again without failing on tables that
        // already exist. Only project_info has a primary key, so the schema does not reject
        // duplicate rows in the other four tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS project_info (project_id TEXT PRIMARY KEY, project_date_time TEXT,"
                + " project_title TEXT, track_total INT, trans_type INT, output_size INT, layout_type INT, font_ratio REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS track_info (track_id INT, project_id TEXT, track_type INT, segment_count INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS segment_info (segment_id INT, segment_type INT, track_id INT, project_id TEXT,"
                + " segment_index INT, segment_description TEXT, segment_length INT, segment_start_time INT,"
                + " segment_end_time INT, decode_type INT, brith_type INT, thumbnai_path TEXT, thumbnai_uri TEXT,"
                + " thumbnai_id INT, image_id INT, image_uri TEXT, image_rotate INT, av_id INT, relate_time INT,"
                + " start_decode_time INT, end_decode_time INT, dis_type INT, is_mute INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS text_segment_info (segment_id INT, track_id INT, project_id TEXT,"
                + " text_alignment INT, text_color TEXT, text_size INT, text_style INT, text_effect INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS order_info (product_id TEXT, order_id TEXT, token_id TEXT,"
                + " check_count INT, buy_time TEXT, other_info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-running onCreate only adds tables that are missing. Existing tables keep their old
        // columns and rows, so a column added to one of the CREATE statements above never reaches
        // a database that already has that table.
        onCreate(db);
    }
}
