/*
 * Shows the log file plus new log lines as they arrive. Buttons clear both the log and the portal
 * history, ask MainService for a Wi-Fi network check, and submit recorded history through a task.
 * The buffer behind the text view is filled from the file at start and is appended to by
 * onLogChange while the activity stays registered with Logger.
 */
package com.cyrevo.wifiplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.inter.LogObserver;
import com.cyrevo.spider.PortalSpider;
import com.cyrevo.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SpiderActivity extends BaseActivity implements LogObserver {

    private TextView mLog;
    private StringBuffer mStringBuffer;
    private Runnable mSubmitHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spider);

        mLog = (TextView) findViewById(R.id.log);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.clearLogFile();
                mStringBuffer.setLength(0);
                mLog.setText(mStringBuffer.toString());

                PortalSpider recordHandler = new PortalSpider(SpiderActivity.this);
                recordHandler.clearHistory();


            }
        });

        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpiderActivity.this, MainService.class);
                intent.setAction(MainService.ACTION_NETWORK_CHANGE);
                intent.putExtra(MainService.COMMAND, MainService.FLAG_NETWORK_WIFI_OPEN);
                startService(intent);
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One SubmitHistory runnable is created on the first click and handed to
                // submitTask again on later clicks.
                if (mSubmitHistory == null) {
                    mSubmitHistory = new SubmitHistory();
                }

                submitTask(mSubmitHistory);
            }
        });

        // Created before registering with Logger and before init, since both append to it.
        mStringBuffer = new StringBuffer();

        Logger.registerLogObserver(this);

        init();
    }

    private void init() {
        File dir = new File(CommonDefine.PATH_LOG);
        if (dir.exists()) {

            File file = new File(dir, "log.txt");
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    // readLine strips line ends, so each one is put back; a missing log.txt lands
                    // in the IOException handler and leaves the view empty.
                    mStringBuffer.append(str + "\n");
                }

                bufferedReader.close();

                mLog.setText(mStringBuffer.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLogChange(String log) {
        // The view update is posted to the UI thread whichever thread Logger calls from, while the
        // append uses StringBuffer's synchronized methods.
        mStringBuffer.append(log);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLog.setText(mStringBuffer.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops Logger from delivering lines to this activity after it is destroyed.
        Logger.unregisterLogObserver();
    }

    private class SubmitHistory implements Runnable {

        @Override
        public void run() {
            PortalSpider recordHandler = new PortalSpider(SpiderActivity.this);
            recordHandler.submitPrey();
        }
    }
}
