/*
 * Stand-in for the outside servers the playlists' remote tracks live on: the web/file servers
 * that hold the songs, pages and M3U/PLS playlists, and a SHOUTcast-style stream server
 * (a live MP3 stream with icy headers and its v1 status page /7.html).
 * It serves the folder stubs/server/ on http://localhost:8765/ (port and folder can be given).
 * Run on its own: java stubs/StandInServer.java [port] [root]
 * Tests: new StandInServer(8765, new File("stubs/server")).start() ... stop()
 */
package com.beldevik.myapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private static final String STREAM_FILE = "files/song1.mp3";
    private static final String STREAM_TITLE = "song1";
    private static final int BITRATE = 32; // kbit/s of the files looped
    private static final int MAX_LISTENERS = 32;

    private final int port;
    private final File root;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private int listeners;
    private int peak;
    private final Set<String> addresses = new HashSet<>();

    public StandInServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            status(exchange);
        } else {
            file(exchange, path);
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path.substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    // The live stream: loops the file at its bitrate until the client goes away.
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // A length of 0 makes HttpServer send a chunked HTTP 200, and the request's Icy-MetaData
        // header is ignored, so no icy-metaint or inline title metadata is ever sent. A SHOUTcast
        // v1 server instead answers with an ICY 200 OK line and interleaves title metadata when
        // asked.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        int chunk = BITRATE * 1000 / 8 / 4; // a quarter of a second
        int position = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    // SHOUTcast v1 status page: current,status,peak,max,unique,bitrate,title
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The status field is always 1 and the title always song1, whatever point of the file
            // is playing, while a SHOUTcast server reports its current song here.
            line = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + ","
                    + BITRATE + "," + STREAM_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "stubs/server");
        new StandInServer(port, root).start();
        System.out.println("StandInServer on http://localhost:" + port + "/ serving " + root);
    }
}
