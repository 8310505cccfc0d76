/*
 * Turns a list of request structs into an outgoing byte frame by running it through four
 * interceptors in a fixed order, and turns a response frame back into business payloads by running
 * the same interceptors in reverse. Each stage takes the previous stage's context output as its
 * input. The walk stops at the first stage that returns null or a nonzero result, so the caller
 * gets either the final context or the failing one. Both directions synchronize on the same
 * instance, so an encode and a decode never overlap.
 */
package com.tencent.grobot.presenter.transport;

import com.tencent.grobot.presenter.transport.codec.BusinessBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.EncryptBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.HttpBodyInterceptor;
import com.tencent.grobot.presenter.transport.codec.IInterceptor;
import com.tencent.grobot.presenter.transport.codec.PkgInterceptor;

import java.util.ArrayList;
import java.util.List;

public class Chain {
    private final List<IInterceptor> interceptors = new ArrayList<>();

    /**
     * This is the encode order, and decode walks it backwards, so each stage's decode must accept
     * what the next outer stage's decode produces.
     */
    public Chain() {
        this.interceptors.add(new BusinessBodyInterceptor());
        this.interceptors.add(new EncryptBodyInterceptor());
        this.interceptors.add(new PkgInterceptor());
        this.interceptors.add(new HttpBodyInterceptor());
    }

    public synchronized OutContext encodeProceed(int seq, Object input, Class requestClass) {
        OutContext outContext = null;
        int size = this.interceptors.size();
        for (int stage = 0; stage < size; stage++) {
            Object stageInput = null;
            if (stage == 0) {
                stageInput = input;
            } else if (outContext != null) {
                stageInput = outContext.outContext;
            }
            IInterceptor interceptor = this.interceptors.get(stage);
            if (interceptor != null) {
                outContext = interceptor.encoderProcess(seq, stageInput, requestClass);
                // Returning the failing context keeps its code, such as -101 from the business
                // stage, for the caller.
                if (outContext == null || outContext.result != 0) {
                    break;
                }
            }
        }
        return outContext;
    }

    public synchronized OutContext decodeProceed(byte[] response) {
        try {
            OutContext outContext = null;
            int last = this.interceptors.size() - 1;
            for (int stage = last; stage >= 0; stage--) {
                Object stageInput = null;
                if (stage == last) {
                    stageInput = response;
                } else if (outContext != null) {
                    stageInput = outContext.outContext;
                }
                IInterceptor interceptor = this.interceptors.get(stage);
                if (interceptor != null) {
                    outContext = interceptor.decoderProcess(stageInput);
                    if (outContext == null || outContext.result != 0) {
                        break;
                    }
                }
            }
            return outContext;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
