package com.tencent.grobot.presenter.transport.codec;

import com.qq.taf.jce.JceStruct;
import com.tencent.grobot.presenter.jce.PkgReq;
import com.tencent.grobot.presenter.jce.PkgReqBody;
import com.tencent.grobot.presenter.jce.PkgReqHead;
import com.tencent.grobot.presenter.jce.PkgRsp;
import com.tencent.grobot.presenter.jce.PkgRspBody;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP-compresses the serialized PkgReqBody into a PkgReq, and inflates PkgRsp.rspEncData back
 * into a PkgRspBody.
 */
public class PkgInterceptor implements IInterceptor {
    public static byte GZIP_COMPRESS = (byte) 1;

    public OutContext encoderProcess(int i, Object input, Class cls) {
        if (input == null || !(input instanceof PkgReqBody)) {
            return null;
        }
        PkgReq pkgReq = new PkgReq();
        pkgReq.pkgReqHead = buildHeader(i);
        pkgReq.reqEncData = compressData((PkgReqBody) input);
        // -103 means compression failed. The PkgReq is still returned, but the chain stops.
        return new OutContext(pkgReq.reqEncData != null ? 0 : -103, pkgReq);
    }

    public OutContext decoderProcess(Object input) {
        if (input == null || !(input instanceof PkgRsp)) {
            return null;
        }
        // -203 whenever no PkgRspBody comes back, including after a failed decompression.
        PkgRspBody pkgRspBody = JceUtils.bytes2JceObj(decompressData((PkgRsp) input), PkgRspBody.class);
        return new OutContext(pkgRspBody != null ? 0 : -203, pkgRspBody);
    }

    private PkgReqHead buildHeader(int i) {
        PkgReqHead pkgReqHead = new PkgReqHead();
        pkgReqHead.seq = i;
        pkgReqHead.dictVersion = "";
        // The checksum is sent as the fixed text "0", and compressType tells the receiver the
        // payload is gzip.
        pkgReqHead.checkSum = "0".getBytes();
        pkgReqHead.compressType = GZIP_COMPRESS;
        return pkgReqHead;
    }

    /**
     * Any IOException yields null, which the encoder reports as -103.
     */
    private byte[] compressData(JceStruct jceStruct) {
        byte[] jceObj2Bytes = JceUtils.jceObj2Bytes(jceStruct);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(jceObj2Bytes);
            // close() must run before toByteArray because it writes the gzip trailer; reading the
            // buffer earlier gives a truncated stream.
            gZIPOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException unused) {
            return null;
        }
    }

    private byte[] decompressData(JceStruct jceStruct) {
        if (jceStruct != null && (jceStruct instanceof PkgRsp)) {
            byte[] bArr = ((PkgRsp) jceStruct).rspEncData;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
            try (GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream)) {
                // Reads in 256-byte chunks until end of stream. A corrupt or non-gzip payload
                // throws IOException and yields null.
                byte[] bArr2 = new byte[256];
                while (true) {
                    int read = gZIPInputStream.read(bArr2);
                    if (read >= 0) {
                        byteArrayOutputStream.write(bArr2, 0, read);
                    } else {
                        return byteArrayOutputStream.toByteArray();
                    }
                }
            } catch (IOException unused) {
                return null;
            }
        }
        return null;
    }
}
