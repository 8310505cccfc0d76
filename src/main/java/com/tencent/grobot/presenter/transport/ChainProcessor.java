package com.tencent.grobot.presenter.transport;

import android.util.Log;

import com.qq.taf.jce.JceStruct;
import com.tencent.grobot.GRobotManager;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.IServiceCallback;
import com.tencent.grobot.core.NetworkCallback;
import com.tencent.grobot.network.NetworkService;
import com.tencent.grobot.presenter.config.ServerConfig;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sends one batch of JCE requests on a worker thread and reports the decoded response list, or a
 * failure code, to the listener.
 */
public class ChainProcessor implements Callable<Integer> {
    private static final String TAG = "Presenter.ChainProcessor";
    private IServiceCallback callback = new NetworkCallback() {
        public void onResult(int result, String str, Object... objArr) {
            TLog.d("Presenter.ChainProcessor", "send.callback, seq:" + ChainProcessor.this.seq + ",result:" + result + ",msg:" + str);
            if (result == 0) {
                List list = null;
                if (ChainProcessor.this.chain != null) {
                    // With a chain, objArr[0] must be the raw response bytes; without one it must
                    // already be a List.
                    OutContext decodeProceed = ChainProcessor.this.chain.decodeProceed((byte[]) objArr[0]);
                    // A failed decode goes to onFail with the failing stage's code, or -100 when
                    // no stage answered.
                    result = decodeProceed == null ? -100 : decodeProceed.result;
                    if (decodeProceed != null) {
                        Log.e("ChainProcessor", "response code: " + decodeProceed.result);
                        list = (List) decodeProceed.outContext;
                    }
                } else {
                    list = (List) objArr[0];
                }
                if (result == 0) {
                    if (ChainProcessor.this.listener != null) {
                        ChainProcessor.this.listener.onSuccess(ChainProcessor.this.seq, list, ChainProcessor.this.requests);
                    }
                    return;
                }
            }
            if (ChainProcessor.this.listener != null) {
                ChainProcessor.this.listener.onFail(ChainProcessor.this.seq, result, ChainProcessor.this.requests);
            }
        }
    };
    private Chain chain;
    private ReqTransport.TransportListener listener;
    private List<JceStruct> requests;
    private int seq;

    public ChainProcessor(int i, List<JceStruct> list, Chain chain, ReqTransport.TransportListener transportListener) {
        this.seq = i;
        this.requests = list;
        this.chain = chain;
        this.listener = transportListener;
    }

    public Integer call() throws Exception {
        TLog.d("Presenter.ChainProcessor", "send, seq:" + this.seq);
        NetworkService services = (NetworkService) GRobotManager.getInstance().getServices(NetworkService.class.getSimpleName());
        // Without a network service the call fails fast: the listener gets -100 and the call
        // returns -1.
        if (services == null) {
            if (this.listener != null) {
                this.listener.onFail(this.seq, -100, this.requests);
            }
            return Integer.valueOf(-1);
        }
        OutContext outContext;
        if (this.chain != null) {
            Class apiInterfaceName = ServerConfig.getApiInterfaceName(this.requests);
            outContext = this.chain.encodeProceed(this.seq, this.requests, apiInterfaceName);
            // An encode failure reports -100 to the listener, yet the call still returns 0.
            if (outContext == null || outContext.outData == null) {
                if (this.listener != null) {
                    this.listener.onFail(this.seq, -100, this.requests);
                }
            } else {
                // The chain path sends to the API interface and returns the service's own result.
                return services.sendRequest(this.seq, ServerConfig.getApiInterface(this.requests), outContext.outData, this.callback);
            }
        } else {
            // Without a chain the list is serialized directly and sent to the server domain. A
            // null serialization sends nothing and reports -100.
            byte[] jceListObj2Bytes = JceUtils.jceListObj2Bytes(this.requests);
            if (jceListObj2Bytes != null) {
                services.sendRequest(this.seq, ServerConfig.getServerDomain(), jceListObj2Bytes, this.callback);
            } else if (this.listener != null) {
                this.listener.onFail(this.seq, -100, this.requests);
            }
        }
        return Integer.valueOf(0);
    }
}
