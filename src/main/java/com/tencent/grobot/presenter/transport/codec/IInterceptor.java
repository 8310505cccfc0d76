/*
 * A stage of the request chain, run forward to encode and backward to decode.
 */
package com.tencent.grobot.presenter.transport.codec;

import com.tencent.grobot.presenter.transport.OutContext;

public interface IInterceptor {
    OutContext decoderProcess(Object input);

    OutContext encoderProcess(int seq, Object input, Class requestClass);
}
