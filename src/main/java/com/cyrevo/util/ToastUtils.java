package com.cyrevo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One toast at a time, shown for a duration in ms; a new text replaces the one still showing.
 */
public class ToastUtils {

    private static Toast mToast;
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Runnable mCancel = new Runnable() {
        @Override
        public void run() {
            mToast.cancel();
        }
    };

    public static void showToast(Context context, String text, int duration) {
        mHandler.removeCallbacks(mCancel);
        if (mToast != null) {
            mToast.cancel();
        }
        // Toast knows only short and long; the cancel below cuts it to the asked duration.
        mToast = Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.show();
        mHandler.postDelayed(mCancel, duration);
    }
}
