package com.belmeno.probeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote HTTPS probe server that LocalDns asks, which isn't part of this project:
 * GET /enq/probe_redis?domain=(base64 of a domain) answers with the decoded domain. It listens on
 * the loopback address with the JVM's default SSL context, so its key and certificate come from
 * javax.net.ssl.keyStore (probe.p12 beside this file, made for "localhost").
 */
public class ProbeServer {
    private final HttpsServer server;

    public ProbeServer() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/enq/probe_redis", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = null;
                String query = exchange.getRequestURI().getRawQuery();
                if ("GET".equals(exchange.getRequestMethod()) && query != null) {
                    for (String pair : query.split("&")) {
                        if (pair.startsWith("domain=")) {
                            try {
                                body = Base64.getDecoder().decode(pair.substring("domain=".length()));
                            } catch (IllegalArgumentException e) {
                                body = null;
                            }
                        }
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(400, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * host:port to give the SDK as the probe server's host.
     */
    public String getHost() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
