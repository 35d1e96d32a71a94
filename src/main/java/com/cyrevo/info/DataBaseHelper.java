/*
 * Keeps two SQLite tables behind one app-wide instance: pass_info gets a row for each successful
 * login, and like_info holds one row per favourite SSID. Connection counts and first-use times are
 * not stored; they are computed by aggregating pass_info when read. Favourites are toggled by
 * inserting or deleting the SSID's row, and each read method closes its Cursor in finally.
 */
package com.cyrevo.info;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用数据库：每次登录成功的连接记录（SSID和时间），以及按SSID收藏
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "wifiplus.db";
    private static final int DB_VERSION = 1;
    private static DataBaseHelper mDataBaseHelper;

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (mDataBaseHelper == null) {
            mDataBaseHelper = new DataBaseHelper(context.getApplicationContext());
        }
        return mDataBaseHelper;
    }

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pass_info has no uniqueness on ssid, so each save adds a row and the count grows by one
        // per login. like_info's primary key allows one row per SSID.
        db.execSQL("CREATE TABLE pass_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT NOT NULL, time INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE like_info (ssid TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存一条连接记录
     */
    public void savePassInfo(PassDBInfo info) {
        ContentValues values = new ContentValues();
        values.put("ssid", info.getSsid());
        values.put("time", info.getTime());
        getWritableDatabase().insert("pass_info", null, values);
    }

    /**
     * 每个SSID一行：连接次数和第一次连接的时间，次数多的在前
     */
    public List<ConnectInfo> getAllConnectInfo() {
        List<ConnectInfo> list = new ArrayList<ConnectInfo>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT ssid, COUNT(*), MIN(time) FROM pass_info GROUP BY ssid ORDER BY COUNT(*) DESC, MIN(time)", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new ConnectInfo(cursor.getString(0), cursor.getInt(1), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 该SSID的连接次数
     */
    public int getConnectCount(String ssid) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM pass_info WHERE ssid = ?", new String[]{ssid});
        try {
            // COUNT(*) returns one row even when nothing matches, so an unknown SSID yields 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void updatePassInfoIsLike(String ssid, boolean like) {
        if (like) {
            ContentValues values = new ContentValues();
            values.put("ssid", ssid);
            // CONFLICT_IGNORE turns liking an already liked SSID into a no-op instead of a primary
            // key error.
            getWritableDatabase().insertWithOnConflict("like_info", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            getWritableDatabase().delete("like_info", "ssid = ?", new String[]{ssid});
        }
    }

    public boolean getIsLike(String ssid) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM like_info WHERE ssid = ?", new String[]{ssid});
        try {
            // True exactly when a like_info row exists for the SSID.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 所有收藏的SSID
     */
    public List<PassDBInfo> getAllLike() {
        List<PassDBInfo> list = new ArrayList<PassDBInfo>();
        // Only ssid is filled, so the time of each returned PassDBInfo stays 0.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ssid FROM like_info", null);
        try {
            while (cursor.moveToNext()) {
                PassDBInfo info = new PassDBInfo();
                info.setSsid(cursor.getString(0));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
