/*
 * Reports device, telephony, memory, CPU, storage and permission information for an Android
 * activity, and can show a simple dialog. Memory and CPU figures come either from a direct query
 * on each call or, while the monitor is enabled, from fields that a background thread refreshes
 * every monitorInterval milliseconds; each getter checks monitorEnabled to choose between the two.
 * CPU usage is a difference between two samples, so the stored previous tick counts are shared by
 * the monitor thread and by direct calls. The three permission calls pick the support library or
 * the platform API with the same rule, based on both the device SDK and the target SDK.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceTool
{
    private static final String logTag = "DeviceTool";
    /**
     * Multiplying a byte count by this gives mebibytes: 2147483648 bytes times 1/1048576 is 2048.
     */
    private static final double MB_SCALE = 1 / (1024.0f * 1024.0f);
    private Activity activity;
    private ActivityManager activityManager;
    private int targetSdkVersion;
    /**
     * The monitor loop reads this on each pass and stops once it is false, or once a later enable
     * has started another thread.
     */
    private volatile boolean monitorEnabled = false;
    /**
     * Holds the only thread allowed to keep running the monitor loop; a loop whose own thread no
     * longer matches exits, so a quick disable then enable leaves just the newest thread running.
     */
    private volatile Thread monitorThread;
    /**
     * Pause between monitor passes, in milliseconds.
     */
    private int monitorInterval = 1000;
    /**
     * These four are written by the monitor loop and hold -1 until its first successful pass, so a
     * getter called right after enabling can still return -1.
     */
    private float currentProcessMemory = -1.0f;
    private float currentProcessCPU = -1.0f;
    private float freeMemorySize = -1.0f;
    private float totalMemorySize = -1.0f;
    /**
     * Process and total CPU ticks from the previous sample; because both start at 0, the first
     * computed rate covers everything since the kernel counters began.
     */
    private double pCpuLast = 0;
    private double aCpuLast = 0;
    /**
     * Counter behind the ids that showMessageBox returns; the first call returns 1.
     */
    private int messageBoxId = 0;

    public DeviceTool(Activity activity)
    {
        this.activity = activity;
        // Cached once because both the monitor loop and the direct memory getters query it.
        activityManager = (ActivityManager)this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
    }

    public void enableMonitor(boolean enable)
    {
        // A repeated call with the current value does nothing, so enabling twice never starts a
        // second thread.
        if (enable == monitorEnabled)
            return;

        monitorEnabled = enable;

        if (monitorEnabled)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    monitorThreadLoop();
                }
            });

            // Assigned before start so that the new loop's identity check already matches on its
            // first pass.
            monitorThread = thread;
            thread.start();
        }
    }


    public int getAndroidSdkInt()
    {
        return Build.VERSION.SDK_INT;
    }


    public int getTargetSdkVersion()
    {
        return targetSdkVersion;
    }


    public String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public String getDevice()
    {
        return Build.DEVICE;
    }

    public String getManufaturer()
    {
        return Build.MANUFACTURER;
    }

    public String getModel()
    {
        return Build.MODEL;
    }

    public String getBrand()
    {
        return Build.BRAND;
    }

    public String getProduct()
    {
        return Build.PRODUCT;
    }

    public String getIMEI()
    {
        return "";
    }

    public String getAndroidID()
    {
        String androidID = "";

        try
        {
            // On any exception the error is logged and the initial value is returned instead.
            androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            Log.e(logTag, logTag + " getAndroidID: " + e.toString());
        }

        return androidID;
    }

    //供监控线程使用
    void monitorThreadLoop()
    {
        //返回当前进程占用的内存
        int[] pids = new int[] { android.os.Process.myPid() };

        // Each pass refreshes all four cached figures and then sleeps; the loop ends when the
        // monitor is disabled or a newer monitor thread has replaced this one.
        while (monitorEnabled && monitorThread == Thread.currentThread())
        {
            // An exception in one pass is logged, leaves the cached values from the previous pass
            // in place, and the loop goes on to the next pass.
            try
            {
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

                //以多种方式统计进程占用的内存大小, 这里使用 pss, 认为此缩放属性反映了内存压力(KB)
                //pss: proportion set size, 按比例分配共享内存
                currentProcessMemory = memoryInfo[0].getTotalPss() / 1024.0f;

                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);

                //这两个数值不是恒定的, 所以如果调用两次处理函数得到的结果不同是正常的
                //记录了系统可用内存大小, 仅供参考, 不精确的
                freeMemorySize = (float)(info.availMem * MB_SCALE);

                //记录系统总内存大小
                totalMemorySize = (float)(info.totalMem * MB_SCALE);

                // Advances the shared pCpuLast/aCpuLast baseline, so the stored rate covers
                // roughly one monitorInterval.
                currentProcessCPU = getCurrentProcessCPU();
            }
            catch (Exception e)
            {
                Log.e(logTag, logTag + " Monitor Exception: " + e.toString());
            }

            try
            {
                Thread.sleep(monitorInterval);
            }
            catch (Exception e)
            {
                Log.e(logTag, e.toString());
                // An interrupt while sleeping ends the loop even if monitorEnabled is still true.
                break;
            }
        }
    }

    public boolean hasSim()
    {
        TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        int state = manager.getSimState();
        // Only the READY state counts; absent, locked or unknown SIM states all report false.
        return state == TelephonyManager.SIM_STATE_READY;
    }

    //获取运营商
    //
    //0未知 1中国移动CMCC 2中国联通UNICOM 3中国电信CT
    //
    public String getSubscriptionOperator()
    {
        if (!hasSim())
        {
            return "error:no sim!";
        }

        //返回在网运营商
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the MCC+MNC of the network the device is registered on, which
        // can differ from the SIM issuer that getSimOperator reads.
        String operator = tm.getNetworkOperator();
        return operator;
    }

    //0未知 1中国移动CMCC 2中国联通UNICOM 3中国电信CT
    public int getSubscriptionOperatorType()
    {
        if (!hasSim())
        {
            return -1;
        }

        // Codes outside the three lists leave 0; the no-SIM case already returned -1 above.
        int result = 0;
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();

        // Calling equals on the constant means a null operator string falls through to 0 instead
        // of throwing.
        if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator))
        {
            result = 2;
        }
        else if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator) || "46007".equals(operator))
        {
            result = 1;
        }
        else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator))
        {
            result = 3;
        }

        return result;
    }


    //获取运营商
    //
    //0未知 1中国移动CMCC 2中国联通UNICOM 3中国电信CT
    //
    public String getCellularOperator()
    {
        if (!hasSim())
        {
            return "error:no sim!";
        }

        // isMobileDataEnabled also returns false when its reflective lookup fails, so this error
        // can appear with data switched on.
        if (!isMobileDataEnabled())
        {
            return "error:mobile data disable!";
        }

        //返回SIM卡提供商的运营商
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        return operator;
    }

    //0未知 1中国移动CMCC 2中国联通UNICOM 3中国电信CT
    public int getCellularOperatorType()
    {
        if (!hasSim())
        {
            return -1;
        }

        // -2 separates data switched off from the -1 no-SIM case; the code lists below match those
        // in getSubscriptionOperatorType but are applied to the SIM operator.
        if (!isMobileDataEnabled())
        {
            return -2;
        }

        int result = 0;
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();

        if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator))
        {
            result = 2;
        }
        else if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator) || "46007".equals(operator))
        {
            result = 1;
        }
        else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator))
        {
            result = 3;
        }

        return result;
    }


    public boolean isMobileDataEnabled()
    {
        try
        {
            // getMobileDataEnabled is not public API, so it is found by reflection; any Throwable,
            // including a missing method or a denied call, yields false.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            ConnectivityManager mConnectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (Boolean)method.invoke(mConnectivityManager);
        }
        catch (Throwable e)
        {
            Log.d("isMobileDataEnabled", "Check mobile data encountered exception");
            return false;
        }
    }

    /**
     * 获取当前进程已使用的内存大小, 这里使用PSS
     */
    public float getCurrentUsedMemory()
    {
        // While the monitor runs, the value from its last pass is returned without a new query.
        if (monitorEnabled)
            return currentProcessMemory;

        // Unlike the other memory getters, a failed query here yields 0 rather than -1.
        float result = 0.0f;

        try
        {
            //返回当前进程占用的内存情况
            int pid = android.os.Process.myPid();
            int[] pids = new int[] { pid };
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

            //以多种方式统计进程占用的内存大小, 这里使用 pss, 认为此缩放属性反映了内存压力(KB)
            result = memoryInfo[0].getTotalPss() / 1024.0f;
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " GetCurrentUsedMemory Exception: " + ex.getMessage());
        }

        return result;
    }

    public float getFreeMemorySize()
    {
        if (monitorEnabled)
            return freeMemorySize;

        // -1 is returned when the query throws.
        float result = -1.0f;

        try
        {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);

            //这两个数值不是恒定的, 所以如果调用两次处理函数得到的结果不同是正常的
            //记录了系统可用内存大小, 仅供参考, 不精确的(MB)
            result = (float)(info.availMem * MB_SCALE);
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " GetAvailableMemory Exception: " + ex.getMessage());
        }

        return result;
    }

    public float getTotalMemorySize()
    {
        if (monitorEnabled)
            return totalMemorySize;

        float result = -1.0f;

        try
        {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);

            //记录系统总内存大小(MB)
            result = (float)(info.totalMem * MB_SCALE);
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " GetTotalMemory Exception: " + ex.getMessage());
        }

        return result;
    }


    public float getCurrentUsedCPU()
    {
        if (monitorEnabled)
            return currentProcessCPU;

        // Direct calls move the same baseline the monitor uses, so the rate covers the time since
        // the previous sample taken by either path.
        return getCurrentProcessCPU();
    }

    private float getCurrentProcessCPU()
    {
        double cpuRateDaily = 0;
        try
        {
            double pCpu = getCurCpuTime(android.os.Process.myPid());
            double aCpu = getTotalCpuTime();

            // Skips the division when total ticks did not grow, for example two calls within one
            // tick or a failed read that returned 0, leaving the rate at 0.
            if (aCpu - aCpuLast > 0)
            {
                // Example: process ticks going from 1200 to 1250 while total ticks go from 50000
                // to 50500 give 50*100/500 = 10 percent.
                cpuRateDaily = (pCpu - pCpuLast) * 100 / (aCpu - aCpuLast);
            }

            // The baselines are updated even when no rate was computed, so a failed read of 0
            // becomes the next baseline.
            pCpuLast = pCpu;
            aCpuLast = aCpu;
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " getCurrentUsedCPU Exception: " + ex.getMessage());
        }

        return (float)cpuRateDaily;
    }


    /**
     * 取得当前进程CPU总时间
     * <p>
     * 读取 /proc/[pid]/stat, 这里使用 utime 和 stime
     *
     * @param pid 获取 cpu 占有率的应用的进程 id
     */
    public double getCurCpuTime(int pid)
    {
        String pidStatPath = "/proc/" + pid + "/stat";
        // 0 is returned on any read or parse failure.
        double result = 0;
        try
        {
            //把pid的stat文件用FileReader将里面的文本读取出来，然后获得输入流
            BufferedReader reader = new BufferedReader(new FileReader(pidStatPath), 8 * 1024);

            //读入第一行，读完后 reader 就用完了
            String line = reader.readLine();
            reader.close();

            // Split on single spaces; zero-based tokens 13 and 14 are utime and stime, the 14th
            // and 15th stat fields, counted in clock ticks.
            String[] buffer = line.split(" ");
            double utime = Double.parseDouble(buffer[13]);
            double stime = Double.parseDouble(buffer[14]);

            result = utime + stime;
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " getCurCpuTime Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * 取得手机全部CPU时间，包括user，system，nice，idle等
     */
    public double getTotalCpuTime()
    {
        String path = "/proc/stat";
        double result = 0;
        try
        {
            //把得到的stat内容从输入流中读取出来
            BufferedReader reader = new BufferedReader(new FileReader(path), 8 * 1024);
            // Only the first line is read, which aggregates all CPUs.
            String line = reader.readLine();
            reader.close(); //读完流就关闭它

            //以空格为分隔符对 stat 的内容进行分割
            String[] buffer = line.split(" ");
            // That line looks like "cpu  user nice system idle ..."; the double space after the
            // label yields an empty token, so parsing starts at index 2 and sums every remaining
            // counter.
            for (int i = 2; i < buffer.length; i++)
            {
                result += Double.parseDouble(buffer[i]);
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, logTag + " getTotalCpuTime Exception: " + ex.getMessage());
        }

        return result;
    }


    public float getPathTotalDiskSize(String path)
    {
        float result = -1.0f;
        try
        {
            StatFs sf = new StatFs(path); //获取指定路径的内存信息
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            // The product is formed in long before scaling: 4096-byte blocks times 262144 blocks
            // is 1073741824 bytes, or 1024 MB; -1 stays if StatFs throws, for example on a missing
            // path.
            result = (float)(blockSize * blockCount * MB_SCALE); //单位MB
        }
        catch (Exception e)
        {
            Log.e(logTag, e.toString());
        }

        return result;
    }


    public float getPathFreeDiskSize(String path)
    {
        float result = -1.0f;
        try
        {
            StatFs sf = new StatFs(path); //获取指定路径的内存信息
            long blockSize = sf.getBlockSize();
            long availBlocks = sf.getAvailableBlocks();
            // Available blocks are those usable by ordinary apps, so this can be smaller than the
            // filesystem's total free blocks.
            result = (float)(blockSize * availBlocks * MB_SCALE); //单位MB
        }
        catch (Exception e)
        {
            Log.e(logTag, e.toString());
        }

        return result;
    }


    public float getTotalDiskSize()
    {
        // Measures the partition that holds the data directory.
        return getPathTotalDiskSize(Environment.getDataDirectory().getAbsolutePath());
    }


    public float getFreeDiskSize()
    {
        return getPathFreeDiskSize(Environment.getDataDirectory().getAbsolutePath());
    }


    public float getTotalExternalDiskSize()
    {
        // Measures the primary external storage directory; -1 comes back when it cannot be read.
        return getPathTotalDiskSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }


    public float getFreeExternalDiskSize()
    {
        return getPathFreeDiskSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public boolean hasPermission(String permission)
    {
        // True only when getPermissionStatus reports PermissionStatus.GRANTED.
        return getPermissionStatus(permission) == PermissionStatus.GRANTED;
    }

    /**
     * Returns PermissionStatus.GRANTED or DENIED. Below M, on the device or in targetSdkVersion,
     * the support checker is used instead of the platform call.
     */
    public int getPermissionStatus(String permission)
    {
        boolean granted = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M)
        {
            granted = PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        else
        {
            granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return granted ? PermissionStatus.GRANTED : PermissionStatus.DENIED;
    }


    public boolean shouldShowRequestPermissionRationale(String permission)
    {
        // Uses the same SDK rule as getPermissionStatus, so checking, explaining and requesting a
        // permission always go through the same API.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M)
        {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        else
        {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }


    public void requestPermission(int requestCode, String permission)
    {
        // The request returns at once; the outcome is delivered later to the activity's
        // onRequestPermissionsResult with this requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M)
        {
            ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        }
        else
        {
            activity.requestPermissions(new String[] { permission }, requestCode);
        }
    }

    public int showMessageBox(final String title, final String message, final String ok, final String cancel)
    {
        // Incremented on the calling thread before posting, so the id is returned immediately
        // while the dialog appears only once the UI thread runs the runnable.
        final int bId = ++messageBoxId;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                // A null or empty label omits that button; if both are omitted the dialog has no
                // buttons.
                if (ok != null && !ok.isEmpty())
                {
                    // The empty listener relies on AlertDialog dismissing itself on a button tap;
                    // nothing is reported back to the caller.
                    builder.setPositiveButton(ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                }

                if (cancel != null && !cancel.isEmpty())
                {
                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                }

                // show() has to run on the UI thread, which is why the whole dialog is built
                // inside runOnUiThread.
                builder.show();
            }
        });

        return bId;
    }
}
