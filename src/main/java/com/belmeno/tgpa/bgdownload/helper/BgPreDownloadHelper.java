/*
 * Coordinates background pre-downloading for the app through one shared instance. checkCloudConfig
 * copies cloud settings into the fields, sets the service's non-wifi allowance and removes aged
 * files from the download directory. initAndCheck and periodicCheck then ask the service to check
 * its tasks. Control comes either from the game, through handleData and handleCommand, or from
 * tgpa, through the foreground/background listener, which starts downloads only when battery, wifi
 * and scene checks pass. Service callbacks come back through iDataCallBack, which drives the
 * progress notification and forwards data to the cloud proxy. whoCtrl is "game" until
 * checkCloudConfig runs, so that call should come first.
 */
package com.belmeno.tgpa.bgdownload.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belmeno.tgpa.bgdownload.BgPreDownloadService;
import com.belmeno.tgpa.bgdownload.constant.ConfigKey;
import com.belmeno.tgpa.bgdownload.constant.PageType;
import com.belmeno.tgpa.bgdownload.proxy.CloudConfigProxy;
import com.belmeno.tgpa.bgdownload.report.DownloadReporter;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.belmeno.tgpa.bgdownload.util.AppStateMonitor;
import com.belmeno.tgpa.bgdownload.util.Logger;
import com.belmeno.tgpa.bgdownload.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * BgPreDownloadHelper处理tgpa下发的控制流程和命令/数据.
 * 在电量充足、满足wifi要求并在主页面时 才会触发后台下载流程.
 */
public class BgPreDownloadHelper implements AppStateMonitor.AppStateListener {
    /**
     * Log tag for every message written by this class.
     */
    private final static String TAG = "TGPA_BD_BgPreDownloadHelper";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BgPreDownloadHelper sInstance;

    /**
     * 记录上次periodicCheck的时间戳, 单位: 秒
     */
    public static long lastCleanTime = 0L;

    /**
     * 下载预存时间 单位:毫秒, 默认7天
     */
    private long overdueTime = 7 * 24 * 60 * 60 * 1000;

    /**
     * 是否需要wifi
     */
    private boolean needWifi = true;

    /**
     * 是否需要通知进度
     */
    private boolean isNotifyProgress = true;

    /**
     *  控制下载预存的类型
     */
    private String whoCtrl = "game";

    /**
     * 最低电量
     */
    private int batteryMinLevel = 30;

    /**
     * 展示下载进度的标题
     */
    private String notificationTitle = "正在后台空闲下载......";

    /**
     * 通知图标
     */
    private int notificationIcon = AppContext.getContext().getApplicationInfo().icon;
    /**
     * Set by showProgress and cleared by hideProgress, so a burst of final or negative progress
     * values updates the notification only once.
     */
    private boolean isProgressShown = false;
    /**
     * Fixed id passed with every notification update, so each update targets the same
     * notification.
     */
    private int notifyId = -75;

    /**
     * Registered with the service only once, when getInstance first builds the singleton.
     */
    private BgPreDownloadService.IDataCallBack iDataCallBack = new BgPreDownloadService.IDataCallBack() {
        @Override
        public void onProgress(int progress) {
            // Values 0..99 show or update the progress notification. 100 or any negative value is
            // treated as finished, failed or stopped and hides it.
            if (progress >= 0 && progress <= 99) {
                BgPreDownloadHelper.getInstance().showProgress(progress);
            } else {
                BgPreDownloadHelper.getInstance().hideProgress(progress);
            }
        }

        @Override
        public void onData(String data) {
            // Data from the service is dropped unless the cloud config enables the data callback.
            if (!CloudConfigProxy.getInstance().isDataCallbackEnabled()) {
                return;
            }
            CloudConfigProxy.getInstance().sendData(data);
        }
    };

    //隐藏下载进度条
    private void hideProgress(int progress) {
        // When progress notification is off, isProgressShown also stays false, so nothing is ever
        // shown that would need hiding.
        if (!this.isNotifyProgress) {
            return;
        }

        if (!isProgressShown) {
            return;
        }

        isProgressShown = false;
        // The final value, such as 100 or a negative code, is sent with the same id so the proxy
        // can close the notification.
        CloudConfigProxy.getInstance().updateNotification(notifyId, String.valueOf(progress));
    }

