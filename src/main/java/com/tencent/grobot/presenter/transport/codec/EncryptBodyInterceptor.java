/*
 * Middle stage that wraps the list of ReqBody in a PkgReqBody with a request head, and on decode
 * checks the response head and passes its body list on. The head carries the sequence number, a
 * login ticket built from the game parameters, the stored GUID and the app version name. The GUID
 * returned in each successful response is saved through DeviceUtils and read back into the head of
 * later requests.
 */
package com.tencent.grobot.presenter.transport.codec;

import com.tencent.grobot.DeviceUtils;
import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.GameParameters;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.presenter.jce.ITopTicket;
import com.tencent.grobot.presenter.jce.InitReq;
import com.tencent.grobot.presenter.jce.MsdkBackstageTicket;
import com.tencent.grobot.presenter.jce.PkgReqBody;
import com.tencent.grobot.presenter.jce.PkgRspBody;
import com.tencent.grobot.presenter.jce.ReqBody;
import com.tencent.grobot.presenter.jce.ReqHead;
import com.tencent.grobot.presenter.jce.Ticket;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.OutContext;

import java.util.ArrayList;

public class EncryptBodyInterceptor implements IInterceptor {
    private static final String TAG = "EncryptBodyInterceptor";

    public OutContext encoderProcess(int seq, Object input, Class requestClass) {
        if (input == null) {
            return null;
        }
        ArrayList<ReqBody> reqBodies = (ArrayList) input;
        PkgReqBody pkgReqBody = new PkgReqBody();
        // requestClass comes from the caller of the chain and only decides whether device info is
        // attached.
        pkgReqBody.head = buildReqHead(seq, requestClass);
        pkgReqBody.body = reqBodies;
        return new OutContext(0, pkgReqBody);
    }

    public OutContext decoderProcess(Object input) {
        if (input instanceof PkgRspBody) {
            PkgRspBody pkgRspBody = (PkgRspBody) input;
            // A missing head yields -202, otherwise the server's iRet is used; the chain stops on
            // either, so the business stage never sees the body.
            if (pkgRspBody.head == null || pkgRspBody.head.iRet != 0) {
                return new OutContext(pkgRspBody.head == null ? -202 : pkgRspBody.head.iRet, pkgRspBody.body);
            }
            // Only successful responses update the stored GUID.
            DeviceUtils.setGUID(pkgRspBody.head.guid);
            return new OutContext(0, pkgRspBody.body);
        }
        return null;
    }

    public ReqHead buildReqHead(int seq, Class requestClass) {
        ReqHead reqHead = new ReqHead();
        reqHead.seq = seq;
        reqHead.ticket = getTicket();
        reqHead.encodingType = 0;
        // Device info is sent only with init requests.
        if (requestClass == InitReq.class) {
            reqHead.deviceInfo = GRobotApplication.getInstance().getDeviceInfo();
        }
        reqHead.guid = DeviceUtils.getGUID();
        reqHead.version = DeviceUtils.getVerName();
        return reqHead;
    }

    /**
     * Builds the ticket in one of two formats and serializes it into Ticket.ticket, with a
     * different loginType value for each format.
     */
    private Ticket getTicket() {
        // 3 selects the MSDK V3 ticket, anything else the MSDK V5 (iTOP) ticket
        int ticketVer = 3;
        MsdkBackstageTicket msdkBackstageTicket = new MsdkBackstageTicket();
        ITopTicket iTopTicket = new ITopTicket();
        GameParameters gameParam = GRobotApplication.getInstance().getGameParam();
        // With no game parameters, ticketVer stays 3 and an unfilled V3 ticket is sent.
        if (gameParam != null) {
            if (gameParam.msdkVer != 3) {
                ticketVer = 6;
            }
            if (ticketVer == 3) {
                msdkBackstageTicket.appid = gameParam.appid;
                msdkBackstageTicket.openid = gameParam.openid;
                msdkBackstageTicket.accesstoken = gameParam.accessToken;
                msdkBackstageTicket.logintype = gameParam.loginType;
                msdkBackstageTicket.enc = gameParam.enc;
                msdkBackstageTicket.sig = gameParam.sig;
                msdkBackstageTicket.timestamp = gameParam.timestamp;
                TLog.d(TAG, "MSDK V3, ticket: appid=" + msdkBackstageTicket.appid + ", openid=" + msdkBackstageTicket.openid + ", loginType=" + msdkBackstageTicket.logintype + ", time stamp =" + msdkBackstageTicket.timestamp);
            } else {
                iTopTicket.appId = gameParam.appid;
                iTopTicket.itopGamId = String.valueOf(gameParam.msdkGameId);
                iTopTicket.channelId = gameParam.msdkChannelId;
                // The timestamp is in seconds, so 12345678 ms becomes 12345, and the same value is
                // embedded in the signature below.
                iTopTicket.timestamp = System.currentTimeMillis() / 1000;
                // The signature is the MD5 of a request path with channel, game id, os, source and
                // ts query parameters, followed by a JSON object holding the openid and token,
                // followed by the signing key. The os and source values in that string must match
                // the ones set on the ticket below, or the signed string no longer describes the
                // ticket.
                iTopTicket.sig = FuncUtils.getStringMD5("/v2/auth/verify_login?channelid=" + gameParam.msdkChannelId + "&gameid=" + gameParam.msdkGameId + "&os=4&source=0&ts=" + iTopTicket.timestamp + "{\"openid\":\"" + gameParam.openid + "\",\"token\":\"" + gameParam.msdkToken + "\"}" + gameParam.msdkSigKey);
                iTopTicket.openId = gameParam.openid;
                iTopTicket.token = gameParam.msdkToken;
                iTopTicket.source = 0;
                iTopTicket.os = 4;
                TLog.d(TAG, "MSDK V5, ticket: appid=" + iTopTicket.appId + ", gameid=" + iTopTicket.itopGamId + ", channelID=" + iTopTicket.channelId + ", timestamp=" + iTopTicket.timestamp + ", openid=" + iTopTicket.openId);
            }
        }
        Ticket ticket = new Ticket();
        if (ticketVer == 3) {
            ticket.ticket = JceUtils.jceObj2Bytes(msdkBackstageTicket);
            ticket.loginType = 13;
        } else {
            ticket.ticket = JceUtils.jceObj2Bytes(iTopTicket);
            ticket.loginType = 16;
        }
        return ticket;
    }
}
