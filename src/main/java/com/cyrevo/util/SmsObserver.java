/*
 * Delivers each newly arrived inbox SMS to the registered listeners. The first listener records
 * the newest inbox _id as a baseline and registers this content observer; onChange re-reads the
 * newest message and passes it on only when its _id is above mLastId, and removing the last
 * listener unregisters the observer.
 */
package com.cyrevo.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听短信收件箱，把最新收到的短信交给监听器；有监听器时才注册
 */
public class SmsObserver extends ContentObserver {

    private static final Uri SMS_URI = Uri.parse("content://sms/");
    private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

    private static SmsObserver mInstance;

    private Context mContext;
    private List<SmsReceiveListener> mListeners = new CopyOnWriteArrayList<>();
    // 已交出或注册前已有的最新短信
    private long mLastId;

    public static class SmsMessage {
        public String address;
        public String body;
    }

    private SmsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context.getApplicationContext();
    }

    /**
     * @param handler 收件箱变化时在它的线程上回调
     */
    public static synchronized SmsObserver getInstance(Context context, Handler handler) {
        if (mInstance == null) {
            mInstance = new SmsObserver(context, handler);
        }
        return mInstance;
    }

    /**
     * Only the first listener sets the baseline, so messages already in the inbox are not
     * delivered; the message filled here is discarded.
     */
    public synchronized void addListener(SmsReceiveListener listener) {
        if (mListeners.isEmpty()) {
            SmsMessage newest = new SmsMessage();
            mLastId = queryNewest(newest);
            mContext.getContentResolver().registerContentObserver(SMS_URI, true, this);
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(SmsReceiveListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        SmsMessage message = new SmsMessage();
        synchronized (this) {
            // Querying and updating mLastId under the lock keeps two overlapping callbacks from
            // delivering the same message: with mLastId 57, a new message with _id 58 is delivered
            // once, and a later deletion that leaves 58 as the newest is skipped.
            long id = queryNewest(message);
            // 删除、标记已读等变化没有新短信
            if (id <= mLastId) {
                return;
            }
            mLastId = id;
        }
        // Listeners are called outside the lock.
        for (SmsReceiveListener listener : mListeners) {
            listener.onSmsReceived(message);
        }
    }

    /**
     * @return 收件箱最新短信的_id，没有时为-1
     */
    private long queryNewest(SmsMessage message) {
        long id = -1;
        Cursor cursor = mContext.getContentResolver().query(INBOX_URI,
                new String[]{"_id", "address", "body"}, null, null, "_id desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                message.address = cursor.getString(1);
                message.body = cursor.getString(2);
            }
            cursor.close();
        }
        return id;
    }
}
