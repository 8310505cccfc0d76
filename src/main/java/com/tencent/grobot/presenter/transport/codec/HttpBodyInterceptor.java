package com.tencent.grobot.presenter.transport.codec;

import com.tencent.grobot.presenter.jce.PkgReq;
import com.tencent.grobot.presenter.jce.PkgRsp;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.nio.ByteBuffer;

/**
 * Outermost stage. It frames the serialized PkgReq for the wire and strips that frame from
 * responses.
 */
public class HttpBodyInterceptor implements IInterceptor {
    public static String ProtocolFlag = "XIAOYUE";
    public static byte ProtocolVer = (byte) 1;

    // Frame layout: protocol flag, one version byte, 4-byte body length, body
    public OutContext encoderProcess(int i, Object input, Class cls) {
        if (input == null || !(input instanceof PkgReq)) {
            return null;
        }
        byte[] jceObj2Bytes = JceUtils.jceObj2Bytes((PkgReq) input);
        byte[] bytes = ProtocolFlag.getBytes();
        // The header is the flag bytes plus 5. For example, a 7-byte flag and a 100-byte body give
        // a 112-byte frame.
        byte[] bArr = new byte[((bytes.length + jceObj2Bytes.length) + 5)];
        System.arraycopy(bytes, 0, bArr, 0, bytes.length);
        bArr[bytes.length] = ProtocolVer;
        // ByteBuffer writes the length big-endian by default.
        System.arraycopy(ByteBuffer.allocate(4).putInt(jceObj2Bytes.length).array(), 0, bArr, bytes.length + 1, 4);
        System.arraycopy(jceObj2Bytes, 0, bArr, bytes.length + 5, jceObj2Bytes.length);
        return new OutContext(0, bArr);
    }

    public OutContext decoderProcess(Object input) {
        if (input == null) {
            return null;
        }
        byte[] skipAndCheck = skipAndCheck((byte[]) input);
        if (skipAndCheck != null) {
            PkgRsp bytes2JceObj = JceUtils.bytes2JceObj(skipAndCheck, PkgRsp.class);
            if (bytes2JceObj != null) {
                return new OutContext(0, bytes2JceObj);
            }
        }
        // -204 covers both a bad frame and an unparsable PkgRsp.
        return new OutContext(-204, null);
    }

    /**
     * Only the flag is checked. The version byte and length field are skipped, and everything
     * after the header is taken as the body, whatever the length says.
     */
    private byte[] skipAndCheck(byte[] bArr) {
        int i = 0;
        byte[] bytes = ProtocolFlag.getBytes();
        // Input shorter than the flag plus 5 bytes is rejected; a frame with an empty body still
        // passes.
        if (bArr.length < bytes.length + 5) {
            return null;
        }
        while (i < bytes.length && i < bArr.length) {
            if (bytes[i] != bArr[i]) {
                return null;
            }
            i++;
        }
        byte[] bArr2 = new byte[(bArr.length - (ProtocolFlag.getBytes().length + 5))];
        System.arraycopy(bArr, ProtocolFlag.getBytes().length + 5, bArr2, 0, bArr.length - (ProtocolFlag.getBytes().length + 5));
        return bArr2;
    }
}
