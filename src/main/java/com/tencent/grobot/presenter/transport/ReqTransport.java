package com.tencent.grobot.presenter.transport;

import com.qq.taf.jce.JceStruct;

import java.util.List;

public class ReqTransport {

    /**
     * Told the outcome of one batch: the decoded response list, or a failure code.
     */
    public interface TransportListener {
        void onSuccess(int seq, List list, List<JceStruct> requests);

        void onFail(int seq, int code, List<JceStruct> requests);
    }
}
