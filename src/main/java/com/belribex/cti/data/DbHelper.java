/*
 * Owns the app's SQLite database, which keeps colleagues, chat messages, call records and their
 * attachments in four tables. A single process-wide instance is created lazily by getInstance.
 * onCreate builds the schema, onUpgrade adds the room column for older versions, and cleanDB drops
 * and rebuilds every table.
 */
package com.belribex.cti.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belribex.PbxHelper;

import java.util.ArrayList;

import org.linphone.LinphoneManager;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cti_chat";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 15;

    private static DbHelper instance;

    /**
     * Only the first context passed is used; later calls return the existing helper whatever
     * context they pass.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * Only clears the static reference, so the next getInstance builds a new helper; the open
     * database is not closed here.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table colleagues(" +
                "_id integer primary key, extension text not null," +
                "name text not null," +
                "mobile_number text," +
                "email string," +
                "group_name string not null," +
                "subscription integer not null," +
                "jid string);"
                );
        database.execSQL("create table messages(" +
                "id string primary key, " +
                "colleague integer not null," +
                "type integer not null," +
                "extension integer not null," +
                "time integer not null," +
                "received integer not null," +
                "body string not null," +
                "group_chat_room_jid string);"
        );
        database.execSQL("create table cdr(" +
                "_id integer primary key, " +
                "destination_number text not null," +
                "destination_name text not null," +
                "start_date integer not null," +
                "answer_date integer," +
                "end_date integer," +
                "type integer not null," +
                "disposition integer not null);"
        );
        // The UNIQUE constraint makes a second insert of the same rid, type and filename fail
        // rather than add a duplicate row.
        database.execSQL("create table cdr_attachments(" +
                "rid integer not null, " +
                "type integer not null, " +
                "filename text not null," +
                "UNIQUE (rid, type, filename));"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any install below version 15 gains the group_chat_room_jid column; older tables are
        // otherwise left as they are.
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE messages ADD COLUMN group_chat_room_jid string;");
        }
    }

    /**
     * Drops all four tables and recreates them through onCreate, then stores an empty list under
     * the subscription preference key. Any exception is printed and swallowed, so callers get no
     * failure signal.
     */
    public void cleanDB(){
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS colleagues");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS cdr");
            db.execSQL("DROP TABLE IF EXISTS cdr_attachments");
            onCreate(db);
            ArrayList<String> list = new ArrayList<>();
            PbxHelper.setStringArrayPref(LinphoneManager.getContext(), "subsription", list);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
