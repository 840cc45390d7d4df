// Stands in for the maker's licence server, which can't be had. It always refuses: every request
// gets HTTP 403. Start it with `java -cp stubs/target/classes
// com.galdetro.stubs.licenseserver.LicenseServerStandIn [port]` (port 8099 by default, the default
// of the app's unifile.licenseServer setting), or call start(port) from a test.
package com.galdetro.stubs.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
