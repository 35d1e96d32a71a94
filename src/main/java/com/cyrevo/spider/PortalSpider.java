package com.cyrevo.spider;

import android.content.Context;
import android.location.Location;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录制时收集认证页面的页面和请求，录制结束后作为一条记录存入历史文件（每行一条JSON），可上传到服务器
 */
public class PortalSpider implements Runnable {

    private static final String HISTORY_FILE = "spider_history";
    private static final String UPLOAD_PATH = "spider/upload";
    // 历史文件在各实例间共用
    private static final Object LOCK = new Object();

    private Context mContext;
    private LinkedBlockingQueue<SpiderCommand> mCommands = new LinkedBlockingQueue<>();
    private volatile String mSsid;
    private volatile String mMac;
    private volatile Location mLocation;

    public PortalSpider(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setInfo(String ssid, String mac, Location location) {
        mSsid = ssid;
        mMac = mac;
        mLocation = location;
    }

    public void sendCommand(SpiderCommand command) {
        mCommands.add(command);
    }

    /**
     * 处理命令直到录制结束
     */
    @Override
    public void run() {
        JSONArray pages = new JSONArray();
        JSONArray traffic = new JSONArray();
        try {
            while (true) {
                SpiderCommand command = mCommands.take();
                switch (command.type) {
                    case SpiderCommand.TYPE_PAGE_START:
                        pages.put(new JSONObject().put("url", command.url));
                        break;
                    case SpiderCommand.TYPE_RESOURCE:
                        traffic.put(new JSONObject().put("url", command.url));
                        break;
                    case SpiderCommand.TYPE_REQUEST:
                        traffic.put(new JSONObject().put("url", command.url)
                                .put("method", command.request.getMethod())
                                .put("headers", new JSONObject(command.request.getRequestHeaders())));
                        break;
                    case SpiderCommand.TYPE_HTML:
                        pages.getJSONObject(pages.length() - 1).put("html", command.html);
                        break;
                    case SpiderCommand.TYPE_RECORD_END:
                        JSONObject record = new JSONObject()
                                .put("ssid", mSsid)
                                .put("mac", mMac)
                                .put("time", System.currentTimeMillis())
                                .put("pages", pages)
                                .put("traffic", traffic);
                        if (mLocation != null) {
                            record.put("lat", mLocation.getLatitude()).put("lng", mLocation.getLongitude());
                        }
                        synchronized (LOCK) {
                            List<String> history = readHistory();
                            history.add(record.toString());
                            writeHistory(history);
                        }
                        DebugLog.info("Spider record saved");
                        return;
                }
            }
        } catch (InterruptedException | JSONException | IOException e) {
            DebugLog.error("Spider stopped:" + e);
        }
    }

    public void clearHistory() {
        synchronized (LOCK) {
            new File(mContext.getFilesDir(), HISTORY_FILE).delete();
        }
    }

    /**
     * 逐条上传历史记录，服务器接受的从历史中删除（在后台线程调用）
     */
    public void submitPrey() {
        synchronized (LOCK) {
            try {
                List<String> left = new ArrayList<>();
                for (String record : readHistory()) {
                    if (!upload(record)) {
                        left.add(record);
                    }
                }
                writeHistory(left);
            } catch (IOException e) {
                DebugLog.error("Spider history err:" + e.getMessage());
            }
        }
    }

    private boolean upload(String record) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(CommonDefine.mServerBase + UPLOAD_PATH).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(record.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            DebugLog.error("Spider upload err:" + e.getMessage());
            return false;
        }
    }

    private List<String> readHistory() throws IOException {
        List<String> history = new ArrayList<>();
        File file = new File(mContext.getFilesDir(), HISTORY_FILE);
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                history.add(line);
            }
            reader.close();
        }
        return history;
    }

    private void writeHistory(List<String> history) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(new File(mContext.getFilesDir(), HISTORY_FILE)), "UTF-8");
        for (String record : history) {
            writer.write(record + "\n");
        }
        writer.close();
    }
}
