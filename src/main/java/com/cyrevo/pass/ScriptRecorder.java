package com.cyrevo.pass;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.DebugLog;
import com.cyrevo.util.SmsObserver;
import com.cyrevo.util.SmsReceiveListener;
import com.cyrevo.wifiplussdk.SdkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 录制用户在认证页面上的操作，保存为Passport读取的密码文件
 * <p>用户的手机号记为$PHONE$，录制期间收到的短信记为等待短信</p>
 */
public class ScriptRecorder implements SmsReceiveListener {

    private static final String PHONE = "$PHONE$";
    private static final String DIR = "passport";

    private String mSsid;
    private String mMac;
    private SmsObserver mSmsObserver;
    private List<PassportEvent> mEvents = new ArrayList<>();

    public ScriptRecorder(Context context, Handler handler, String ssid, String mac) {
        mSsid = ssid;
        mMac = mac;
        mSmsObserver = SmsObserver.getInstance(context, handler);
        mSmsObserver.addListener(this);
    }

    /**
     * 上一页没有操作时由新页面代替
     */
    public synchronized void onPageLoaded(String url) {
        PassportEvent last = last();
        if (last != null && last.getType() == PassportEvent.TYPE_LOAD_END) {
            mEvents.remove(mEvents.size() - 1);
        }
        mEvents.add(new PassportEvent(PassportEvent.TYPE_LOAD_END, url, ""));
    }

    public synchronized void onClick(String xpath) {
        mEvents.add(new PassportEvent(PassportEvent.TYPE_CLICK, xpath, ""));
    }

    /**
     * 同一控件的连续输入只保留最后的内容
     */
    public synchronized void onInput(String xpath, String value) {
        PassportEvent last = last();
        if (last != null && last.getType() == PassportEvent.TYPE_INPUT && last.getDom().equals(xpath)) {
            mEvents.remove(mEvents.size() - 1);
        }
        if (!TextUtils.isEmpty(SdkConfig.phone) && SdkConfig.phone.equals(value)) {
            value = PHONE;
        }
        mEvents.add(new PassportEvent(PassportEvent.TYPE_INPUT, xpath, value));
    }

    public synchronized void onTouchStart(String xpath) {
        mEvents.add(new PassportEvent(PassportEvent.TYPE_TOUCH_START, xpath, ""));
    }

    public synchronized void onTouchEnd(String xpath) {
        mEvents.add(new PassportEvent(PassportEvent.TYPE_TOUCH_END, xpath, ""));
    }

    @Override
    public synchronized void onSmsReceived(SmsObserver.SmsMessage message) {
        mEvents.add(new PassportEvent(PassportEvent.TYPE_WAIT_SMS, "", ""));
    }

    /**
     * 保存到SdkConfig.baseDir下的passport目录，文件名由SSID、MAC和时间组成
     *
     * @return 文件路径，没有操作或保存失败时为null
     */
    public synchronized String save() {
        mSmsObserver.removeListener(this);
        // 最后一页没有操作，不保存
        PassportEvent last = last();
        if (last != null && last.getType() == PassportEvent.TYPE_LOAD_END) {
            mEvents.remove(mEvents.size() - 1);
        }
        boolean hasDom = false;
        for (PassportEvent event : mEvents) {
            hasDom |= Passport.isDomEvent(event);
        }
        if (!hasDom) {
            return null;
        }

        File dir = new File(SdkConfig.baseDir, DIR);
        dir.mkdirs();
        File file = new File(dir, CommonUtil.stringToMD5(mSsid + mMac) + "_" + System.currentTimeMillis());
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (PassportEvent event : mEvents) {
                writer.write(event.toLine() + "\n");
            }
            writer.close();
        } catch (IOException e) {
            DebugLog.error("Write passport err:" + e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }

    private PassportEvent last() {
        return mEvents.isEmpty() ? null : mEvents.get(mEvents.size() - 1);
    }
}
