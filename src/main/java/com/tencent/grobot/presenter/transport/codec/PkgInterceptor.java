/*
 * Stage between the head and framing stages. On encode it serializes the PkgReqBody and gzips it
 * into a PkgReq, next to a header with the sequence number and compression type. On decode it
 * gunzips the PkgRsp payload and parses it as a PkgRspBody.
 */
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

public class PkgInterceptor implements IInterceptor {
    public static byte GZIP_COMPRESS = 1;

    public OutContext encoderProcess(int seq, Object input, Class requestClass) {
        // Any other input type, including null, ends the chain with a null context.
        if (!(input instanceof PkgReqBody)) {
            return null;
        }
        PkgReq pkgReq = new PkgReq();
        pkgReq.pkgReqHead = buildHeader(seq);
        pkgReq.reqEncData = compressData((PkgReqBody) input);
        // A failed compression still returns the PkgReq, but with -103, which stops the chain.
        return new OutContext(pkgReq.reqEncData != null ? 0 : -103, pkgReq);
    }

    public OutContext decoderProcess(Object input) {
        if (!(input instanceof PkgRsp)) {
            return null;
        }
        PkgRspBody pkgRspBody = JceUtils.bytes2JceObj(decompressData((PkgRsp) input), PkgRspBody.class);
        // -203 when no body can be parsed from the decompressed data.
        return new OutContext(pkgRspBody != null ? 0 : -203, pkgRspBody);
    }

    private PkgReqHead buildHeader(int seq) {
        PkgReqHead pkgReqHead = new PkgReqHead();
        pkgReqHead.seq = seq;
        pkgReqHead.dictVersion = "";
        pkgReqHead.checkSum = "0".getBytes();
        // The header always announces gzip, which matches compressData.
        pkgReqHead.compressType = GZIP_COMPRESS;
        return pkgReqHead;
    }

    private byte[] compressData(JceStruct jceStruct) {
        byte[] data = JceUtils.jceObj2Bytes(jceStruct);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
            gzip.write(data);
            // Closing the gzip stream writes its trailer, so the buffer is read only after close.
            gzip.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] decompressData(JceStruct jceStruct) {
        if (jceStruct instanceof PkgRsp) {
            byte[] compressed = ((PkgRsp) jceStruct).rspEncData;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
            try (GZIPInputStream gzip = new GZIPInputStream(byteArrayInputStream)) {
                // Reads at most 256 bytes per call until read returns -1, so 600 decompressed
                // bytes take at least three reads.
                byte[] buffer = new byte[256];
                while (true) {
                    int read = gzip.read(buffer);
                    if (read >= 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        return byteArrayOutputStream.toByteArray();
                    }
                }
            } catch (IOException e) {
                // A corrupt or non-gzip payload returns null instead of throwing.
                return null;
            }
        }
        return null;
    }
}