    //展示下载进度条
    private void showProgress(int progress) {
        if (!this.isNotifyProgress) {
            return;
        }

        // Sends every value from 0 to 99 without checking whether it changed since the last
        // update.
        isProgressShown = true;
        CloudConfigProxy.getInstance().updateNotification(notifyId, String.valueOf(progress));
    }

    private BgPreDownloadHelper() {
    }

    //判断是否满足后台下载条件
    private boolean checkCondition() {
        // Checks run in a fixed order: battery, then wifi, then scene. Only the first failing
        // check is logged. For example, at 25% battery with a minimum of 30, the method returns
        // false without looking at wifi.
        String hintLog;

        //电量不足时，不允许后台下载
        if (getBatteryLevel() < batteryMinLevel) {
            hintLog = "checkCondition false ,battery is not enough, limit: " + String.valueOf(batteryMinLevel);
        } else if (needWifi && !isWifiConnected()) {
            //当配置需要wifi时，未检测到wifi，不允许后台下载
            hintLog = "checkCondition false, need fail";
        } else if (isInMainUi()) {
            //在主UI下, 允许后台下载
            return true;
        } else {
            hintLog = "checkCondition false, not in preDownload scene";
        }
        Logger.d(TAG, hintLog);
        return false;
    }

    private void destroyService() {
        BgPreDownloadService.getInstance().destroy();
    }

    //获取当前电量
    private int getBatteryLevel() {
        // API 21 and later read the capacity percentage directly from BatteryManager.
        if (Build.VERSION.SDK_INT >= 21) {
            BatteryManager bm = (BatteryManager) AppContext.getContext().getSystemService(Context.BATTERY_SERVICE);
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // Older releases read the sticky battery intent; passing a null receiver returns the
            // last broadcast without registering anything.
            Intent intent = new ContextWrapper(AppContext.getContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Scales the level to a percentage. For example, a level of 45 on a scale of 50 gives
            // 4500 / 50 = 90.
            return (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100)
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
    }

    public static BgPreDownloadHelper getInstance() {
        if (sInstance == null) {
            synchronized (BgPreDownloadHelper.class) {
                if (sInstance == null) {
                    sInstance = new BgPreDownloadHelper();
                    BgPreDownloadService.getInstance().setDataCallBack(sInstance.iDataCallBack);
                }
            }
        }
        return sInstance;
    }

    //判断是否是主ui
    private boolean isInMainUi() {
        // Compares the scene reported by the cloud proxy with the main UI page value; any other
        // scene blocks the download.
        return CloudConfigProxy.getInstance().getCurrentScene().equals(PageType.MAIN_UI.getValue());
    }

    //判断是否在wifi网络
    @SuppressLint("MissingPermission")
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no active network gives null, which counts as not on wifi.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    //开始下载
    private void startPreDownload() {
        BgPreDownloadService.getInstance().startDownload();
    }

    //停止下载
    private void stopPreDownload() {
        BgPreDownloadService.getInstance().stopDownload();
    }

    /**
     * front到back时，若满足后台下载条件，则执行下载工作; 若没有下载任务，则注销前后台监听。
     */
    @Override
    public void onBecameBackground() {
        Logger.d(TAG, "onBecameBackground");

        // With no tasks left, the class stops listening for foreground/background changes. The
        // removal runs on the main looper 100 ms later, and the method returns without any
        // download attempt.
        if (!BgPreDownloadService.getInstance().hasDownloadTasks()) {
            Logger.d(TAG, "onBecameBackground BgPreDownloadService do not have download tasks, ctrl by tgpa: ");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).removeListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
            return;
        }

        // A failed check only logs; the next switch to background tries again.
        if (checkCondition()) {
            startPreDownload();
        }
    }

    /**
     * 删除预加载文件
     */
    public void deleteExpiredFiles(long validDuration) {
        // validDuration is in milliseconds. A missing or unreadable directory makes listFiles
        // return null, and the method then returns without doing anything.
        File dir = new File(AppContext.getDownloadDir());
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File f : files) {
            // Age is measured from the last modification time. With the 7-day default, a file last
            // changed 8 days ago is deleted, while one changed 6 days ago is kept. Each delete
            // attempt is reported, whether or not it worked.
            if (System.currentTimeMillis() - f.lastModified() >= validDuration) {//删除过期文件
                Logger.d(TAG, "f.delete();");
                boolean r = f.delete();
                reportFileDelete(f, r);
            }
        }
    }


