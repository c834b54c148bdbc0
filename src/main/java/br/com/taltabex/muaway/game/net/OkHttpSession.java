/*
 * Performs one HTTP GET per instance through a lazily built shared OkHttp client. That client
 * speaks only HTTP/1.1 and resolves hosts to IPv4 addresses when any exist, rotating their order
 * across lookups. open builds and executes the request and wraps the response. Callers then read
 * the code, length and stream, and must call close to release the body and the connection.
 */
package br.com.taltabex.muaway.game.net;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpSession {

    private static final String USER_AGENT = "way-launcher-updater/1.0";
    /**
     * Built on first use by getOrCreateClient and reused by every later open call.
     */
    private static volatile OkHttpClient sClient;

    // Round-robin offset for IPv4 DNS
    private static volatile int sDnsRotate = 0;

    private final Response response;
    private final InputStream stream;
    private final long contentLength;

    private OkHttpSession(Response response) {
        this.response = response;

        // The body stream is taken once here. The content length is -1 when there is no body or
        // the server sends no length.
        ResponseBody body = (response != null) ? response.body() : null;
        this.stream = (body != null) ? body.byteStream() : null;
        this.contentLength = (body != null) ? body.contentLength() : -1L;
    }

    // ============================================================
    // FORCE IPv4 DNS, HTTP/1.1 ONLY
    // ============================================================
    private static OkHttpClient getOrCreateClient() {
        OkHttpClient existing = sClient;
        if (existing != null) return existing;

        // The default read timeout is 60 seconds, and open may replace it per call. Connects give
        // up after 5 seconds.
        OkHttpClient created = new OkHttpClient.Builder()
                .dns(new Ipv4Dns())
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .build();

        sClient = created;
        return created;
    }

    private static final class Ipv4Dns implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
            if (all == null || all.isEmpty()) return all;

            // Filter IPv4 only
            List<InetAddress> v4 = new ArrayList<>();
            for (InetAddress a : all) {
                if (a instanceof Inet4Address) v4.add(a);
            }
            // With no IPv4 results the full list is returned, so IPv6-only hosts still resolve.
            if (v4.isEmpty()) return all;

            // Rotate list so successive lookups start at a different address
            if (v4.size() <= 1) return v4;

            // The shared counter advances on every multi-address lookup and is reduced modulo the
            // list size. With three addresses and rot 4, rot becomes 1.
            int rot = sDnsRotate++;
            if (rot < 0) rot = -rot;
            rot = rot % v4.size();

            List<InetAddress> rotated = new ArrayList<>(v4.size());
            for (int i = 0; i < v4.size(); i++) {
                // With v4 = [A, B, C] and rot 1, the order is B, C, A, so each lookup leads with a
                // different address.
                rotated.add(v4.get((rot + i) % v4.size()));
            }
            return rotated;
        }
    }

    public static OkHttpSession open(String url, int readTimeoutMs) throws Exception {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url is empty");
        }

        OkHttpClient base = getOrCreateClient();

        OkHttpClient c = base;
        // Only a positive timeout derives a new client. newBuilder shares the base client's
        // connection pool, and zero or negative keeps the 60-second default.
        if (readTimeoutMs > 0) {
            try {
                c = base.newBuilder()
                        .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                        .build();
            } catch (Throwable ignored) {
                // fallback to base client
            }
        }

        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept-Encoding", "identity")
                .build();

        // Note: execute() may throw IOException; we let it propagate to caller.
        Response okResp = c.newCall(req).execute();
        // Non-2xx responses are still wrapped, so callers must check getCode.
        return new OkHttpSession(okResp);
    }

    public int getCode() {
        // Returns 0 when there is no response.
        return (response != null) ? response.code() : 0;
    }

    public long getContentLength() {
        return contentLength;
    }

    public InputStream getStream() {
        return stream;
    }

    /**
     * Closes the stream and then the response, swallowing errors so close never throws and fits in
     * finally blocks.
     */
    public void close() {
        try {
            if (stream != null) stream.close();
        } catch (Throwable ignored) {}

        try {
            if (response != null) response.close();
        } catch (Throwable ignored) {}
    }
}
