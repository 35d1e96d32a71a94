package com.cyrevo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cyrevo.wifiplus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

    /** Chinese mobile number: 11 digits starting with 13-19 */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isAirModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Wraps the view in a MaterialRippleLayout (in its place in the parent), so that the theme
     * can recolour the ripple through the view's parent later.
     */
    public static void material(View view, int color, float alpha, boolean hover) {
        MaterialRippleLayout.on(view)
                .rippleColor(color)
                .rippleAlpha(alpha)
                .rippleHover(hover)
                .create();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits */
    public static String stringToMD5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Date of a time in ms, e.g. 2016-03-08 */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A real SSID: not empty and not the system's placeholders for "none" */
    public static boolean isSsidOk(String ssid) {
        return !TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid) && !"0x".equals(ssid);
    }

    /** Count with thousands separators, e.g. 12,345 */
    public static String intFormat(int count) {
        return new DecimalFormat("#,###").format(count);
    }

    /** True while a process of this app is in the foreground */
    public static boolean isAppFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static void writeObject2File(String path, Object object) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.close();
        } catch (IOException e) {
            Logger.e("CommonUtil", "writeObject2File " + path + ": " + e);
        }
    }

    /** The object stored at path, or null when there is none */
    public static Object readObjectFromFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException e) {
            Logger.e("CommonUtil", "readObjectFromFile " + path + ": " + e);
            return null;
        }
    }

    /** Writes the share image (the app logo) into the app's folder once and returns its path */
    public static String initImagePath(Context context) {
        File file = new File(context.getFilesDir(), "share_logo.png");
        if (!file.exists()) {
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_white);
            try {
                FileOutputStream out = new FileOutputStream(file);
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                Logger.e("CommonUtil", "initImagePath: " + e);
            }
        }
        return file.getAbsolutePath();
    }

    public static void copy(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
