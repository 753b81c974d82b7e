// Stand-in for the app's backend (its real service is not available): REST and media over the
// JDK HttpServer, the /chat socket.io namespace over netty-socketio. Rules and state: State.java.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    private final State state;
    private final Path media;
    private final HttpServer http;
    private final SocketIOServer socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final int socketPort;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Integer> faults = new ConcurrentHashMap<>();

    /**
     * Starts both servers; 0 picks a free port. Content comes from {@code <standin.home>/data.json}
     * (default stubs/backend, relative to the working directory); PIN "mails" go to the folder
     * {@code standin.outbox} (default target/stand-in-outbox).
     */
    public static Backend start(int httpPort, int socketPort) {
        try {
            return new Backend(httpPort, socketPort);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        String host = System.getProperty("standin.host", "127.0.0.1");
        System.out.println("REST and media: http://" + host + ":" + b.httpPort() + "/");
        System.out.println("socket.io chat: http://" + host + ":" + b.socketPort() + "/chat");
        System.out.println("PIN outbox:     " + b.outbox().toAbsolutePath());
    }

    private Backend(int httpPort, int socketPort) throws IOException {
        Path home = Paths.get(System.getProperty("standin.home", "stubs/backend"));
        state = new State(home, Paths.get(System.getProperty("standin.outbox", "target/stand-in-outbox")));
        media = home.resolve("media").toAbsolutePath().normalize();
        String host = System.getProperty("standin.host", "127.0.0.1");
        defineRoutes();

        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();

        this.socketPort = socketPort != 0 ? socketPort : freePort(host);
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(this.socketPort);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        wireChat(socket.addNamespace("/chat"));
        try {
            socket.start();
        } catch (RuntimeException e) {
            http.stop(0);
            pool.shutdownNow();
            throw e;
        }
    }

    private static int freePort(String host) throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(host))) {
            return s.getLocalPort();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socketPort;
    }

    public void stop() {
        socket.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Folder holding one file per e-mail address with the latest password-reset PIN. */
    public Path outbox() {
        return state.outbox;
    }

    /** {user, profile} of the account with this e-mail, as its owner sees it; null if none. */
    public JsonObject userByEmail(String email) {
        return state.findUser(email);
    }

    /** The push devices the app registered (POST /api/device) and has not removed. */
    public List<JsonObject> devices() {
        return state.devices();
    }

    /** For tests: every access token of this account now answers 1005, as when its life ran out. */
    public void expireTokens(String email) {
        state.expireTokens(email);
    }

    /** For tests: every session of this account ends, so its tokens answer 1001. */
    public void endSessions(String email) {
        state.endSessions(email);
    }

    /**
     * For tests: calls of this method on this path answer with this HTTP status (0: the connection
     * closes with no answer, as when the network drops) until {@link #heal()}.
     */
    public void fail(String method, String path, int status) {
        faults.put(method + " " + path, status);
    }

    /** For tests: every call is answered as usual again. */
    public void heal() {
        faults.clear();
    }

    // ------------------------------------------------------------------------------- REST

    private interface Handler {
        Object handle(Req r) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private final class Req {
        final HttpExchange ex;
        final Map<String, String> path = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String token() {
            String t = ex.getRequestHeaders().getFirst("authorization");
            return t == null ? "" : t.trim();
        }

        /** The caller; 1001 or 1005 when the token is missing, unknown or expired. */
        String me() {
            return state.authenticate(token());
        }

        /** The caller, or null for a guest who sent no token. */
        String meOrGuest() {
            return token().isEmpty() ? null : me();
        }

        String p(String name) {
            return path.get(name);
        }

        int num(String name) {
            String v = path.containsKey(name) ? path.get(name) : query.get(name);
            try {
                int n = Integer.parseInt(v);
                if (n < 0) throw new NumberFormatException();
                return n;
            } catch (RuntimeException e) {
                throw State.bad("400", name + " must be a number of 0 or more");
            }
        }

        Integer optNum(String name) {
            return query.get(name) == null ? null : num(name);
        }

        Boolean optBool(String name) {
            return query.get(name) == null ? null : Boolean.parseBoolean(query.get(name));
        }
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private void defineRoutes() {
        // accounts
        on("POST", "/api/user/non-psychic/registration/email", r -> state.register(r.body));
        on("POST", "/api/user/auth-local", r -> state.login(r.body));
        on("POST", "/api/user/refreshToken", r -> state.refresh(r.body));
        on("POST", "/api/user/logout", r -> {
            r.me();
            state.logout(r.token());
            return null;
        });
        on("PUT", "/api/user/password", r -> {
            state.changePassword(r.me(), r.body);
            return null;
        });
        on("PUT", "/api/user/password/reset/email", r -> {
            state.resetEmail(r.body);
            return null;
        });
        on("POST", "/api/user/password/reset/set", r -> {
            state.resetSet(r.body);
            return null;
        });
        // profiles (profile routes come before the {offset}/{limit} list they would also match)
        on("GET", "/api/user/non-psychic/profile", r -> {
            String me = r.me();
            return state.nonPsychicProfile(me, me);
        });
        on("GET", "/api/user/non-psychic/profile/{uuid}", r -> state.nonPsychicProfile(r.p("uuid"), r.me()));
        on("PUT", "/api/user/non-psychic/profile", r -> state.updateProfile(r.me(), r.body));
        on("GET", "/api/user/psychic/profile", r -> {
            String me = r.me();
            return state.psychicProfile(me, me);
        });
        on("GET", "/api/user/psychic/profile/{uuid}", r -> state.psychicProfile(r.p("uuid"), r.meOrGuest()));
        on("PUT", "/api/user/psychic/profile", r -> state.updatePsychic(r.me(), r.body));
        on("GET", "/api/user/psychic/{offset}/{limit}", r -> {
            r.meOrGuest();
            return state.psychics(r.num("offset"), r.num("limit"), r.query.get("order"));
        });
        // chat
        on("GET", "/api/chat/internal/conversation/unanswered/{offset}/{limit}", r ->
                state.unanswered(r.me(), r.num("offset"), r.num("limit"), "true".equals(r.query.get("skip_empty"))));
        on("GET", "/api/chat/conversation/{offset}/{limit}", r -> state.conversations(r.me(), r.num("offset"), r.num("limit")));
        on("GET", "/api/chat/conversation/{conversation}/{offset}/{limit}", r ->
                state.messagesByConversation(r.me(), r.p("conversation"), r.num("offset"), r.num("limit")));
        on("GET", "/api/chat/user/{user}/{offset}/{limit}", r ->
                state.messagesByUser(r.me(), r.p("user"), r.num("offset"), r.num("limit")));
        on("POST", "/api/chat/conversation/wipe/{conversation}", r -> state.wipe(r.me(), r.p("conversation")));
        on("POST", "/api/chat/conversation/read/{conversation}", r -> state.read(r.me(), r.p("conversation")));
        on("POST", "/api/chat/conversation/{user}", r -> state.startConversation(r.me(), r.p("user")));
        on("POST", "/api/chat/message/evaluate/{message}", r -> {
            state.evaluate(r.me(), r.p("message"), r.body);
            return null;
        });
        // common, devices, questions
        on("GET", "/api/common/versions", r -> state.versions(r.query.get("os")));
        on("GET", "/api/horoscope", r -> {
            LocalDate date;
            try {
                String d = r.query.get("date");
                date = d == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(d);
            } catch (DateTimeParseException e) {
                throw State.bad("400", "date must be yyyy-MM-dd");
            }
            return state.horoscope(r.num("SGN"), date);
        });
        on("GET", "/api/common/earnings/{offset}/{limit}", r -> state.earnings(r.me(), r.num("offset"), r.num("limit")));
        on("GET", "/api/common/item/{os}/{offset}/{limit}", r -> {
            r.meOrGuest();
            return state.items(r.p("os"), r.num("offset"), r.num("limit"));
        });
        on("POST", "/api/device", r -> state.addDevice(r.me(), r.body));
        on("DELETE", "/api/device/{token}", r -> {
            state.removeDevice(r.p("token"));
            return null;
        });
        on("GET", "/api/question/category/{offset}/{limit}", r -> state.categories(r.num("offset"), r.num("limit")));
        on("GET", "/api/question/{category}/{offset}/{limit}", r ->
                state.questions(r.num("category"), r.num("offset"), r.num("limit")));
        // tarot and places
        on("GET", "/api/tarot/spread-type", r -> state.spreadTypes());
        on("GET", "/api/tarot/yes-no-q", r -> state.yesNo());
        on("GET", "/api/tarot/spread-card", r -> state.spread(String.valueOf(r.query.get("spreadUuid")), r.num("cardAmount")));
        on("GET", "/api/report/country-state-options", r -> {
            r.me();
            return state.countryStateOptions();
        });
        on("GET", "/api/report/find/country-or-state", r -> {
            r.me();
            return state.findCountry(r.query.get("countryOrState"));
        });
        on("GET", "/api/report/find/city", r -> {
            r.me();
            return state.findCity(r.query.get("countryISO"), r.query.get("city"));
        });
        // vibes
        on("GET", "/api/vibe", r -> {
            r.meOrGuest();
            return state.vibes();
        });
        on("POST", "/api/vibe", r -> state.buyVibe(r.me(), r.body));
        on("GET", "/api/vibe/user", r -> state.userVibes(r.me(), r.optBool("acknowledged"), r.optBool("notified"),
                r.optNum("limit"), r.optNum("offset")));
        on("POST", "/api/vibe/user/ack/{id}", r -> state.ackVibe(r.me(), r.num("id")));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // A request line like "GET //media/a.png" parses with "media" as the authority; put it back.
            String raw = (uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
            String path = URLDecoder.decode(raw.replaceAll("/{2,}", "/"), StandardCharsets.UTF_8);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Integer fault = faults.get(ex.getRequestMethod() + " " + path);
            if (fault != null) {
                if (fault != 0) send(ex, fault, error(String.valueOf(fault), "Failed for a test"));
                return;
            }
            if (path.startsWith("/media/") && ex.getRequestMethod().equals("GET")) {
                serveMedia(ex, path);
                return;
            }
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches() || !route.method.equals(ex.getRequestMethod())) continue;
                Req r = new Req(ex);
                for (int i = 0; i < route.names.size(); i++) r.path.put(route.names.get(i), m.group(i + 1));
                if (uri.getRawQuery() != null) {
                    for (String pair : uri.getRawQuery().split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            r.query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                        }
                    }
                }
                try {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (!text.isBlank()) r.body = State.GSON.fromJson(text, JsonObject.class);
                } catch (RuntimeException e) {
                    send(ex, 400, error("400", "The body is not a JSON object"));
                    return;
                }
                try {
                    Object out = route.handler.handle(r);
                    send(ex, 200, out == null ? new JsonObject() : (JsonElement) out);
                } catch (State.ApiError e) {
                    send(ex, e.status, error(e.code, e.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(ex, 500, error("500", String.valueOf(e)));
                }
                return;
            }
            send(ex, 404, error("404", "No such call: " + ex.getRequestMethod() + " " + path));
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(String code, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("info", info);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = State.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        Path file = media.resolve(path.substring("/media/".length())).normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            send(ex, 404, error("404", "No such media file"));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------------------- socket.io

    private static Map<String, Object> socketError(Object clientId, State.ApiError e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("clientId", clientId);
        long code;
        try {
            code = Long.parseLong(e.code);
        } catch (NumberFormatException x) {
            code = 500;
        }
        m.put("code", code);
        m.put("info", e.getMessage());
        return m;
    }

    private static String conversationOf(Object data) {
        return data instanceof Map ? String.valueOf(((Map<?, ?>) data).get("conversation")) : "null";
    }

    /**
     * The handshake's {@code auth} query parameter names the user for the whole connection;
     * errors go back as an "error" event {clientId, code, info}.
     */
    @SuppressWarnings("unchecked")
    private void wireChat(SocketIONamespace chat) {
        // A refused token leaves the connection open but unauthenticated, and each event (the app's
        // first is join) answers the error. An event sent from here would reach the client before
        // the namespace's connect packet, which the client does not deliver intact.
        chat.addConnectListener(client -> {
            try {
                client.set("user", state.authenticate(client.getHandshakeData().getSingleUrlParam("auth")));
            } catch (State.ApiError e) {
                client.set("refused", e);
            }
        });
        chat.addEventListener("join", Map.class, (client, data, ack) -> guarded(client, data, () -> {
            String conv = conversationOf(data);
            state.checkMember(client.get("user"), conv);
            client.joinRoom(conv);
        }));
        chat.addEventListener("leave", Map.class, (client, data, ack) -> client.leaveRoom(conversationOf(data)));
        chat.addEventListener("sendSignal", Map.class, (client, data, ack) -> guarded(client, data, () -> {
            String conv = conversationOf(data);
            state.checkMember(client.get("user"), conv);
            Map<String, Object> signal = new LinkedHashMap<>();
            signal.put("type", data.get("type"));
            signal.put("sender", client.get("user"));
            chat.getRoomOperations(conv).sendEvent("receiveSignals", client, signal);
        }));
        chat.addEventListener("sendMessage", Map.class, (client, data, ack) -> guarded(client, data, () -> {
            State.Message m = state.send(client.get("user"), (Map<String, Object>) data);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("uuid", m.uuid);
            out.put("sender", m.sender);
            out.put("conversation", m.conversation);
            out.put("text", m.text);
            // Nothing is translated; the app's socket handler drops a message that lacks this key.
            out.put("translatedText", "");
            out.put("createdAt", m.createdAt);
            chat.getRoomOperations(m.conversation).sendEvent("receiveMessages", out);
            if (!client.getAllRooms().contains(m.conversation)) client.sendEvent("receiveMessages", out);
        }));
    }

    private static void guarded(SocketIOClient client, Map<?, ?> data, Runnable action) {
        try {
            State.ApiError refused = client.get("refused");
            if (refused != null) throw refused;
            action.run();
        } catch (State.ApiError e) {
            client.sendEvent("error", socketError(data == null ? null : data.get("clientId"), e));
        }
    }
}
