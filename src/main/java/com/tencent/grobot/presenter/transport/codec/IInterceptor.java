package com.tencent.grobot.presenter.transport.codec;

import com.tencent.grobot.presenter.transport.OutContext;

/**
 * One pipeline stage. Returning null or a nonzero result stops the chain.
 */
public interface IInterceptor {
    OutContext decoderProcess(Object obj);

    OutContext encoderProcess(int i, Object obj, Class cls);
}
