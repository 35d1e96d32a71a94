/*
 * Stores one SQLite row per password file, with its SSID, MAC, origin flag and last check result,
 * behind one process-wide instance. save writes rows, saveCheckResult updates them and delete
 * removes them, all keyed by pass_id. Every read goes through query, which builds PassInfo objects
 * in insertion order.
 */
package com.cyrevo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK的本地密码数据库：每个密码文件一行，记录所属WIFI、来源和检测结果
 */
public class DataHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "wifi_plus_sdk.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "passport";

    private static DataHelper mInstance;

    private DataHelper(Context context) {
        // Using the application context keeps the singleton from holding an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public synchronized static DataHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // from_server and check_ok store 0 or 1, because SQLite has no boolean type.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pass_id TEXT, "
                + "path TEXT, ssid TEXT, mac TEXT, from_server INTEGER, check_ok INTEGER)");
    }

    /**
     * With DB_VERSION at 1 there is no older schema to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存一个密码文件的记录
     *
     * @param passInfo 密码文件名和路径
     * @param ssid     WIFI的SSID
     * @param mac      WIFI的MAC地址
     */
    public void save(PassInfo passInfo, String ssid, String mac) {
        ContentValues values = new ContentValues();
        values.put("pass_id", passInfo.getPassId());
        values.put("path", passInfo.getPath());
        values.put("ssid", ssid);
        values.put("mac", mac);
        values.put("from_server", passInfo.isFromServer() ? 1 : 0);
        // A new row always starts as passing, whatever passInfo.isCheckOk holds.
        values.put("check_ok", 1);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * @param ssid       WIFI的SSID
     * @param fromServer true取服务器下载的密码，false取本机录制的密码
     * @return 此WIFI的所有密码记录
     */
    public List<PassInfo> getPassInfos(String ssid, boolean fromServer) {
        // The text arguments "1" and "0" match the stored integers through the column's INTEGER
        // affinity.
        return query("ssid = ? AND from_server = ?", ssid, fromServer ? "1" : "0");
    }

    /**
     * @return 此文件名的密码记录，没有时为null
     */
    public PassInfo getPassInfo(String passId) {
        List<PassInfo> infos = query("pass_id = ?", passId);
        // If a pass_id appears more than once, the oldest row (lowest _id) is returned.
        return infos.isEmpty() ? null : infos.get(0);
    }

    public void saveCheckResult(String passId, boolean ok) {
        ContentValues values = new ContentValues();
        values.put("check_ok", ok ? 1 : 0);
        // Updates every row with this pass_id; if no row matches, the table is left unchanged.
        getWritableDatabase().update(TABLE, values, "pass_id = ?", new String[]{passId});
    }

    public void delete(String passId) {
        getWritableDatabase().delete(TABLE, "pass_id = ?", new String[]{passId});
    }

    private List<PassInfo> query(String selection, String... args) {
        List<PassInfo> infos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"pass_id", "path",
                "from_server", "check_ok"}, selection, args, null, null, "_id");
        while (cursor.moveToNext()) {
            PassInfo info = new PassInfo();
            info.setPassId(cursor.getString(0));
            info.setPath(cursor.getString(1));
            info.setFromServer(cursor.getInt(2) == 1);
            info.setCheckOk(cursor.getInt(3) == 1);
            infos.add(info);
        }
        cursor.close();
        return infos;
    }
}
