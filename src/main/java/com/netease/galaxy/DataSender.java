/*
 * Queues records as lines in a private file and uploads them in small batches on one background
 * thread. sendData() appends a line under SEND_FILE_LOCK and then starts SendDataTask, whose
 * static sRunning flag lets only one task be pending or running. Each task reads up to five
 * leading lines, wraps them in a JSON array and posts it. A non-empty response removes those lines
 * by rewriting the file through a temp file and starts the next batch; an empty response retries
 * the same lines, up to three attempts in all.
 */
package com.netease.galaxy;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cm.core.utils.NetUtils;
import com.netease.galaxy.net.requester.GalaxyDataRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DataSender {

    /**
     * Guards the send file and its temp file, so appends, batch reads and the rewrite in
     * deleteSendDataCache do not interleave.
     */
    private final static Object SEND_FILE_LOCK = new Object();

    private static volatile DataSender mInstance;

    /**
     * Double-checked lazy singleton; the volatile field makes the built instance visible to other
     * threads.
     */
    public static DataSender getInstance() {
        if (mInstance == null) {
            synchronized (DataSender.class) {
                if (mInstance == null) {
                    mInstance = new DataSender();
                }
            }
        }
        return mInstance;
    }

    void sendData(Context context, String content) {
        sendData(context, content, 0);
    }

    /**
     * A positive sessionTime delays the upload task by that many milliseconds.
     */
    void sendData(Context context, String content, long sessionTime) {
        appendToSendFile(context, content, sessionTime);
    }

    private void appendToSendFile(Context context, String message, long sessionTime) {
        synchronized (SEND_FILE_LOCK) {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            FileOutputStream ops = null;
            try {
                Logger.i("Append data to send file: " + message);
                String sendFileName = getSendFileName();
                // MODE_APPEND adds to the end of the file, and the trailing newline keeps each
                // message on its own line.
                ops = context.openFileOutput(sendFileName, Context.MODE_APPEND);
                ops.write(message.getBytes());
                ops.write("\n".getBytes());
                ops.flush();
            } catch (Exception e) {
                Logger.e("Append data to send file exception: " + e.getMessage());
                // A failed write returns before scheduling, so no upload starts for it.
                return;
            }finally{
                try {
                    if(ops != null){
                        ops.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            startDataTask(context, sessionTime);
        }
    }

    protected void startDataTask(Context context, long sessionTime) {
        SendDataTask.start(context, 0, sessionTime);
    }

    /**
     * Returns the first non-blank lines, at most maxLine, while their summed length stays under
     * 65504 chars. With five lines, four commas and two brackets, that keeps the array under
     * 65536. The line that crosses the limit ends the batch, except a first line, which is
     * returned alone so the caller can drop it. Example: three lines of 30000 chars give two,
     * since the third makes 90000. Returns null for maxLine of zero or less, or when the file
     * can't be read.
     */
    protected List<String> getSendDataCache(Context context, int maxLine) {
        synchronized (SEND_FILE_LOCK) {
            if (maxLine <= 0) {
                return null;
            }
            String data;
            int totalLength = 0;
            List<String> result = null;
            BufferedReader bufReader = null;
            try {
                result = new ArrayList<String>();
                String sendFileName = getSendFileName();
                bufReader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(sendFileName)));
                int lines = 0;
                while ((data = bufReader.readLine()) != null && lines < maxLine) {
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }
                    totalLength += data.length();
                    if (totalLength < 65504) {
                        result.add(data);
                        lines++;
                    } else {
                        if (lines == 0) {
                            result.add(data);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (bufReader != null) {
                        bufReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return result;
        }
    }

    /**
     * Copies every non-blank line after the first deleteLines to a fresh temp file, then deletes
     * the send file and renames the temp file into its place. Blank lines are skipped in the count
     * just as getSendDataCache skips them, and appends only add at the end, so the lines counted
     * at read time are the ones removed. Returns false if reading, deleting or renaming fails;
     * when the delete fails, the temp file is removed.
     */
    protected boolean deleteSendDataCache(Context context, int deleteLines) {
        synchronized (SEND_FILE_LOCK) {
            String data;
            String sendFileName = getSendFileName();
            String sendTmpFileName = getSendTmpFileName();
            BufferedReader bufReader = null;
            FileOutputStream fos = null;
            try {
                // Clears any temp file left by an earlier pass before appending to it.
                context.deleteFile(sendTmpFileName);
                fos = context.openFileOutput(sendTmpFileName, Context.MODE_APPEND);
                int index = 0;
                bufReader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(sendFileName)));
                while ((data = bufReader.readLine()) != null) {
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }
                    if (index >= deleteLines) {
                        fos.write(data.getBytes());
                        fos.write("\n".getBytes());
                    }
                    index++;
                }
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (bufReader != null) {
                        bufReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!context.deleteFile(sendFileName)) {
                context.deleteFile(sendTmpFileName);
                return false;
            }

            File f = context.getFileStreamPath(sendTmpFileName);
            if (f != null && f.exists()) {
                return f.renameTo(context.getFileStreamPath(sendFileName));
            } else {
                return false;
            }
        }
    }

    protected String getSendFileName(){
        return Constants.GALAXY_DIR_NAME + "_" + Constants.GALAXY_SEND_FILE;
    }

    protected String getSendTmpFileName(){
        return Constants.GALAXY_DIR_NAME + "_" + Constants.GALAXY_SEND_TMP_FILE;
    }

    /**
     * Zero or negative means 300000 ms (5 minutes), and anything below 30000 ms is raised to
     * 30000; for example, 10000 becomes 30000.
     */
    long getSendInterval(){
        long interval = GalaxyImpl.getSendDataInterval();
        if(interval <= 0){
            interval = 5 * 60 * 1000;
        }else if(interval < 30 * 1000){
            interval = 30 * 1000;
        }
        return interval;
    }

    long getLastSendTime(Context context){
        return PrefHelper.getLong(context, Constants.GALAXY_PREF_NAME, getSendTimePrefKey(), 0);
    }

    protected void updateSendTime(Context context){
        PrefHelper.putLong(context, Constants.GALAXY_PREF_NAME, getSendTimePrefKey(), Tools.getTimeStamp());
    }

    protected String getSendTimePrefKey(){
        return Constants.GALAXY_PREF_KEY_LAST_SENDDATA_TIMESTAMP;
    }


    /**
     * Uploads one batch per run. sRunning is read and written only under the SendDataTask class
     * lock, and it is cleared before each return of run() so a later start() can schedule again.
     */
    static class SendDataTask implements Runnable{

        private static final int MAX_SEND_LINE = 5;
        private static final int MAX_SEND_DATA_LENGTH = 65536;
        private static final int MAX_RETRY_COUNT = 3;
        private static boolean sRunning = false;
        private Context mContext;
        private int mRetry;


        SendDataTask(Context context){
            this(context, 0);
        }

        SendDataTask(Context context, int retry){
            mContext = context;
            mRetry = retry;
        }

        @Override
        public void run() {
            // Without a network, the task stops and the queued lines stay in the file for a later
            // start().
            if(!NetUtils.checkNetwork()){
                synchronized (SendDataTask.class){
                    sRunning = false;
                }
                return;
            }

            List<String> dataList = getInstance().getSendDataCache(mContext, MAX_SEND_LINE);
            // A read failure gives null and counts as no data.
            int lines = dataList == null ? 0 : dataList.size();
            Logger.i("Send data line count: " + lines);


            if (lines == 0){
                synchronized (SendDataTask.class) {
                    sRunning = false;
                }
                Logger.i("Send data content is null, stop.");
                return;
            }

            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < lines; i++){
                if(i == 0){
                    sb.append("[");
                }else{
                    sb.append(",");
                }
                sb.append(dataList.get(i));
            }
            sb.append("]");

            Logger.i("Send data content: " + sb.toString());

            // An oversized batch, such as one first line over the limit, is marked "discard" so it
            // is deleted like a sent batch instead of blocking the queue.
            boolean doSendData = sb.length() < MAX_SEND_DATA_LENGTH;
            String result = "";
            if(doSendData){
                result = new GalaxyDataRequester(sb.toString()).doHttpRequest();
                Logger.i("Send data result: " + result);
            }else {
                result = "discard";
                Logger.i("Send data > 64k, discard send.");
            }

            // Any non-empty response counts as success. start() then runs again with retry 0 to
            // drain the remaining lines, stopping once a read finds none.
            if(!TextUtils.isEmpty(result)){
                Logger.i("Send data success, retryCount: " + mRetry);
                getInstance().updateSendTime(mContext);
                getInstance().deleteSendDataCache(mContext, lines);
                synchronized (SendDataTask.class) {
                    sRunning = false;
                    start(mContext);
                }
            }else{
                Logger.i("Send data failed, retryCount: " + mRetry);
                synchronized (SendDataTask.class) {
                    sRunning = false;
                    // mRetry 0 and 1 schedule another try at once, so a batch gets three attempts;
                    // after the third failure, nothing runs until the next start().
                    if(mRetry < MAX_RETRY_COUNT -1){
                        start(mContext, mRetry+1);
                    }
                }
            }
        }

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "SendData #" + mCount.getAndIncrement());
            }
        };
        /**
         * One core thread runs the tasks in submission order; threads are named "SendData #1",
         * "SendData #2" and so on as they are created.
         */
        private static final ScheduledThreadPoolExecutor SERIAL_EXECUTOR = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1, sThreadFactory);

        static void start(Context context, int retry){
            start(context, retry, 0);
        }

        /**
         * Does nothing while another task is pending or running; lines appended meanwhile are read
         * when that task restarts after a success. If scheduling throws, the flag is reset so
         * later calls are not locked out.
         */
        static void start(Context context, int retry, long sessionTime){
            synchronized (SendDataTask.class) {
                if(!sRunning){
                    sRunning = true;
                    try{
                        Runnable task = new SendDataTask(context, retry);
                        if(sessionTime > 0){
                            Logger.i("Start send data with session delayTime: " + sessionTime);
                            SERIAL_EXECUTOR.schedule(task, sessionTime, TimeUnit.MILLISECONDS);
                        }else{
                            Logger.i("Start send data.");
                            SERIAL_EXECUTOR.execute(task);
                        }
                    }catch (Exception e){
                        sRunning = false;
                        e.printStackTrace();
                    }
                }
            }
        }

        static void start(Context context){
            start(context, 0);
        }

    }
}
