/*
 * Downloads one file from the URL passed to execute into the app's external files directory on a
 * worker thread, then opens the system package installer for it on the main thread. doInBackground
 * returns the file or null, and onPostExecute uses that value to decide whether to launch
 * anything.
 */
package com.cyrevo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包并打开安装界面。调用的界面和服务随后就关闭，所以只持有Application，
 * 文件存在应用的外部文件目录。
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, File> {

    private Context mContext;

    public DownloadAsyncTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected File doInBackground(String... urls) {
        // Fixed name, so each download overwrites the previous one.
        File file = new File(mContext.getExternalFilesDir(null), "wifiplus.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            connection.disconnect();
            return file;
        } catch (IOException e) {
            Logger.i("下载失败:" + e.getMessage());
            // Null tells onPostExecute to skip the installer.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // 下载失败时不打开安装界面
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // Needed because the context is the Application, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
