/*
 * Converts between JCE structs and Tars byte arrays: jceObj2Bytes and jceListObj2Bytes write into
 * a new TarsOutputStream, and bytes2JceObj creates an instance of the given class and reads into
 * it. Each method sets UTF-8 as the stream's string encoding first. Every method returns null on
 * null input and also when it catches anything thrown during the work, so a null result can mean
 * either.
 */
package com.tencent.grobot.presenter.transport;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

import java.util.List;

/**
 * Serializes JCE structs, with strings in UTF-8 both ways.
 */
public class JceUtils {
    private static final String ENCODING = "UTF-8";

    /**
     * Writes one struct through its own writeTo, so the tags used are whichever that struct
     * chooses.
     */
    public static byte[] jceObj2Bytes(JceStruct jceStruct) {
        if (jceStruct == null) {
            return null;
        }
        try {
            TarsOutputStream os = new TarsOutputStream();
            os.setServerEncoding(ENCODING);
            jceStruct.writeTo(os);
            return os.toByteArray();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns null when the bytes are null or don't parse as that struct.
     */
    public static <T extends JceStruct> T bytes2JceObj(byte[] bytes, Class<T> cls) {
        if (bytes == null) {
            return null;
        }
        try {
            // newInstance needs an accessible no-argument constructor; a failure there is caught
            // like a parse error and gives null.
            T jceStruct = cls.newInstance();
            TarsInputStream is = new TarsInputStream(bytes);
            is.setServerEncoding(ENCODING);
            jceStruct.readFrom(is);
            return jceStruct;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * The whole list under tag 0.
     */
    public static byte[] jceListObj2Bytes(List<JceStruct> list) {
        if (list == null) {
            return null;
        }
        try {
            TarsOutputStream os = new TarsOutputStream();
            os.setServerEncoding(ENCODING);
            os.write(list, 0);
            return os.toByteArray();
        } catch (Throwable th) {
            return null;
        }
    }
}
