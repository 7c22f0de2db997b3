/*
 * Runs an HTTP server on loopback that sends a generated silent WAV file, a deliberately stalled
 * copy of it and an HTML page. Each handler calls send, which writes the headers with the full
 * length and then the body. On the slow path, send blocks halfway on the release latch. close
 * counts the latch down and then stops the server.
 */
package com.vellalia.animalsounds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves placeholder sounds over HTTP on loopback: under /sounds/ a short silent WAV file for any
 * name, under /slow/ the same in two halves with a wait for {@link #release} between them, and
 * /page.html as an HTML page.
 */
final class SoundServer implements AutoCloseable {

    /** A tenth of a second of silence: 8 kHz, 8 bits, mono. */
    static final byte[] SOUND = silentWav(800);

    /**
     * Slow responses wait on this latch until a test counts it down or close runs.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    SoundServer(int port) throws IOException {
        // A backlog of 0 takes the system default. url reads the bound address back, so it stays
        // correct if port 0 lets the system choose.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sounds/", exchange -> send(exchange, "audio/wav", SOUND, false));
        server.createContext("/slow/", exchange -> send(exchange, "audio/wav", SOUND, true));
        server.createContext("/page.html", exchange -> send(exchange, "text/html",
                "<html><body>Not a sound</body></html>".getBytes(StandardCharsets.UTF_8), false));
        server.start();
    }

    /** The address of a path on this server. */
    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is announced up front, so a client holds an incomplete body while the
        // slow handler waits.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // SOUND is 44 + 800 = 844 bytes, so a slow response sends 422 bytes, waits, and then
            // sends the other 422.
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (slow) {
                // The wait lasts ten seconds at most. If the latch is not counted down in that
                // time, the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            // After an interrupt, the second half is never written.
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] silentWav(int samples) {
        // The file has a 44-byte header followed by one byte for each 8-bit mono sample.
        byte[] wav = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < tags.length; i++) {
            System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
        }
        // The RIFF size is the file length minus its first 8 bytes: 36 + 800 = 836 = 844 - 8.
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1; // PCM
        wav[22] = 1; // mono
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        putInt(wav, 40, samples);
        // 8-bit WAV samples are unsigned, so 128 is the midpoint and means silence.
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // WAV stores integers little-endian, so the lowest byte is written first.
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    @Override
    public void close() {
        // The latch is released before stopping, so a slow handler still waiting is freed and not
        // left blocked.
        release.countDown();
        server.stop(0);
    }
}
