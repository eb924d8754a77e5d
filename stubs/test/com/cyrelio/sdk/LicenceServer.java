// Stands in for the ID reader's licence server at `url`: an HTTP server on 127.0.0.1 that refuses every request (403).
package com.cyrelio.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LicenceServer {
    private static String url;

    public static synchronized String url() throws IOException {
        if (url == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", x -> {
                x.getRequestBody().readAllBytes();
                x.sendResponseHeaders(403, -1);
                x.close();
            });
            s.start();
            url = "http://127.0.0.1:" + s.getAddress().getPort() + "/licence";
        }
        return url;
    }
}
