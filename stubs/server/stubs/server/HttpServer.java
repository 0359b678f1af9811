// Stand-in for the app's HTTP services (chat REST API, file and avatar server, call signalling; hosts
// chat-server.example, files.example and call-server.example, port 8000), run on this machine. Basic auth is
// checked against the shared accounts; what is posted is kept in memory and served back.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class HttpServer {
    public static final int PORT = 8000;

    /** Gets each call signal for its callee, as the GCM data the app reads: push_type "2", type, from_user,
     *  room_id, plus to_user, from (caller's name) and valid_time. */
    public interface CallListener {
        void onCall(Map<String, String> data);
    }

    /** Told of each uploaded file: from, to, filename (decoded), filetype, filesize, msgid, replyto, aspectr. */
    public interface FileListener {
        void onFile(Map<String, String> data);
    }

    private record Stored(String from, String to, byte[] data) {
    }

    private final Accounts accounts;
    private com.sun.net.httpserver.HttpServer server;
    private volatile CallListener callListener;
    private volatile FileListener fileListener;
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<Map<String, Object>> sources = new ArrayList<>();
    private final List<Map<String, Object>> articles = new ArrayList<>();
    private final Map<String, List<Stored>> files = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, List<Object>> missed = new HashMap<>();

    public HttpServer(Accounts accounts) {
        this.accounts = accounts;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        new HttpServer(Servers.ACCOUNTS).start();
        System.out.println("HTTP stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public void setCallListener(CallListener l) {
        callListener = l;
    }

    public void setFileListener(FileListener l) {
        fileListener = l;
    }

    public synchronized void addNewsSource(String id, String title) {
        sources.add(Json.of("id", id, "title", title));
    }

    public synchronized void addArticle(String rssFeedId, String title, String description, String pubDate, String link, String image) {
        articles.add(0, Json.of("title", title, "description", description, "pubDate", pubDate, "link", link,
                "image", image, "rssFeedId", rssFeedId));
    }

    /** The feedback texts received, each as "login: message". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The last push registration of a login ({"device","token","lang"}), or null. */
    public synchronized Map<String, Object> token(String login) {
        return tokens.get(login);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String user = user(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"vtalk\"");
                reply(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, user, ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 400, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String user(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] p = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return p.length == 2 && accounts.check(p[0], p[1]) ? p[0] : null;
    }

    private void route(HttpExchange ex, String user, String route, byte[] body) throws IOException {
        Headers h = ex.getRequestHeaders();
        Map<String, Object> json = route.startsWith("POST /api/") ? Json.object(new String(body, StandardCharsets.UTF_8)) : null;
        switch (route) {
            case "POST /api/v1/token":
                tokens.put(user, json);
                success(ex, Json.of());
                return;
            case "POST /api/v1/feedback":
                feedback.add(user + ": " + json.get("message"));
                success(ex, Json.of());
                return;
            case "GET /api/v1/news/list/itys":
            case "GET /api/v1/news/list/ruta":
                success(ex, Json.of("resources", sources));
                return;
            case "POST /api/v1/news":
                List<String> ids = new ArrayList<>();
                if (json.get("rss_list") instanceof List)
                    for (Object o : (List<?>) json.get("rss_list")) ids.add(String.valueOf(((Map<?, ?>) o).get("id")));
                List<Object> page = new ArrayList<>();
                int offset = number(json.get("offset"), 0), limit = number(json.get("limit"), 10), n = 0;
                for (Map<String, Object> a : articles)
                    if (ids.isEmpty() || ids.contains(String.valueOf(a.get("rssFeedId"))))
                        if (n++ >= offset && page.size() < limit) page.add(a);
                success(ex, Json.of("news", page));
                return;
            case "POST /api/v1/ban_user":
            case "POST /api/v1/unban_user":
                accounts.ban(user, String.valueOf(json.get("user")).replaceAll("@.*", ""), route.endsWith("/ban_user"));
                success(ex, Json.of());
                return;
            case "POST /post":
                String name = decode(h.getFirst("Filename")), to = h.getFirst("To");
                files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Stored(user, to, body));
                FileListener fl = fileListener;
                if (fl != null) {
                    Map<String, String> d = new HashMap<>();
                    d.put("from", user);
                    d.put("filename", name);
                    for (String k : new String[]{"To", "Filetype", "Filesize", "Msgid", "Replyto", "Aspectr"})
                        if (h.getFirst(k) != null) d.put(k.toLowerCase(), h.getFirst(k));
                    fl.onFile(d);
                }
                reply(ex, 200, "text/plain", "File uploaded successfully");
                return;
            case "GET /api/v1/files":
                List<Stored> l = files.get(decode(h.getFirst("Filename")));
                if (l == null) {
                    reply(ex, 404, "text/plain", "File not found");
                    return;
                }
                Stored f = l.get(l.size() - 1);
                for (Stored s : l) if (user.equals(s.to()) || user.equals(s.from())) f = s;
                reply(ex, 200, "application/octet-stream", f.data());
                return;
            case "POST /avatarPost":
                String owner = h.getFirst("Filegroup") != null ? h.getFirst("Filegroup") : user;
                avatars.put(owner + "/" + h.getFirst("Filename"), body);
                reply(ex, 200, "text/plain", "Avatar uploaded successfully");
                return;
            case "GET /avatarGet":
                byte[] ava = avatars.get(h.getFirst("User") + "/" + h.getFirst("Filename"));
                if (ava == null) reply(ex, 404, "text/plain", "Avatar not found");
                else reply(ex, 200, "image/jpeg", ava);
                return;
            case "POST /api/v1/scall/call":
                String callee = String.valueOf(json.get("to_user"));
                if (accounts.get(callee) == null) {
                    reply(ex, 200, "application/json", Json.write(Json.of("result", "error",
                            "data", Json.of("code", "404", "message", "User not found"))));
                    return;
                }
                Map<String, String> call = new HashMap<>();
                call.put("push_type", "2");
                call.put("from_user", user);
                for (String k : new String[]{"type", "room_id", "to_user", "from", "valid_time"})
                    if (json.get(k) != null) call.put(k, String.valueOf(json.get(k)));
                CallListener cl = callListener;
                if (cl != null) cl.onCall(call);
                success(ex, Json.of());
                return;
            case "POST /api/v1/scall/missed":
                missed.computeIfAbsent(String.valueOf(json.get("to_user")), k -> new ArrayList<>())
                        .add(Json.of("from_user", user, "date", String.valueOf(System.currentTimeMillis())));
                success(ex, Json.of());
                return;
            case "GET /api/v1/scall/missed":
                List<Object> calls = missed.remove(user);
                success(ex, Json.of("messages", calls == null ? new ArrayList<>() : calls));
                return;
            default:
                reply(ex, 404, "text/plain", "Not found");
        }
    }

    private static int number(Object o, int def) {
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    private static String decode(String b64) {
        return b64 == null ? null : new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    private static void success(HttpExchange ex, Map<String, Object> data) throws IOException {
        reply(ex, 200, "application/json", Json.write(Json.of("result", "success", "data", data)));
    }

    private static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
