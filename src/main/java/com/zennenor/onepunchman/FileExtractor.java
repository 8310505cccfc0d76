/*
 * Copies one asset to a file path in 1 KB chunks and updates public progress fields as it goes, so
 * another thread can poll them. run performs the blocking copy on the calling thread, while stop,
 * called from elsewhere, sets a volatile flag that the copy loop checks after each read. Both
 * streams are closed after the copy whether it finished, was cancelled or threw.
 */
package com.zennenor.onepunchman;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

public class FileExtractor
{
    private static final String logTag = "FileExtractor";
    private AssetManager assetManager;
    private String srcFilePath;
    private String dstFilePath;
    public int fileSize;
    public int extractedSize;
    public float progress;
    private volatile boolean canceled;

    public FileExtractor(AssetManager assetManager, String srcFilePath, String dstFilePath)
    {
        this.assetManager = assetManager;
        this.srcFilePath = srcFilePath;
        this.dstFilePath = dstFilePath;
    }

    public boolean run()
    {
        boolean result = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try
        {
            inputStream = assetManager.open(srcFilePath);

            if (inputStream == null)
            {
                Log.e(logTag, "Failed open source file: " + srcFilePath);
                return false;
            }

            // available() serves as the size estimate and progress is extractedSize over it, so
            // 512 of 2048 bytes gives 0.25.
            fileSize = inputStream.available();
            extractedSize = 0;

            //用来保存读取到的数据
            byte[] buffer = new byte[1024];
            int len = 0;

            fileOutputStream = new FileOutputStream(dstFilePath);

            // The read comes before the cancel check, so after stop one chunk is read but not
            // written, and the destination keeps whatever was written so far.
            while ((len = inputStream.read(buffer)) > 0 && !canceled)
            {
                //用该对象的流写文件
                fileOutputStream.write(buffer, 0, len);
                extractedSize += len;
                progress = extractedSize / (float)fileSize;
            }

            // canceled is never cleared, so after stop every later run also returns false.
            result = !canceled;
        }
        catch (Exception ex)
        {
            Log.e(logTag, ex.toString());
        }

        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, ex.toString());
        }

        try
        {
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, ex.toString());
        }

        return result;
    }

    public void stop()
    {
        canceled = true;
    }

    public boolean isCanceled()
    {
        return canceled;
    }
}
