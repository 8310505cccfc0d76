/*
 * A blocking HTTP GET helper that returns the body as text, with per-instance connect and read
 * timeouts. It never throws: failures are logged and return null.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Milliseconds; both timeouts default to 10 s.
     */
    private int mConnectTimeout = 10000;
    private int mReadTimeout = 10000;

    public void setmConnectTimeout(int connectTimeout) {
        this.mConnectTimeout = connectTimeout;
    }

    public void setmReadTimeout(int readTimeout) {
        this.mReadTimeout = readTimeout;
    }

    /**
     * GET; the body, or null when the connection fails or the status isn't 200.
     */
    public String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            // Any status but 200, a 204 or an unfollowed redirect for example, returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e("ENQSDK", "HTTP " + conn.getResponseCode() + " from " + url);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            LogUtil.e("ENQSDK", "GET " + url + " failed: " + e);
            return null;
        } finally {
            // conn stays null when the URL could not be parsed or opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
