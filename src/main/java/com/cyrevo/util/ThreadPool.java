/*
 * Lazily created singleton around a cached thread pool; submit returns the Future that callers
 * keep for cancelling.
 */
package com.cyrevo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 运行密码时的后台线程池，submit返回的Future调用cancel(true)会中断任务
 */
public class ThreadPool {

    private static ThreadPool mInstance;

    private ExecutorService mExecutor;

    private ThreadPool() {
        // Starts a new thread when none is idle, so tasks run concurrently; idle threads are
        // reused.
        mExecutor = Executors.newCachedThreadPool();
    }

    public synchronized static ThreadPool getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadPool();
        }
        return mInstance;
    }

    public Future submit(Runnable task) {
        return mExecutor.submit(task);
    }
}
