/*
 * Stand-in host: replaces the remote servers that the app's feeds, playlists, streams, web pages
 * and downloads live on, which can't be reached here. It serves the files under a folder
 * (stubs/www by default) over HTTP on a loopback port, with a content type from each file's
 * extension. Start it with: java stubs/src/stubhost/StubHost.java [port] [folder]
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubHost {
    private final HttpServer server;

    /** Serves {@code root} on the given loopback port (0 picks a free one). */
    public StubHost(int port, Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of a path on this host, e.g. url("/feeds/a.xml"). */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": case "rss": return "application/rss+xml";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "html": case "htm": return "text/html";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/www").toAbsolutePath().normalize();
        StubHost host = new StubHost(port, root);
        System.out.println("Serving " + root + " at " + host.url("/"));
    }
}
