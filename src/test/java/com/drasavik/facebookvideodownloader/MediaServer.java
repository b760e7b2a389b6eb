package com.drasavik.facebookvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test helper: serves media bytes over HTTP on 127.0.0.1 (with Range requests, and slowly when
 * asked), and waits for background work while the main looper runs.
 */
class MediaServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range header of each request, or "" when it had none. */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Milliseconds to wait after each 1 KiB sent; 0 sends at full speed. */
    volatile int delayPerKb;

    MediaServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so a slow transfer never blocks the
        // next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the bytes under the path and returns their link. */
    String put(String path, byte[] data) {
        files.put(path, data);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        if (data == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of "bytes=N-" is read: "bytes=4096-" gives 4096, and for 10000 bytes
            // the reply is "bytes 4096-9999/10000" with 5904 bytes.
            start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            exchange.sendResponseHeaders(206, data.length - start);
        } else {
            exchange.sendResponseHeaders(200, data.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = start; i < data.length; i += 1024) {
                out.write(data, i, Math.min(1024, data.length - i));
                // Flushing each KiB lets the client see bytes arrive gradually when delayPerKb is
                // set.
                out.flush();
                if (delayPerKb > 0) {
                    Thread.sleep(delayPerKb);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a paused or cancelled download does.
        }
        exchange.close();
    }

    /**
     * Runs the main looper, 200 ms of its clock a step so delayed work such as the queue's poll
     * runs, until the condition holds; fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The sleep gives the server and download threads real time between clock steps.
            Thread.sleep(20);
        }
        // Runs whatever the last step posted for now, so callers see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i / 251 term keeps blocks 256 bytes apart from matching: byte 0 is 0 and byte
            // 256 is 1, so a wrong offset shows.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
