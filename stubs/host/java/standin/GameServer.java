package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's online services, for local runs and tests only. It is not the real
 * service: it plays the update CDN (commit files, file tree and blobs served from a data folder),
 * the status API (game settings and maintenance flag) and the sign-in service (auth web page,
 * handoff-token polling, code exchange and token check, all kept in memory), plus tiny news and
 * captcha pages. It binds to 127.0.0.1 only.
 */
public final class GameServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> codeToUser = new ConcurrentHashMap<>();
    private final Map<String, String> tokenToCode = new ConcurrentHashMap<>();
    private final Map<String, String> accessToUser = new ConcurrentHashMap<>();

    private GameServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    public static GameServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        GameServer gs = new GameServer(http, pool, dataDir.getAbsoluteFile());
        http.createContext("/", gs::handle);
        http.setExecutor(pool);
        http.start();
        return gs;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GameServer <port> <data folder>");
            System.exit(2);
        }
        GameServer gs = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(gs.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            Map<String, String> query = parseForm(q < 0 ? "" : target.substring(q + 1));
            synchronized (requests) {
                requests.add(path);
            }
            route(ex, ex.getRequestMethod(), path, query);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        boolean get = method.equals("GET");
        if (get && path.matches("/game_settings/-?\\d+")) {
            serveFile(ex, "game_settings.json");
        } else if (get && path.matches("/maintenance_android/-?\\d+")) {
            serveFile(ex, "maintenance_android.json");
        } else if (get && path.matches("/[a-z]{2}/?")) {
            authPage(ex, path, query);
        } else if (get && path.matches("/v1/auth/request/[^/]+/[^/]+")) {
            String code = tokenToCode.get(path.substring(path.lastIndexOf('/') + 1));
            if (code == null) {
                send(ex, 404, "application/json", "{\"error\":\"not signed in yet\"}");
            } else {
                send(ex, 200, "application/json", "{\"authCode\":" + GSON.toJson(code) + "}");
            }
        } else if (method.equals("POST") && path.equals("/v1/game/sign-in")) {
            signIn(ex);
        } else if (get && path.equals("/v1/me")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ")
                    ? accessToUser.get(auth.substring(7).trim()) : null;
            if (user == null) {
                send(ex, 401, "application/json", "{\"error\":\"invalid token\"}");
            } else {
                send(ex, 200, "application/json", "{\"username\":" + GSON.toJson(user) + "}");
            }
        } else if (get && path.matches("/game-news/[^/]+")) {
            String lang = html(path.substring("/game-news/".length()));
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>News</title></head>"
                    + "<body><h1>Game news</h1><p>Language: " + lang + "</p></body></html>");
        } else if (get && path.equals("/android.html")) {
            String key = html(query.getOrDefault("sitekey", ""));
            String token = randomHex(24);
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Captcha</title></head>"
                    + "<body><p>Site key: " + key + "</p>"
                    + "<button id=\"solve\" onclick=\"AndroidBridge.handleCallback('" + token + "')\">"
                    + "I am not a robot</button></body></html>");
        } else if (get && path.length() > 1) {
            serveFile(ex, path.substring(1));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void authPage(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String user = query.get("user");
        if (user == null || user.isBlank()) {
            StringBuilder form = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                    + "<form method=\"GET\" action=\"" + html(path) + "\">");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!e.getKey().equals("user")) {
                    form.append("<input type=\"hidden\" name=\"").append(html(e.getKey()))
                            .append("\" value=\"").append(html(e.getValue())).append("\">");
                }
            }
            form.append("<label>User <input type=\"text\" name=\"user\"></label>")
                    .append("<button type=\"submit\">Sign in</button></form></body></html>");
            send(ex, 200, "text/html; charset=utf-8", form.toString());
            return;
        }
        String referrer = query.get("referrer");
        if (referrer == null || referrer.isEmpty()) {
            send(ex, 400, "text/plain", "missing referrer");
            return;
        }
        String code = randomHex(16);
        codeToUser.put(code, user.trim());
        String ht = query.get("ht");
        if (ht != null && !ht.isEmpty()) {
            tokenToCode.put(ht, code);
        }
        ex.getResponseHeaders().set("Location", referrer + (referrer.contains("?") ? "&" : "?") + "code=" + code);
        ex.sendResponseHeaders(302, -1);
    }

    private void signIn(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = parseForm(body).get("authCode");
        String user = code == null ? null : codeToUser.remove(code);
        if (user == null) {
            send(ex, 401, "application/json", "{\"error\":\"invalid code\"}");
            return;
        }
        String session = randomHex(16);
        String access = randomHex(32);
        accessToUser.put(access, user);
        send(ex, 200, "application/json", "{\"username\":" + GSON.toJson(user) + ",\"sessionId\":" + GSON.toJson(session)
                + ",\"accessToken\":" + GSON.toJson(access) + "}");
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        File root = dataDir.getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
