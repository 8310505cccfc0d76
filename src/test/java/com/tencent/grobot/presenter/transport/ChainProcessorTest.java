/*
 * Drives ChainProcessor and Chain against a local GRobotServer, which records the last request and
 * echoes its bodies back, and checks what reaches the TransportListener. send runs one processor
 * with call() under seq 7 and returns whatever the listener stored: the response list on success,
 * or the Integer code on failure. That is why outcome is reset before each call. Further tests
 * cover how the head's ticket depends on msdkVer, which failures produce which negative codes, and
 * which result each decode stage reports.
 */
package com.tencent.grobot.presenter.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;
import com.tencent.grobot.DeviceUtils;
import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.GameParameters;
import com.tencent.grobot.presenter.config.ServerConfig;
import com.tencent.grobot.presenter.jce.DeviceInfo;
import com.tencent.grobot.presenter.jce.ITopTicket;
import com.tencent.grobot.presenter.jce.InitReq;
import com.tencent.grobot.presenter.jce.MsdkBackstageTicket;
import com.tencent.grobot.presenter.jce.PkgRsp;
import com.tencent.grobot.presenter.jce.PkgRspBody;
import com.tencent.grobot.presenter.jce.ReqHead;
import com.tencent.grobot.presenter.jce.RspBody;
import com.tencent.grobot.presenter.jce.RspHead;
import com.tencent.grobot.presenter.jce.Ticket;
import com.tencent.grobot.server.GRobotServer;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChainProcessorTest {
    private GRobotServer server;
    /**
     * Holds a List after onSuccess or an Integer after onFail; null means neither callback ran.
     */
    private Object outcome;
    private final ReqTransport.TransportListener listener = new ReqTransport.TransportListener() {
        public void onSuccess(int seq, List list, List<JceStruct> requests) {
            outcome = list;
        }

        public void onFail(int seq, int code, List<JceStruct> requests) {
            outcome = code;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new GRobotServer();
        // ServerConfig is pointed at this test's server before init so requests reach it;
        // failuresReachOnFail later repoints it.
        ServerConfig.setServerDomain(server.getDomain());
        // A null parameters object is passed here; ticketFollowsMsdkVer re-inits with real values.
        GRobotApplication.getInstance().init(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object send(JceStruct... requests) throws Exception {
        outcome = null;
        // call() runs on the test thread, so the listener has already fired by the time it
        // returns.
        new ChainProcessor(7, Arrays.asList(requests), new Chain(), listener).call();
        return outcome;
    }

    @Test
    public void batchIsEchoedAndGuidKeptForLaterHeads() throws Exception {
        // Starting from an empty GUID, the first request carries full device info. Afterwards
        // DeviceUtils holds a non-empty GUID, which the second head carries while its deviceInfo
        // stays null.
        DeviceUtils.setGUID("");
        DeviceInfo second = new DeviceInfo();
        second.model = "echo";
        List list = (List) send(new InitReq(), second);
        assertEquals(2, list.size());
        // Echoed elements come back as raw bytes, so each is compared with the serialised request
        // or decoded again.
        assertArrayEquals(JceUtils.jceObj2Bytes(new InitReq()), (byte[]) list.get(0));
        assertEquals("echo", JceUtils.bytes2JceObj((byte[]) list.get(1), DeviceInfo.class).model);
        ReqHead head = server.lastRequest.head;
        assertEquals(Build.MODEL, head.deviceInfo.model);
        assertEquals(7, head.seq);
        assertEquals("1.0", head.version);
        String guid = DeviceUtils.getGUID();
        assertFalse(guid.isEmpty());

        send(second);
        assertEquals(guid, server.lastRequest.head.guid);
        assertNull(server.lastRequest.head.deviceInfo);
    }

    @Test
    public void ticketFollowsMsdkVer() throws Exception {
        GameParameters param = new GameParameters();
        param.msdkVer = 3;
        param.openid = "open";
        param.msdkGameId = 11;
        param.msdkChannelId = 2;
        param.msdkToken = "tok";
        param.msdkSigKey = "key";
        // The same parameters object is changed later and the second send picks up msdkVer 5
        // without another init, so the head is built from the live object on each send.
        GRobotApplication.getInstance().init(RuntimeEnvironment.getApplication(), param);
        send(new InitReq());
        Ticket ticket = server.lastRequest.head.ticket;
        assertEquals(13, ticket.loginType);
        assertEquals("open", JceUtils.bytes2JceObj(ticket.ticket, MsdkBackstageTicket.class).openid);

        param.msdkVer = 5;
        send(new InitReq());
        ticket = server.lastRequest.head.ticket;
        assertEquals(16, ticket.loginType);
        ITopTicket iTop = JceUtils.bytes2JceObj(ticket.ticket, ITopTicket.class);
        assertEquals("11", iTop.itopGamId);
        // The expected sig is the MD5 of the verify path with channel 2, game id 11 and the
        // ticket's own timestamp, followed by the openid/token JSON and the sig key; reading ts
        // from the decoded ticket keeps the test independent of the clock.
        String signed = "/v2/auth/verify_login?channelid=2&gameid=11&os=4&source=0&ts=" + iTop.timestamp
                + "{\"openid\":\"open\",\"token\":\"tok\"}key";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %032x keeps the leading zeros that BigInteger's own hex form would drop, giving exactly
        // 32 lowercase digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), iTop.sig);
    }

    @Test
    public void failuresReachOnFail() throws Exception {
        // A struct whose serialisation throws makes encoding fail before anything is sent; that
        // failure arrives as -100.
        JceStruct unwritable = new JceStruct() {
            public void writeTo(TarsOutputStream os) {
                throw new IllegalStateException();
            }

            public void readFrom(TarsInputStream is) {
            }
        };
        assertEquals(-100, send(new InitReq(), unwritable));

        server.stop();
        // With the server stopped the exact code depends on the connection error, so only its sign
        // is checked.
        assertTrue((Integer) send(new InitReq()) < 0);

        // A bare HttpServer on a free loopback port answers 200 with three bytes that are not a
        // framed package, so the failure comes from decoding; the code matches the corrupted-frame
        // case below.
        HttpServer notFramed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notFramed.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        notFramed.start();
        ServerConfig.setServerDomain("http://localhost:" + notFramed.getAddress().getPort());
        assertEquals(-204, send(new InitReq()));
        notFramed.stop(0);
    }

    @Test
    public void decodeReportsTheFailingStage() throws Exception {
        Chain chain = new Chain();
        PkgRspBody body = new PkgRspBody();
        body.head = new RspHead();
        RspBody failed = new RspBody();
        failed.errCode = 9;
        body.body = new ArrayList<>(Arrays.asList(new RspBody(), failed));
        // The body is packed and framed as the server would send it. The second RspBody's errCode
        // 9 becomes the overall result, and no decoded context is returned.
        byte[] frame = GRobotServer.frame(GRobotServer.pack(body));
        OutContext outContext = chain.decodeProceed(frame);
        assertEquals(9, outContext.result);
        assertNull(outContext.outContext);

        // Changing the first byte of the frame breaks it, giving -204.
        frame[0]++;
        assertEquals(-204, chain.decodeProceed(frame).result);
        PkgRsp notGzip = new PkgRsp();
        // Three arbitrary bytes in rspEncData fail the next stage with -203.
        notGzip.rspEncData = new byte[] {1, 2, 3};
        assertEquals(-203, chain.decodeProceed(GRobotServer.frame(notGzip)).result);
        // iRet 5 in the head wins over the body's errCode 9, so the head is checked before the
        // bodies.
        body.head.iRet = 5;
        assertEquals(5, chain.decodeProceed(GRobotServer.frame(GRobotServer.pack(body))).result);
        // A missing head gives -202.
        body.head = null;
        assertEquals(-202, chain.decodeProceed(GRobotServer.frame(GRobotServer.pack(body))).result);
    }
}
