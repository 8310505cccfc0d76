/*
 * Innermost stage. On encode it wraps each request struct's serialized bytes in a ReqBody, and on
 * decode it collects each RspBody's business bytes, failing at the first nonzero error code.
 */
package com.tencent.grobot.presenter.transport.codec;

import com.qq.taf.jce.JceStruct;
import com.tencent.grobot.presenter.jce.ReqBody;
import com.tencent.grobot.presenter.jce.RspBody;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.util.ArrayList;
import java.util.List;

public class BusinessBodyInterceptor implements IInterceptor {
    public OutContext encoderProcess(int seq, Object input, Class requestClass) {
        if (input == null) {
            return null;
        }
        int result = 0;
        List<JceStruct> requests = (List) input;
        ArrayList reqBodies = new ArrayList();
        for (JceStruct jceStruct : requests) {
            ReqBody reqBody = new ReqBody();
            reqBody.businessReqBody = JceUtils.jceObj2Bytes(jceStruct);
            // A struct that fails to serialize stops the loop with -101; the partial list is still
            // returned, but the chain stops there.
            if (reqBody.businessReqBody == null) {
                result = -101;
                break;
            }
            reqBodies.add(reqBody);
        }
        return new OutContext(result, reqBodies);
    }

    public OutContext decoderProcess(Object input) {
        if (input == null) {
            return null;
        }
        ArrayList<RspBody> rspBodies = (ArrayList) input;
        List payloads = new ArrayList();
        int result = 0;
        for (RspBody rspBody : rspBodies) {
            if (rspBody.errCode != 0) {
                result = rspBody.errCode;
                break;
            }
            payloads.add(rspBody.businessRspBody);
        }
        // On failure the payloads are dropped: if the second body has errCode 5, the result is 5
        // and no list is returned, even though the first body succeeded.
        return result == 0 ? new OutContext(result, payloads) : new OutContext(result, null);
    }
}
