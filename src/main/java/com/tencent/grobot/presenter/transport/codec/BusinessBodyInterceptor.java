package com.tencent.grobot.presenter.transport.codec;

import com.qq.taf.jce.JceStruct;
import com.tencent.grobot.presenter.jce.ReqBody;
import com.tencent.grobot.presenter.jce.RspBody;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Innermost stage. It wraps each business struct in a ReqBody and unwraps RspBody payloads on the
 * way back; an empty list gives result 0 with an empty list.
 */
public class BusinessBodyInterceptor implements IInterceptor {
    public OutContext encoderProcess(int i, Object input, Class cls) {
        if (input == null) {
            return null;
        }
        int i2 = 0;
        List<JceStruct> list = (List) input;
        ArrayList arrayList = new ArrayList();
        for (JceStruct jceStruct : list) {
            ReqBody reqBody = new ReqBody();
            reqBody.businessReqBody = JceUtils.jceObj2Bytes(jceStruct);
            // A struct that fails to serialize aborts with -101; the bodies built so far are still
            // returned, but the chain stops.
            if (reqBody.businessReqBody == null) {
                i2 = -101;
                break;
            }
            arrayList.add(reqBody);
        }
        return new OutContext(i2, arrayList);
    }

    public OutContext decoderProcess(Object input) {
        if (input == null) {
            return null;
        }
        ArrayList<RspBody> arrayList = (ArrayList) input;
        List arrayList2 = new ArrayList();
        int i = 0;
        for (RspBody rspBody : arrayList) {
            // The first nonzero errCode fails the whole batch with that code and no payloads.
            if (rspBody.errCode != 0) {
                i = rspBody.errCode;
                break;
            }
            arrayList2.add(rspBody.businessRspBody);
        }
        return i == 0 ? new OutContext(i, arrayList2) : new OutContext(i, null);
    }
}
