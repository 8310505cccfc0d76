package com.tencent.grobot.presenter.transport;

import com.tencent.grobot.presenter.transport.codec.BusinessBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.EncryptBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.HttpBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.IInterceptor;
import com.tencent.grobot.presenter.transport.codec.PkgInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the interceptors as a pipeline. Encoding goes first to last and decoding goes last to
 * first, and each stage consumes the previous stage's outContext.
 */
public class Chain {
    private final List<IInterceptor> interceptors = new ArrayList();

    /**
     * Order matters. Each encoder expects the type the previous one produced (request list,
     * ReqBody list, PkgReqBody, PkgReq), and decoding walks the same list backwards.
     */
    public Chain() {
        this.interceptors.add(new BusinessBodyInterceptor());
        this.interceptors.add(new EncryptBodyInterceptor());
        this.interceptors.add(new PkgInterceptor());
        this.interceptors.add(new HttpBodyInterceptor());
    }

    public synchronized OutContext encodeProceed(int i, Object input, Class cls) {
        OutContext outContext;
        int size = this.interceptors.size();
        outContext = null;
        for (int i2 = 0; i2 < size; i2++) {
            Object obj = null;
            // Only the first stage sees the caller's input; later stages get the previous
            // outContext.
            if (i2 == 0) {
                obj = input;
            } else if (outContext != null) {
                obj = outContext.outContext;
            }
            IInterceptor iInterceptor = this.interceptors.get(i2);
            if (iInterceptor != null) {
                outContext = iInterceptor.encoderProcess(i, obj, cls);
                // A null context or nonzero result stops the pipeline and is returned as is, so
                // callers see the failing stage's code.
                if (outContext == null || outContext.result != 0) {
                    break;
                }
            }
        }
        return outContext;
    }

    public synchronized OutContext decodeProceed(byte[] bArr) {
        try {
            OutContext outContext;
            int size = this.interceptors.size() - 1;
            outContext = null;
            for (int i = size; i >= 0; i--) {
                Object obj = null;
                if (i == size) {
                    obj = bArr;
                } else if (outContext != null) {
                    obj = outContext.outContext;
                }
                IInterceptor iInterceptor = this.interceptors.get(i);
                if (iInterceptor != null) {
                    outContext = iInterceptor.decoderProcess(obj);
                    if (outContext == null || outContext.result != 0) {
                        break;
                    }
                }
            }
            return outContext;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }
}
