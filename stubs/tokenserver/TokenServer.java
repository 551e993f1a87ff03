/*
 * Stand-in for the push token server, which can't be had here. It is not part of the app: tests
 * start it on 127.0.0.1 and point FMCRegisterToken at it with the system property "token.server".
 * It takes a POSTed token (the request body), keeps it and answers 200.
 */
package tokenserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenServer {
    private final HttpServer server;
    /** Every token taken, in order of arrival. */
    public final List<String> tokens = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of 127.0.0.1. */
    public TokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    tokens.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The address to post tokens to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public void stop() {
        server.stop(0);
    }
}
