/*
 * Sends one batch of request structs to the network service and passes the outcome to a transport
 * listener. call() looks up the network service and encodes the batch, through the chain when one
 * is given or by serializing the list directly otherwise. It then hands the bytes and the callback
 * field to sendRequest. The callback later decodes the response through the same chain and calls
 * onSuccess with the payload list, or onFail with an error code. Failures go through onFail with
 * the sequence number and the original request list.
 */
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

public class ChainProcessor implements Callable<Integer> {
    private static final String TAG = "Presenter.ChainProcessor";
    private IServiceCallback callback = new NetworkCallback() {
        // A nonzero network result skips decoding and goes straight to onFail with that code.
        public void onResult(int result, String msg, Object... data) {
            TLog.d(TAG, "send.callback, seq:" + seq + ",result:" + result + ",msg:" + msg);
            if (result == 0) {
                List list = null;
                if (chain != null) {
                    // With a chain, data[0] must be the raw response bytes; without one it must
                    // already be a List.
                    OutContext decoded = chain.decodeProceed((byte[]) data[0]);
                    // A failed decode goes to onFail with the failing stage's code, or -100 when
                    // no stage answered.
                    result = decoded == null ? -100 : decoded.result;
                    if (decoded != null) {
                        Log.e("ChainProcessor", "response code: " + decoded.result);
                        list = (List) decoded.outContext;
                    }
                } else {
                    list = (List) data[0];
                }
                if (result == 0) {
                    if (listener != null) {
                        listener.onSuccess(seq, list, requests);
                    }
                    return;
                }
            }
            if (listener != null) {
                listener.onFail(seq, result, requests);
            }
        }
    };
    private Chain chain;
    private ReqTransport.TransportListener listener;
    private List<JceStruct> requests;
    private int seq;

    public ChainProcessor(int seq, List<JceStruct> requests, Chain chain, ReqTransport.TransportListener listener) {
        this.seq = seq;
        this.requests = requests;
        this.chain = chain;
        this.listener = listener;
    }

    /**
     * Returns -1 when no network service is registered and the value of sendRequest when the chain
     * encoded the batch. Every other path returns 0, including an encode failure that has already
     * been reported through onFail.
     */
    public Integer call() throws Exception {
        TLog.d(TAG, "send, seq:" + this.seq);
        NetworkService networkService = (NetworkService) GRobotManager.getInstance().getServices(NetworkService.class.getSimpleName());
        if (networkService == null) {
            if (this.listener != null) {
                this.listener.onFail(this.seq, -100, this.requests);
            }
            return -1;
        }
        OutContext outContext;
        if (this.chain != null) {
            // The request class picks the API interface, and the head stage uses it to decide
            // whether to attach device info.
            Class apiInterfaceName = ServerConfig.getApiInterfaceName(this.requests);
            outContext = this.chain.encodeProceed(this.seq, this.requests, apiInterfaceName);
            // A null context, or one without outData, counts as an encode failure and is reported
            // as -100 rather than with the stage's own code.
            if (outContext == null || outContext.outData == null) {
                if (this.listener != null) {
                    this.listener.onFail(this.seq, -100, this.requests);
                }
            } else {
                return networkService.sendRequest(this.seq, ServerConfig.getApiInterface(this.requests), outContext.outData, this.callback);
            }
        } else {
            // Without a chain the list is serialized directly and sent to the server domain. A
            // null serialization sends nothing and reports -100.
            byte[] body = JceUtils.jceListObj2Bytes(this.requests);
            if (body != null) {
                networkService.sendRequest(this.seq, ServerConfig.getServerDomain(), body, this.callback);
            } else if (this.listener != null) {
                this.listener.onFail(this.seq, -100, this.requests);
            }
        }
        return 0;
    }
}
