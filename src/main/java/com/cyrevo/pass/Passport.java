/*
 * Loads a recorded password script from its file into an ordered event list and derives the set of
 * controls the events act on, each marked usable at first. PassportSelector reads the events to
 * find matching segments and writes control states back into the usable map.
 */
package com.cyrevo.pass;

import com.cyrevo.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个密码脚本，由ScriptRecorder写入的文件读出，id为文件名
 */
public class Passport {

    /**
     * The file name, the same key under which PassStore records the file.
     */
    public String id;

    private List<PassportEvent> mEvents = new ArrayList<>();
    private Set<String> mDoms = new LinkedHashSet<>();
    // 控件是否可用，true表示可用；录制时用户操作过的控件都可用
    private Map<String, Boolean> mDisableStatus = new HashMap<>();

    /**
     * @param path 密码文件路径，文件不存在时没有事件
     */
    public Passport(String path) {
        File file = new File(path);
        id = file.getName();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped; every other line must parse as a PassportEvent.
                if (line.length() > 0) {
                    mEvents.add(PassportEvent.fromLine(line));
                }
            }
            reader.close();
        } catch (IOException e) {
            // Events read before the error are kept; a missing file leaves the list empty.
            DebugLog.error("Read passport err:" + path);
        }

        for (PassportEvent event : mEvents) {
            if (isDomEvent(event)) {
                // The set keeps controls in order of first appearance, without duplicates.
                mDoms.add(event.getDom());
                mDisableStatus.put(event.getDom(), true);
            }
        }
    }

    /**
     * 页面加载和等待短信以外的事件作用于控件
     */
    static boolean isDomEvent(PassportEvent event) {
        return event.getType() != PassportEvent.TYPE_LOAD_END && event.getType() != PassportEvent.TYPE_WAIT_SMS;
    }

    public Set<String> getDoms() {
        return mDoms;
    }

    public Map<String, Boolean> getDisableStatus() {
        return mDisableStatus;
    }

    public List<PassportEvent> getEvents() {
        return mEvents;
    }
}
