package com.galbevel.sholala.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote servers the app talks to (podcast feed, audio files, a live stream's
 * status page, downloads): serves the files of stubs/www on this machine only. A missing file
 * answers 404.
 */
public final class StubServer {
    /** The port that the resource arrays' remote URLs name. */
    public static final int PORT = 18089;

    private StubServer() {
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Under /slow/ the same files come at about 64 KB a second, as over a poor link.
        boolean slow = path.startsWith("/slow/");
        File file = new File(root, slow ? path.substring(5) : path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = Files.readAllBytes(file.toPath());
            for (int i = 0; i < data.length; i += 8192) {
                out.write(data, i, Math.min(8192, data.length - i));
                out.flush();
                if (slow)
                    pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(125);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, new File("stubs/www"));
        System.out.println("Stub server on http://localhost:" + port + "/");
    }
}
