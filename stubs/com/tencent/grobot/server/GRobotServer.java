// Stand-in for the robot service's backend, which can't be had: an HTTP server on localhost that
// reads a framed request's PkgReqBody and answers a framed PkgRsp, head iRet 0 with a GUID and,
// for each ReqBody, a RspBody with errCode 0 echoing its businessReqBody.
package com.tencent.grobot.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.presenter.jce.PkgReq;
import com.tencent.grobot.presenter.jce.PkgReqBody;
import com.tencent.grobot.presenter.jce.PkgRsp;
import com.tencent.grobot.presenter.jce.PkgRspBody;
import com.tencent.grobot.presenter.jce.ReqBody;
import com.tencent.grobot.presenter.jce.RspBody;
import com.tencent.grobot.presenter.jce.RspHead;
import com.tencent.grobot.presenter.transport.JceUtils;
import com.tencent.grobot.presenter.transport.codec.HttpBodyInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each request's body must begin with the protocol flag; the big-endian length read after the flag
 * and one version byte selects the serialized PkgReq, whose gunzipped data becomes lastRequest.
 * The answer keeps the request head's GUID unless it is null or empty, in which case a random UUID
 * is used. Any exception along the way gives status 400 with no body.
 */
public class GRobotServer {
    private final HttpServer server;
    /** The last request package read, for callers that check what was sent. */
    public volatile PkgReqBody lastRequest;

    /** Starts listening on a free loopback port. */
    public GRobotServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for ServerConfig.setServerDomain. */
    public String getDomain() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            answer = new byte[0];
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(byte[] request) throws IOException {
        byte[] flag = HttpBodyInterceptor.ProtocolFlag.getBytes();
        if (!Arrays.equals(Arrays.copyOf(request, flag.length), flag)) {
            throw new IOException("bad protocol flag");
        }
        int length = ByteBuffer.wrap(request, flag.length + 1, 4).getInt();
        byte[] body = Arrays.copyOfRange(request, flag.length + 5, flag.length + 5 + length);
        PkgReq pkgReq = JceUtils.bytes2JceObj(body, PkgReq.class);
        PkgReqBody pkgReqBody = JceUtils.bytes2JceObj(gunzip(pkgReq.reqEncData), PkgReqBody.class);
        lastRequest = pkgReqBody;
        PkgRspBody pkgRspBody = new PkgRspBody();
        pkgRspBody.head = new RspHead();
        String guid = pkgReqBody.head == null ? null : pkgReqBody.head.guid;
        pkgRspBody.head.guid = guid == null || guid.isEmpty() ? UUID.randomUUID().toString() : guid;
        pkgRspBody.body = new ArrayList<>();
        for (ReqBody reqBody : pkgReqBody.body) {
            RspBody rspBody = new RspBody();
            rspBody.businessRspBody = reqBody.businessReqBody;
            pkgRspBody.body.add(rspBody);
        }
        return frame(pack(pkgRspBody));
    }

    /** A PkgRsp holding the gzipped body. */
    public static PkgRsp pack(PkgRspBody pkgRspBody) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(JceUtils.jceObj2Bytes(pkgRspBody));
        }
        PkgRsp pkgRsp = new PkgRsp();
        pkgRsp.rspEncData = buffer.toByteArray();
        return pkgRsp;
    }

    /** The protocol flag, version byte, big-endian length and the serialized PkgRsp. */
    public static byte[] frame(PkgRsp pkgRsp) {
        byte[] flag = HttpBodyInterceptor.ProtocolFlag.getBytes();
        byte[] body = JceUtils.jceObj2Bytes(pkgRsp);
        return ByteBuffer.allocate(flag.length + 5 + body.length).put(flag).put(HttpBodyInterceptor.ProtocolVer)
                .putInt(body.length).put(body).array();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }
}
