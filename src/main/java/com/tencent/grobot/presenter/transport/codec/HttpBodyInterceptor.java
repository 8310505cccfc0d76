/*
 * Outermost stage, which turns a PkgReq into the framed bytes handed to the network and turns a
 * response frame back into a PkgRsp.
 */
package com.tencent.grobot.presenter.transport.codec;

import com.tencent.grobot.presenter.jce.PkgReq;
import com.tencent.grobot.presenter.jce.PkgRsp;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.nio.ByteBuffer;

public class HttpBodyInterceptor implements IInterceptor {
    public static String ProtocolFlag = "XIAOYUE";
    public static byte ProtocolVer = 1;

    // Frame layout: protocol flag, one version byte, 4-byte body length, body
    public OutContext encoderProcess(int seq, Object input, Class requestClass) {
        if (!(input instanceof PkgReq)) {
            return null;
        }
        byte[] body = JceUtils.jceObj2Bytes((PkgReq) input);
        byte[] flag = ProtocolFlag.getBytes();
        // The extra 5 bytes are the version byte and the 4-byte length. With a 7-byte flag and a
        // 100-byte body, the frame is 112 bytes, with the version at offset 7 and the length at
        // offsets 8 to 11.
        byte[] frame = new byte[flag.length + body.length + 5];
        System.arraycopy(flag, 0, frame, 0, flag.length);
        frame[flag.length] = ProtocolVer;
        // ByteBuffer writes the length in big-endian order.
        System.arraycopy(ByteBuffer.allocate(4).putInt(body.length).array(), 0, frame, flag.length + 1, 4);
        System.arraycopy(body, 0, frame, flag.length + 5, body.length);
        return new OutContext(0, frame);
    }

    public OutContext decoderProcess(Object input) {
        if (input == null) {
            return null;
        }
        byte[] body = skipAndCheck((byte[]) input);
        if (body != null) {
            PkgRsp pkgRsp = JceUtils.bytes2JceObj(body, PkgRsp.class);
            if (pkgRsp != null) {
                return new OutContext(0, pkgRsp);
            }
        }
        // A bad frame and an unparseable body both give -204.
        return new OutContext(-204, null);
    }

    private byte[] skipAndCheck(byte[] frame) {
        int i = 0;
        byte[] flag = ProtocolFlag.getBytes();
        // Only the flag bytes are compared; the version and length bytes are skipped and the body
        // is everything after them, so a 12-byte frame with a 7-byte flag yields an empty body.
        if (frame.length < flag.length + 5) {
            return null;
        }
        while (i < flag.length && i < frame.length) {
            if (flag[i] != frame[i]) {
                return null;
            }
            i++;
        }
        byte[] body = new byte[frame.length - (flag.length + 5)];
        System.arraycopy(frame, flag.length + 5, body, 0, frame.length - (flag.length + 5));
        return body;
    }
}