    /**
     * 删除文件时上报信息
     */
    public void reportFileDelete(File f, boolean r) {

        if (f == null) {
            return;
        }

        // Sends the file name and a success flag of "1" or "0"; the other fields are fixed values.
        DownloadReporter.reportFileEvent("1", f.getName(), "", "", r ? "1" : "0", "");
    }

    /**
     * back到front时，停止后台下载; 若没有下载任务，则注销前后台监听。
     */
    @Override
    public void onBecameForeground() {
        Logger.d(TAG, "onBecameForeground");
        // Unlike onBecameBackground, this branch does not return, so the stop below runs whether
        // or not tasks remain.
        if (!BgPreDownloadService.getInstance().hasDownloadTasks()) {
            Logger.d(TAG, "onBecameForeground BgPreDownloadService do not have download tasks, ctrl by tgpa: ");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).removeListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
        }

        /**
         * 由后台切为前台时，若有下载线程则要停止
         */
        BgPreDownloadService.getInstance().stopDownload();
    }

    /**
     * 处理数据
     */
    public void handleData(String data) {

        if (StringUtils.isEmpty(data)) {
            return;
        }

        // 如果是控制命令,则走handleCommand方式, 否则按json数据解析
        try {
            // Only these three exact strings count as commands. Any other text is parsed as a JSON
            // object, and text that is not JSON ends in the catch block below.
            if (data.equals("start") || data.equals("stop") || data.equals("destroy")) {
                //非json则是控制指令 执行命令
                BgPreDownloadHelper.getInstance().handleCommand(data);
            } else {
                HashMap<String, String> dataMap = new HashMap<>();
                JSONObject jObject = new JSONObject(data);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Each top-level value is stored in the map as text.
                    dataMap.put(k, jObject.getString(k));
                }

                // The whole map is reported if any value, under any key, equals "reportUpdate".
                if (dataMap.containsValue("reportUpdate")) {
                    // 调上报接口
                    DownloadReporter.reportData(dataMap);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse BgPreDownLoad value error!");
        }
    }

    /**
     * 走命令主动控制下载
     */
    public void handleCommand(String command) {
        // Commands are ignored unless the feature is switched on in the cloud config and control
        // is set to "game". Unknown commands reach the default branch and do nothing.
        if (!CloudConfigProxy.getInstance().isBgPreDownloadOpen()) {
            Logger.d(TAG, "BgPreDownloadHelper func is not open, ple check!");
            return;
        }

        if (!"game".equals(whoCtrl)) {
            Logger.d(TAG, "BgPreDownloadHelper isGameCtrlDownload game ctrl is not open, ple check!");
            return;
        }

        Logger.d(TAG, "handleStringData action: " + command);

        switch (command) {
            case "start":
                Logger.d(TAG, "Start bgPreDownload by string command.");
                startPreDownload();
                break;
            case "stop":
                Logger.d(TAG, "Stop bgPreDownload by string command.");
                stopPreDownload();
                break;
            case "destroy":
                Logger.d(TAG, "destroy bgPreDownload by string command.");
                destroyService();
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否运行cloud config配置，初始化各配置参数
     */
    public void checkCloudConfig() {
        try {
            // With no config, every field keeps its earlier value.
            if (CloudConfigProxy.getInstance().getConfig() != null) {
                //单位 : 毫秒
                this.overdueTime = CloudConfigProxy.getInstance().getOverdueHours() * 60 * 60 * 1000L;
                this.batteryMinLevel = CloudConfigProxy.getInstance().getBatteryMinLevel();
                this.notificationTitle = CloudConfigProxy.getInstance().getNotificationTitle();
                this.isNotifyProgress = CloudConfigProxy.getInstance().isNotifyProgress();
                this.needWifi = CloudConfigProxy.getInstance().isNeedWifi();

                this.whoCtrl = CloudConfigProxy.getInstance().getWhoCtrl();

                //若由游戏主动控制下载，则不在本地再判断是否需要wifi，由游戏传值时判断。
                if ("game".equals(this.whoCtrl)) {
                    BgPreDownloadService.getInstance().setAllowNonWifi(true);
                } else {
                    BgPreDownloadService.getInstance().setAllowNonWifi(!this.needWifi);
                }

                //设置默认cloud Config 中的值
                CloudConfigProxy.getInstance().setValue(ConfigKey.RESOURCE_UPDATE_TITLE.getKey(), this.notificationTitle);
                Logger.d(TAG, "checkCloudCtlConfig: " + " this.OVERDUE_TIME: " + this.overdueTime + " this.BATTERY_MIN_LEVEL: " + this.batteryMinLevel + " this.mNotificationTitle: " + this.notificationTitle + " this.isNotifyProgress: " + this.isNotifyProgress + " this.isNeedWifi: " + this.needWifi + " this.whoCtrl: " + this.whoCtrl);
                // Runs only after overdueTime has been updated, so files are expired against the
                // configured period, not the default.
                deleteExpiredFiles(overdueTime);
            } else {
                Logger.d(TAG, "no bgPreDownload config exist, ple check cloud config. ");
            }
        } catch (Exception e) {
            // An exception here leaves any fields assigned before it with their new values.
            e.printStackTrace();
            Logger.e(TAG, "check bgPreDownload config exception.");
        }
    }

    public void cleanCacheFiles() {
        // Same deletion rule as deleteExpiredFiles, but it uses the current overdueTime field.
        File dir = new File(AppContext.getDownloadDir());

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        //遍历
        for (File f : files) {
            //文件的时间+配置的保存时间 <= 当前时间,才能删除该文件
            //删除过期文件
            if (System.currentTimeMillis() - f.lastModified() >= this.overdueTime) {
                Logger.d(TAG, "f.delete();");
                boolean r = f.delete();
                reportFileDelete(f, r);

            }
        }
    }

    public String getDownloadStatus() {
        return BgPreDownloadService.getInstance().getDownloadStatus();
    }

    public String getDownloadProgress() {
        return BgPreDownloadService.getInstance().getDownloadProgress();
    }


    public void initAndCheck() {
        // A whoCtrl of "none" turns off task checks and listener registration alike.
        if ("none".equals(this.whoCtrl)) {
            Logger.d(TAG, "initAndCheck whoCtrl is none: ");
            return;
        }

        //检查下载任务
        BgPreDownloadService.getInstance().checkTasks();

        //如果由tgpa控制, 注册前后台切换监听
        if ("tgpa".equals(whoCtrl)) {
            Logger.d(TAG, "initAndCheck tgpa ctrl");

            // Registration of the foreground/background listener is posted to the main looper 100
            // ms later, in the same way the listener is removed in the callbacks.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).addListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
        }
    }

    public void periodicCheck() {
        // Throttles work to once every 10,800 seconds. For example, a last run at 1000 s and a
        // call at 5000 s gives a gap of 4000, so the call returns early.
        if ((System.currentTimeMillis() / 1000) - lastCleanTime < 3 * 60 * 60) {//3小时
            return;
        }

        // The timestamp is updated before the whoCtrl check, so a call made while control is
        // "none" still uses up the three-hour window.
        lastCleanTime = System.currentTimeMillis() / 1000;

        if ("none".equals(this.whoCtrl)) {
            Logger.d(TAG, "initAndCheck whoCtrl is none: ");
            return;
        }

        //检查下载任务
        BgPreDownloadService.getInstance().checkTasks();

    }
}
