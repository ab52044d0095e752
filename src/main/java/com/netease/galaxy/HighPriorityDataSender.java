/*
 * Uploads cached high-priority event lines in batches on a single background thread. The singleton
 * supplies the cache, send-time key, file names and interval to the DataSender base class, and its
 * startDataTask hook queues a HighSendDataTask. Each task reads up to five cached lines, wraps
 * them in a JSON-style array and posts it. On success it deletes those lines and queues the next
 * batch, so the cache drains batch by batch until it is empty, the network is down or retries run
 * out. A class-wide sRunning flag, guarded by the class lock, keeps at most one task queued or
 * running at a time.
 */
package com.netease.galaxy;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cm.core.utils.NetUtils;
import com.netease.galaxy.net.requester.GalaxyDataRequester;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HighPriorityDataSender extends DataSender {
    
    /**
     * Lazily created singleton; volatile so the double-checked lock in getInstance publishes a
     * fully built object to other threads.
     */
    protected static volatile HighPriorityDataSender mInstance;
    
    public static HighPriorityDataSender getInstance () {
        if (mInstance == null) {
            synchronized (HighPriorityDataSender.class) {
                if (mInstance == null) {
                    mInstance = new HighPriorityDataSender();
                }
            }
        }
        return mInstance;
    }
    
    @Override
    protected void startDataTask (Context context, long sessionDelay) {
        // Every session starts at retry count zero, and sessionDelay defers only this first task,
        // since every follow-up start inside run passes no delay.
        HighSendDataTask.start(context, 0, sessionDelay);
    }
    
    @Override
    protected String getSendTimePrefKey () {
        return Constants.GALAXY_PREF_KEY_LAST_SENDDATA_TIMESTAMP_HIGH_PRIORITY;
    }
    
    @Override
    protected String getSendFileName () {
        return Constants.GALAXY_DIR_NAME + "_" + Constants.GALAXY_SEND_FILE_HIGH_PRIORITY;
    }
    
    @Override
    protected String getSendTmpFileName () {
        return Constants.GALAXY_DIR_NAME + "_" + Constants.GALAXY_SEND_TMP_FILE_HIGH_PRIORITY;
    }
    
    @Override
    long getSendInterval () {
        return GalaxyImpl.getSendHighPriorityDataInterval();
    }
    
    static class HighSendDataTask implements Runnable {
        
        /**
         * 每次从缓存中取出并发送的最大行数
         */
        private static final int MAX_SEND_LINE = 5;
        
        /**
         * Upper bound on the character count of the assembled array, 64 * 1024 = 65536; a batch at
         * or above it is dropped rather than sent.
         */
        private static final int MAX_SEND_DATA_LENGTH = 64 * 1024;
        
        /**
         * Retries start at 0 and continue while mRetry < 2, so a failing batch is attempted three
         * times, with counts 0, 1 and 2.
         */
        private static final int MAX_RETRY_COUNT = 3;
        
        /**
         * True from the moment a task is submitted until it finishes. Every read and write happens
         * under the HighSendDataTask class lock, which is what keeps a second task from being
         * queued.
         */
        private static boolean sRunning = false;
        
        private Context mContext;
        
        private int mRetry;
        
        static void start (Context c, int retryCount, long sessionDelay) {

            synchronized (HighSendDataTask.class) {
                // A start that arrives while a task is pending is ignored, not queued for later.
                if (!sRunning) {
                    sRunning = true;
                    try {
                        Runnable r = new HighSendDataTask(c, retryCount);
                        if (sessionDelay > 0) {
                            Logger.i("Start send data with session delayTime: " + sessionDelay);
                            SERIAL_EXECUTOR.schedule(r, sessionDelay, TimeUnit.MILLISECONDS);
                        } else {
                            Logger.i("Start send data.");
                            SERIAL_EXECUTOR.execute(r);
                        }
                    } catch (Exception e) {
                        // 提交任务失败时复位运行状态
                        sRunning = false;

                        e.printStackTrace();
                    }
                }
            }
        }
        
        static void start (Context c, int retryCount) {
            start(c, retryCount, 0);
        }
        
        static void start (Context c) {
            start(c, 0);
        }
        
        HighSendDataTask (Context c) {
            this(c, 0);
        }
        
        HighSendDataTask (Context c, int retryCount) {
            mContext = c;
            mRetry = retryCount;
        }
        
        @Override
        public void run () {
            // Without a network the flag is cleared and nothing is retried; the cached lines stay
            // in place for a later start.
            if (!NetUtils.checkNetwork()) {
                synchronized (HighSendDataTask.class) {
                    sRunning = false;
                }
                return;
            }
            
            List<String> dataList = HighPriorityDataSender.getInstance().getSendDataCache(mContext, MAX_SEND_LINE);
            int size = dataList != null ? dataList.size() : 0;
            Logger.i("Send data line count: " + size);
            if (size == 0) {
                synchronized (HighSendDataTask.class) {
                    sRunning = false;
                }
                Logger.i("Send data content is null, stop.");
                return;
            }
            
            // Joins the lines into one array, e.g. lines {a} and {b} become [{a},{b}]; each line
            // is appended as-is, so each must already be a JSON value.
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < size; ++i) {
                if (i == 0) {
                    data.append("[");
                } else {
                    data.append(",");
                }
                data.append(dataList.get(i));
            }
            data.append("]");
            Logger.i("Send data content: " + data.toString());
            
            String result = null;
            boolean sendData = data.length() < MAX_SEND_DATA_LENGTH;
            if (sendData) {
                result = new GalaxyDataRequester(data.toString()).doHttpRequest();
                Logger.i("Send data result: " + result);
            } else {
                // Any non-empty result counts as success, so labelling an oversized batch discard
                // sends it through the success branch and deletes its lines; otherwise the same
                // lines would be read again on every start.
                result = "discard";
                Logger.i("Send data > 64k, discard send.");
            }
            
            // The response body is not parsed: only a null or empty result counts as a failure.
            if (!TextUtils.isEmpty(result)) {
                Logger.i("Send data success, retryCount: " + mRetry);
                // 发送成功
                // 1. 更新发送时间
                HighPriorityDataSender.getInstance().updateSendTime(mContext);
                // 2. 根据 size 删除缓存文件
                HighPriorityDataSender.getInstance().deleteSendDataCache(mContext, size);
                // 3. 继续尝试发送后续数据
                synchronized (HighSendDataTask.class) {
                    // The flag is cleared before calling start so the call passes its guard. The
                    // class lock is re-entrant, so calling start while holding it is allowed, and
                    // the next batch begins at retry zero with no delay.
                    sRunning = false;
                    start(mContext);
                }
            } else {
                Logger.i("Send data failed, retryCount: " + mRetry);
                // 发送失败, 重试, 小于阈值则继续发送
                synchronized (HighSendDataTask.class) {
                    sRunning = false;
                    // Example: a failure at mRetry 1 starts retry 2 at once, while a failure at
                    // mRetry 2 stops and leaves the lines cached for the next session start.
                    if (mRetry < MAX_RETRY_COUNT - 1) {
                        start(mContext, mRetry + 1);
                    }
                }
            }
        }
        
        /**
         * Declared above SERIAL_EXECUTOR because static fields initialise in text order; placed
         * below it, the executor would be built with a null factory.
         */
        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            
            private final AtomicInteger mCount = new AtomicInteger(1);
            
            @Override
            public Thread newThread (Runnable r) {
                return new Thread(r, "SendData #" + mCount.getAndIncrement());
            }
        };
        
        /**
         * A single core thread runs the tasks one after another, so cache reads and deletions from
         * different tasks never overlap; schedule is what allows the session delay.
         */
        private static final ScheduledThreadPoolExecutor SERIAL_EXECUTOR = (ScheduledThreadPoolExecutor) Executors
                .newScheduledThreadPool(1, sThreadFactory);
    }
    
}
