/*
 * Keeps a pending list of {url, name} tasks built from the cloud config's task JSON and downloads
 * them one by one on a new background thread into the download folder. Call checkTasks to fill the
 * list, then startDownload. startDownload declines while a batch is running, when the list is
 * empty, or when Wi-Fi is off unless setAllowNonWifi(true) was called. The worker writes each file
 * under a ".part" name, renames it when complete, removes it from the pending list and passes its
 * path to onData. Status and progress are volatile fields that other threads read. stopDownload
 * only raises a flag that the worker polls.
 */
package com.belmeno.tgpa.bgdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmeno.tgpa.bgdownload.constant.ConfigKey;
import com.belmeno.tgpa.bgdownload.proxy.CloudConfigProxy;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.belmeno.tgpa.bgdownload.util.Logger;
import com.belmeno.tgpa.bgdownload.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads the cloud config's task list, one file after the other, on a background thread into
 * AppContext.getDownloadDir().
 */
public class BgPreDownloadService {
    private static final String TAG = "BD_BgPreDownloadService";

    /**
     * Both methods are called on the "BgPreDownload" worker thread, not on the thread that started
     * the download.
     */
    public interface IDataCallBack {
        /**
         * 0..99 while downloading, 100 when all tasks are done, -1 on a failure or a stop.
         */
        void onProgress(int progress);

        /**
         * The path of each finished file.
         */
        void onData(String data);
    }

    /**
     * volatile so that the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile BgPreDownloadService sInstance;

    /**
     * Pending tasks, each {url, name}.
     */
    private final List<String[]> tasks = new ArrayList<>();
    /**
     * May be replaced or cleared at any time, so each use copies it into a local before the null
     * check.
     */
    private volatile IDataCallBack dataCallBack;
    /**
     * Read only when startDownload is called; changing it while a batch runs has no effect on that
     * batch.
     */
    private volatile boolean allowNonWifi = false;
    /**
     * Each startDownload resets it to false, so a stop requested while idle is forgotten.
     */
    private volatile boolean stopRequested = false;
    /**
     * One of "idle", "downloading", "stopped", "finished" or "failed"; after any state but
     * "downloading", startDownload may begin a new batch.
     */
    private volatile String status = "idle";
    /**
     * Last reported value, 0..100; the -1 sent on a stop or failure is never stored here, so
     * getDownloadProgress keeps showing the last real percentage.
     */
    private volatile int progress = 0;

    private BgPreDownloadService() {
    }

    /**
     * Double-checked locking: only the first callers take the class lock.
     */
    public static BgPreDownloadService getInstance() {
        if (sInstance == null) {
            synchronized (BgPreDownloadService.class) {
                if (sInstance == null) {
                    sInstance = new BgPreDownloadService();
                }
            }
        }
        return sInstance;
    }

    public void setDataCallBack(IDataCallBack callBack) {
        this.dataCallBack = callBack;
    }

    public void setAllowNonWifi(boolean allow) {
        this.allowNonWifi = allow;
    }

    /**
     * Takes the task list from the cloud config, leaving out files already in the download dir.
     */
    public synchronized void checkTasks() {
        // The list is rebuilt from scratch, so tasks that left the config since the last check are
        // dropped.
        tasks.clear();
        Map<String, String> config = CloudConfigProxy.getInstance().getConfig();
        // getConfig is null before the caller has set any value; that case ends like an empty
        // list.
        String list = config == null ? null : config.get(ConfigKey.DOWNLOAD_TASKS.getKey());
        if (StringUtils.isEmpty(list)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(list);
            for (int i = 0; i < array.length(); i++) {
                JSONObject task = array.getJSONObject(i);
                String name = task.getString("name");
                // Only the final name counts as done; a ".part" file left by an interrupted run
                // does not, so that task is downloaded again.
                if (!new File(AppContext.getDownloadDir(), name).exists()) {
                    tasks.add(new String[]{task.getString("url"), name});
                }
            }
        } catch (JSONException e) {
            // A bad entry ends the loop there and earlier tasks stay, e.g. for [A, B without
            // "url", C] only A is queued.
            Logger.e(TAG, "bad task list: " + e);
        }
    }

