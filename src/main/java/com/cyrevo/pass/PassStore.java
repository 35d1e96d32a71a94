/*
 * Tracks password files by name and size in an access-ordered map. When put pushes the total over
 * LocalPassportConfig's byte limit, the least recently used other entries are evicted, along with
 * their files and DataHelper rows. The map is loaded from pass_store on first use and written back
 * only by flush, which markUsed calls; put and select change memory only.
 */
package com.cyrevo.pass;

import android.content.Context;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.util.DebugLog;
import com.cyrevo.util.LocalPassportConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地密码文件仓库：以密码文件名为键记录文件大小，总大小超过LocalPassportConfig的限制时
 * 先删除最久未使用的密码。状态由flush()保存。
 */
public class PassStore {

    private static PassStore mInstance;

    private Context mContext;
    private File mStateFile;
    /** 文件名 -> 大小（字节），按使用顺序排列，最久未使用的在前 */
    private LinkedHashMap<String, Long> mPassports = new LinkedHashMap<>(16, 0.75f, true);

    private PassStore(Context context) {
        mContext = context.getApplicationContext();
        mStateFile = new File(mContext.getFilesDir(), "pass_store");
        load();
    }

    public synchronized static PassStore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PassStore(context);
        }
        return mInstance;
    }

    /**
     * 保存密码的检测结果
     *
     * @param passportId 密码文件名，没有选中密码时为null（没有要更新的记录）
     * @param ok         true表示运行后网络可用
     */
    public void saveCheckResult(Context context, String passportId, boolean ok) {
        DataHelper.getInstance(context).saveCheckResult(passportId, ok);
    }

    /**
     * 标记密码被使用过一次，并保存状态（运行成功后没有其他地方调用flush）
     */
    public synchronized void markUsed(Object passportId) {
        // get only reorders an existing key; an unknown id changes nothing, but the state is still
        // written.
        mPassports.get(passportId);
        flush();
    }

    /**
     * 访问一个密码，使其成为最近使用的
     */
    public synchronized void select(String name) {
        mPassports.get(name);
    }

    /**
     * 记录一个密码文件，超出大小限制时删除最久未使用的其他密码
     *
     * @param name 密码文件名
     * @param size 占用的字节数
     */
    public synchronized void put(String name, long size) {
        // Putting an existing name again updates its size and moves it to the tail.
        mPassports.put(name, size);
        long total = 0;
        for (long s : mPassports.values()) {
            total += s;
        }
        long maxSize = LocalPassportConfig.getInstance(mContext).getPassportBytes();
        // Victims are gathered first because removing entries during entrySet iteration would
        // throw ConcurrentModificationException.
        List<String> drops = new ArrayList<>();
        for (Map.Entry<String, Long> entry : mPassports.entrySet()) {
            if (total <= maxSize) {
                break;
            }
            // The new entry is never dropped. For example, with a limit of 100, A at 40 and B at
            // 30, putting C at 50 gives 120; A is dropped, leaving 80, so B and C stay. If C alone
            // exceeds the limit, every other entry goes.
            if (!entry.getKey().equals(name)) {
                drops.add(entry.getKey());
                total -= entry.getValue();
            }
        }
        for (String drop : drops) {
            mPassports.remove(drop);
            DataHelper dataHelper = DataHelper.getInstance(mContext);
            PassInfo info = dataHelper.getPassInfo(drop);
            if (info != null) {
                // Only names with a DataHelper row lose their file; a name without a row is just
                // forgotten.
                new File(info.getPath()).delete();
                dataHelper.delete(drop);
            }
            DebugLog.debug("PassStore drop passport:" + drop);
        }
    }

    /**
     * 保存当前状态
     */
    public synchronized void flush() {
        try {
            FileWriter writer = new FileWriter(mStateFile);
            for (Map.Entry<String, Long> entry : mPassports.entrySet()) {
                // Writes one "name<TAB>size" line per entry, eldest first, so load restores the
                // same order.
                writer.write(entry.getKey() + "\t" + entry.getValue() + "\n");
            }
            writer.close();
        } catch (IOException e) {
            DebugLog.error("PassStore flush err:" + e);
        }
    }

    private void load() {
        if (!mStateFile.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mStateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line is split at the last tab, so a name that contains a tab still parses.
                int tab = line.lastIndexOf('\t');
                mPassports.put(line.substring(0, tab), Long.parseLong(line.substring(tab + 1)));
            }
            reader.close();
        } catch (IOException e) {
            DebugLog.error("PassStore load err:" + e);
        }
    }
}
