/*
 * Lazily created singleton wrapping one single-threaded executor, so submitted tasks run one at a
 * time in submission order.
 */
package com.cyrevo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK的后台任务执行器：一个后台线程依次执行，检测、下载的结果按提交顺序回调
 */
public class TaskExecutor {

    private static TaskExecutor mInstance;

    private ExecutorService mExecutor;

    private TaskExecutor() {
        // One worker thread only, so a task that blocks delays every later one.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public synchronized static TaskExecutor getInstance() {
        if (mInstance == null) {
            mInstance = new TaskExecutor();
        }
        return mInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
