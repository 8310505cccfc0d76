package com.zennenor.onepunchman.ApkTools;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Reads the comment of an APK's zip archive.
 */
public class ApkCommentReader {
    /**
     * Returns the zip file's comment as UTF-8 text, or null where there is none.
     */
    public static String readComment(File apk) throws Exception {
        ZipFile zip = new ZipFile(apk);
        try {
            return zip.getComment();
        } finally {
            zip.close();
        }
    }
}