    public synchronized boolean hasDownloadTasks() {
        return !tasks.isEmpty();
    }

    public synchronized void startDownload() {
        // Prevents a second worker thread from starting while one is running.
        if ("downloading".equals(status) || tasks.isEmpty()) {
            return;
        }
        if (!allowNonWifi && !isWifiConnected()) {
            Logger.d(TAG, "startDownload: wifi needed");
            return;
        }
        stopRequested = false;
        // Set under the lock before the thread starts, so a call that arrives at the same moment
        // already sees "downloading".
        status = "downloading";
        // The worker gets a snapshot, so later checkTasks or destroy calls change only the pending
        // list, not the running batch.
        final List<String[]> batch = new ArrayList<>(tasks);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(batch);
            }
        }, "BgPreDownload").start();
    }

    /**
     * Stops the download after its current read.
     */
    public void stopDownload() {
        // Not synchronized; the worker sees the flag only after its current read returns, so a
        // read that blocks delays the stop.
        stopRequested = true;
    }

    public synchronized void destroy() {
        // Does not wait for the worker; a running batch ends at its next flag check.
        stopDownload();
        tasks.clear();
    }

    public String getDownloadStatus() {
        return status;
    }

    public String getDownloadProgress() {
        return String.valueOf(progress);
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network, which counts as no Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void download(List<String[]> batch) {
        String dir = AppContext.getDownloadDir();
        progress = 0;
        notifyProgress(0);
        try {
            for (int done = 0; done < batch.size(); done++) {
                String name = batch.get(done)[1];
                // Writing under a temporary name keeps a half-written file from looking finished
                // to checkTasks.
                File part = new File(dir, name + ".part");
                HttpURLConnection conn = (HttpURLConnection) new URL(batch.get(done)[0]).openConnection();
                try {
                    // A non-200 status throws, which ends the whole batch as "failed"; files
                    // finished before it stay on disk.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " for " + name);
                    }
                    // -1 when the server sends no length; then the file adds nothing to progress
                    // until it is finished.
                    long length = conn.getContentLength();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        long read = 0;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            read += n;
                            // Tested after the write, so the chunk just read is always written
                            // before the loop breaks.
                            if (stopRequested) {
                                break;
                            }
                            // Each file is an equal share of 100, e.g. 4 files, second file
                            // (done=1) half read: fileShare 50, (100+50)/4 = 37; the cap of 99
                            // keeps 100 for the very end.
                            long fileShare = length > 0 ? read * 100 / length : 0;
                            setProgress((int) Math.min(99, (done * 100 + fileShare) / batch.size()));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                if (stopRequested) {
                    part.delete();
                    status = "stopped";
                    notifyProgress(-1);
                    return;
                }
                File file = new File(dir, name);
                // A failed rename throws like a network error and ends the batch.
                if (!part.renameTo(file)) {
                    throw new IOException("cannot rename " + part);
                }
                // The pending list is shared with the locked public methods, hence the lock.
                // Walking backwards lets removals not skip entries and also removes duplicates of
                // the same name.
                synchronized (this) {
                    for (int i = tasks.size() - 1; i >= 0; i--) {
                        if (tasks.get(i)[1].equals(name)) {
                            tasks.remove(i);
                        }
                    }
                }
                IDataCallBack cb = dataCallBack;
                if (cb != null) {
                    cb.onData(file.getAbsolutePath());
                }
            }
            // Reached only when every file in the batch was saved.
            progress = 100;
            status = "finished";
            notifyProgress(100);
        } catch (IOException e) {
            Logger.e(TAG, "download failed: " + e);
            status = "failed";
            notifyProgress(-1);
        }
    }

    private void setProgress(int value) {
        // Notifies only when the integer value changes, so listeners get about one call per
        // percent step rather than one per 8 KB read.
        if (value != progress) {
            progress = value;
            notifyProgress(value);
        }
    }

    private void notifyProgress(int value) {
        // Local copy so that a concurrent setDataCallBack(null) cannot clear it between the check
        // and the call.
        IDataCallBack cb = dataCallBack;
        if (cb != null) {
            cb.onProgress(value);
        }
    }
}
