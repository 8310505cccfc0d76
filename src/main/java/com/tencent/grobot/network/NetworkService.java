/*
 * Each call sends one binary request and reports the outcome twice, through the callback and
 * through the return value. IO failures map to -1 and any status other than 200 maps to -2. The
 * callback runs on the calling thread after the connection is closed.
 */
package com.tencent.grobot.network;

import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.IServiceCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs request bytes to the server. It blocks, so callers run it on a worker thread.
 */
public class NetworkService {
    private static final String TAG = "NetworkService";
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final int ERR_IO = -1;
    private static final int ERR_HTTP = -2;

    /**
     * Calls back onResult(0, message, responseBytes), or onResult with a negative code and a
     * message, and returns the same code.
     */
    public int sendRequest(int seq, String url, byte[] data, IServiceCallback callback) {
        int code;
        String msg;
        byte[] response = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the answer.
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                response = readAll(conn.getInputStream());
                code = 0;
                msg = "ok";
            } else {
                // The body of an error response is not read.
                code = ERR_HTTP;
                msg = "http status " + status;
            }
        } catch (IOException e) {
            // Covers timeouts and malformed URLs as well, since both are IOExceptions.
            code = ERR_IO;
            msg = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        TLog.d(TAG, "seq:" + seq + ", url:" + url + ", result:" + code + ", msg:" + msg);
        if (code == 0) {
            // A byte[] is not an Object[], so the varargs wrap it and it arrives as data[0]; on
            // failure data is empty.
            callback.onResult(code, msg, response);
        } else {
            // callback must not be null, or this throws after the request is done.
            callback.onResult(code, msg);
        }
        return code;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        // read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
        while ((read = in.read(chunk)) >= 0) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toByteArray();
    }
}
