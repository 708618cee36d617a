package com.midera.stubs.recognition;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the handwriting recognition service that RecognitionActivity posts to: the real
 * service can't be reached from here and no served package recognises handwriting. A small HTTP
 * server on 127.0.0.1 (JDK only) that reads the request JSON and answers {code, message, data}
 * computed from it: a request without applicationKey or penData, or with an unreadable coordinate,
 * answers code 1 and says what is wrong; penData without a closed stroke answers code 2; otherwise
 * code 0 and a text describing the strokes (their count, points and extent).
 */
public class RecognitionServer {

    private static final Pattern KEY = Pattern.compile("\"applicationKey\"\\s*:\\s*\"[^\"]+\"");
    private static final Pattern X = Pattern.compile("\"x\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern Y = Pattern.compile("\"y\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;

    /** Starts the server on a free port of 127.0.0.1. */
    public RecognitionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to point the app's recognition setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/script";
    }

    public void stop() {
        server.stop(0);
    }

    static String answer(String request) {
        if (!KEY.matcher(request).find()) {
            return reply(1, "missing applicationKey", "");
        }
        if (!request.contains("\"penData\"")) {
            return reply(1, "missing penData", "");
        }
        Matcher xs = X.matcher(request);
        Matcher ys = Y.matcher(request);
        int strokes = 0;
        int points = 0;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        while (xs.find() && ys.find()) {
            strokes++;
            String[] x = xs.group(1).split(",");
            String[] y = ys.group(1).split(",");
            for (int i = 0; i < Math.min(x.length, y.length); i++) {
                float px, py;
                try {
                    px = Float.parseFloat(x[i]);
                    py = Float.parseFloat(y[i]);
                } catch (NumberFormatException e) {
                    return reply(1, "bad coordinate in stroke " + strokes, "");
                }
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
                points++;
            }
        }
        if (strokes == 0) {
            return reply(2, "penData holds no stroke", "");
        }
        return reply(0, "ok", String.format(Locale.ROOT, "%d strokes, %d points, x %.2f-%.2f, y %.2f-%.2f",
                strokes, points, minX, maxX, minY, maxY));
    }

    private static String reply(int code, String message, String data) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":\"" + data + "\"}";
    }
}
