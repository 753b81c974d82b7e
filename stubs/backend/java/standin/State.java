// Stand-in for the app's backend (its real service is not available): the in-memory state and
// the rules of every call. Content comes from data.json; everything else lives only while it runs.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

final class State {
    static final Gson GSON = new Gson();
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DOTTED = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** An error answered as {"code", "info"} (REST) or {clientId, code, info} (socket). */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String info) {
            super(info);
            this.status = status;
            this.code = code;
        }
    }

    // ---- data.json, in its own shape ----
    static final class Data {
        int freeMessagesForNewUsers;
        List<Account> accounts;
        List<Item> items;
        List<Category> questionCategories;
        List<JsonObject> spreadTypes;
        List<Card> deck;
        List<JsonObject> countries;
        List<City> cities;
        Horoscope horoscope;
        List<JsonObject> vibes;
        JsonObject versions;
    }

    static final class Account {
        String uuid, type, name, lastName, email, password, avatar, gender, joined;
        String rating, services, description, perMessageRateAndroid, perMessageRateIOS;
        Integer freeMessages;
    }

    static final class Item {
        long id;
        String os, storeId, name, type;
        Integer price;
    }

    static final class Category {
        String name;
        List<String> questions;
    }

    static final class Card {
        String name, upright, reversed;
    }

    static final class City {
        String countryISO, name, region;
        int locationCode;
    }

    static final class Horoscope {
        List<String> signs, general, love, money, career;
    }

    // ---- live records (serialized field by field; transient fields stay inside) ----
    static final class User {
        String uuid, name, lastName, email, avatar, type;
        int freeMessages;
        transient String password, joined;
        transient Profile profile = new Profile();
        transient List<Double> ratings = new ArrayList<>();

        boolean psychic() {
            return "psychic".equals(type);
        }
    }

    static final class Profile {
        String name, gender, birthDate, birthTime, birthCountry, birthCity, countryISO;
        Integer locationCode;
        String rating, perMessageRateAndroid, perMessageRateIOS, services, description;
    }

    static final class Session {
        String user, access, refresh;
        long expiresAt;
    }

    static final class Message {
        String uuid, sender, conversation, text, createdAt;
        Integer stars;
    }

    static final class Paid {
        String asker;
        Item item;
        Object receipt;
    }

    static final class Conversation {
        String uuid, createdAt;
        List<String> members = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        Map<String, Boolean> read = new HashMap<>();
        Map<String, Integer> cleared = new HashMap<>();
        List<Paid> pending = new ArrayList<>();

        List<Message> visibleTo(String user) {
            return messages.subList(Math.min(cleared.getOrDefault(user, 0), messages.size()), messages.size());
        }
    }

    static final class UserVibe {
        int id;
        String user;
        boolean notified, acknowledged;
        transient int vibe;
        transient Object receipt;
    }

    final Data data;
    final Path outbox;
    final long tokenMillis;
    final long pinMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();   // by access token
    private final Map<String, Session> refreshes = new HashMap<>();  // by refresh token
    private final Map<String, String[]> pins = new HashMap<>();      // email -> {pin, expiresAt}
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<JsonObject> earnings = new ArrayList<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<UserVibe> userVibes = new ArrayList<>();

    State(Path home, Path outbox) throws IOException {
        data = GSON.fromJson(Files.readString(home.resolve("data.json"), StandardCharsets.UTF_8), Data.class);
        this.outbox = outbox;
        tokenMillis = Long.getLong("standin.tokenSeconds", 3600) * 1000;
        pinMillis = Long.getLong("standin.pinSeconds", 3600) * 1000;
        for (Account a : data.accounts) {
            User u = new User();
            u.uuid = a.uuid != null ? a.uuid : UUID.randomUUID().toString();
            u.type = a.type;
            u.name = a.name;
            u.lastName = a.lastName;
            u.email = a.email.toLowerCase(Locale.ROOT);
            u.password = a.password;
            u.avatar = a.avatar;
            u.joined = a.joined;
            u.freeMessages = a.freeMessages != null ? a.freeMessages : u.psychic() ? 0 : data.freeMessagesForNewUsers;
            u.profile.gender = a.gender != null ? a.gender : "unspecified";
            u.profile.rating = a.rating;
            u.profile.services = a.services;
            u.profile.description = a.description;
            u.profile.perMessageRateAndroid = a.perMessageRateAndroid;
            u.profile.perMessageRateIOS = a.perMessageRateIOS;
            if (a.rating != null) u.ratings.add(Double.parseDouble(a.rating));
            users.put(u.uuid, u);
        }
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        return STAMP.format(Instant.now());
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static ApiError bad(String code, String info) {
        return new ApiError(400, code, info);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private User byEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        return users.values().stream().filter(u -> u.email.equals(e)).findFirst().orElse(null);
    }

    private User user(String uuid) {
        User u = users.get(uuid);
        if (u == null) throw new ApiError(404, "404", "User not found");
        return u;
    }

    /** The user's own view (with email and freeMessages) or the view other people get. */
    JsonObject view(User u, boolean self) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        if (!self) {
            o.remove("email");
            o.remove("freeMessages");
        }
        return o;
    }

    private JsonObject full(User u, boolean self) {
        JsonObject o = new JsonObject();
        o.add("user", view(u, self));
        u.profile.name = u.name;
        o.add("profile", GSON.toJsonTree(u.profile));
        return o;
    }

    private static <T> JsonObject page(List<T> all, int offset, int limit, Function<T, JsonElement> f) {
        JsonArray data = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) data.add(f.apply(all.get(i)));
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("pagination", pagination(all.size(), offset, limit));
        return o;
    }

    private static JsonObject pagination(int total, int offset, int limit) {
        JsonObject p = new JsonObject();
        p.addProperty("total", total);
        p.addProperty("offset", offset);
        p.addProperty("limit", limit);
        return p;
    }

    // ---------------------------------------------------------------- accounts

    /** The user behind an access token: 1001 when unknown or absent, 1005 when expired. */
    synchronized String authenticate(String token) {
        Session s = blank(token) ? null : sessions.get(token.trim());
        if (s == null || !users.containsKey(s.user)) throw new ApiError(401, "1001", "Invalid session");
        if (System.currentTimeMillis() >= s.expiresAt) throw new ApiError(401, "1005", "Access token expired");
        return s.user;
    }

    private JsonObject issue(User u, Session s) {
        s.user = u.uuid;
        s.access = token();
        s.refresh = token();
        s.expiresAt = System.currentTimeMillis() + tokenMillis;
        sessions.put(s.access, s);
        refreshes.put(s.refresh, s);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", s.access);
        o.addProperty("refreshToken", s.refresh);
        o.add("user", view(u, true));
        return o;
    }

    synchronized JsonObject register(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password"), gender = str(b, "gender"), name = str(b, "name");
        if (blank(email)) throw bad("1", "Email is required");
        if (blank(password)) throw bad("3", "Password is required");
        if (blank(name)) throw bad("4", "Name is required");
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("2", "Email is incorrect");
        if (password.length() < 6) throw bad("5", "Password must have 6 or more characters");
        if (byEmail(email) != null) throw bad("6", "Email belongs to a registered account");
        if (gender != null && !gender.matches("male|female|unspecified")) throw bad("8", "Gender is invalid");
        User u = new User();
        u.uuid = UUID.randomUUID().toString();
        u.type = "non-psychic";
        u.name = name.trim();
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.password = password;
        u.joined = now();
        u.freeMessages = data.freeMessagesForNewUsers;
        u.profile.gender = gender != null ? gender : "unspecified";
        users.put(u.uuid, u);
        return view(u, true);
    }

    synchronized JsonObject login(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password");
        if (blank(email)) throw bad("1", "Email is required");
        if (blank(password)) throw bad("2", "Password is required");
        User u = byEmail(email);
        if (u == null || !u.password.equals(password)) throw bad("3", "Wrong login or password");
        return issue(u, new Session());
    }

    synchronized JsonObject refresh(JsonObject b) {
        Session s = refreshes.remove(String.valueOf(str(b, "refreshToken")));
        if (s == null || !users.containsKey(s.user)) throw new ApiError(401, "1001", "Invalid refresh token");
        s.expiresAt = 0; // the old access token now answers 1005
        return issue(users.get(s.user), new Session());
    }

    synchronized void logout(String token) {
        Session s = sessions.remove(token.trim());
        if (s != null) refreshes.remove(s.refresh);
    }

    private void dropSessions(String user) {
        sessions.values().removeIf(s -> s.user.equals(user));
        refreshes.values().removeIf(s -> s.user.equals(user));
    }

    synchronized void changePassword(String me, JsonObject b) {
        String current = str(b, "currentPassword"), fresh = str(b, "newPassword");
        if (blank(current) || blank(fresh)) throw bad("1", "Both passwords are required");
        User u = user(me);
        if (!u.password.equals(current)) throw bad("3", "The current password is wrong");
        if (fresh.length() < 6) throw bad("4", "Password must have 6 or more characters");
        u.password = fresh;
    }

    /** Makes a PIN and "mails" it: the outbox holds one file per address with its latest PIN. */
    synchronized void resetEmail(JsonObject b) throws IOException {
        String email = str(b, "email");
        if (blank(email)) throw bad("1", "Email is required");
        User u = byEmail(email);
        if (u == null) throw bad("2", "No account has this email");
        String pin = String.format("%06d", random.nextInt(1_000_000));
        pins.put(u.email, new String[]{pin, Long.toString(System.currentTimeMillis() + pinMillis)});
        Files.createDirectories(outbox);
        Files.writeString(outbox.resolve(u.email), pin, StandardCharsets.UTF_8);
    }

    synchronized void resetSet(JsonObject b) {
        String email = str(b, "email"), pin = str(b, "pin"), password = str(b, "password");
        if (blank(email)) throw bad("1", "Email is required");
        if (blank(pin)) throw bad("2", "PIN is required");
        User u = byEmail(email);
        if (u == null) throw bad("3", "No account has this email");
        if (blank(password)) throw bad("4", "Password is required");
        String[] sent = pins.get(u.email);
        if (sent == null || !sent[0].equals(pin.trim())) throw bad("5", "The PIN is incorrect");
        if (System.currentTimeMillis() > Long.parseLong(sent[1])) throw bad("7", "The PIN has expired");
        if (password.length() < 6) throw bad("6", "Password must have 6 or more characters");
        pins.remove(u.email);
        u.password = password;
        dropSessions(u.uuid);
    }

    synchronized void expireTokens(String email) {
        String uuid = byEmail(email).uuid;
        sessions.values().forEach(s -> {
            if (s.user.equals(uuid)) s.expiresAt = 0;
        });
    }

    synchronized void endSessions(String email) {
        dropSessions(byEmail(email).uuid);
    }

    synchronized JsonObject findUser(String email) {
        User u = byEmail(email);
        return u == null ? null : full(u, true);
    }

    // ---------------------------------------------------------------- profiles

    synchronized JsonObject nonPsychicProfile(String uuid, String me) {
        User u = user(uuid);
        if (u.psychic()) throw new ApiError(404, "404", "No such non-psychic user");
        return full(u, uuid.equals(me));
    }

    synchronized JsonObject updateProfile(String me, JsonObject b) {
        User u = user(me);
        if (u.psychic()) throw new ApiError(403, "403", "Psychics edit their own profile");
        Profile p = GSON.fromJson(b, Profile.class);
        if (p.gender != null && !p.gender.matches("male|female|unspecified")) throw bad("8", "Gender is invalid");
        if (p.birthDate != null && !p.birthDate.matches("\\d{4}-\\d{2}-\\d{2}")) throw bad("400", "birthDate must be yyyy-MM-dd");
        if (p.birthTime != null && !p.birthTime.matches("(\\d{2}:\\d{2})?")) throw bad("400", "birthTime must be HH:mm");
        if (!blank(p.name)) u.name = p.name.trim();
        Profile q = u.profile;
        if (p.gender != null) q.gender = p.gender;
        if (p.birthDate != null) q.birthDate = p.birthDate;
        if (p.birthTime != null) q.birthTime = p.birthTime;
        if (p.birthCountry != null) q.birthCountry = p.birthCountry;
        if (p.birthCity != null) q.birthCity = p.birthCity;
        if (p.countryISO != null) q.countryISO = p.countryISO;
        if (p.locationCode != null) q.locationCode = p.locationCode;
        return full(u, true);
    }

    synchronized JsonObject psychicProfile(String uuid, String me) {
        User u = user(uuid);
        if (!u.psychic()) throw new ApiError(404, "404", "No such psychic");
        return full(u, uuid.equals(me));
    }

    synchronized JsonObject updatePsychic(String me, JsonObject b) {
        User u = user(me);
        if (!u.psychic()) throw new ApiError(403, "403", "Only psychics have this profile");
        String android = str(b, "perMessageRateAndroid"), ios = str(b, "perMessageRateIOS");
        if (android != null) item(android, "android");
        if (ios != null) item(ios, "ios");
        Profile q = u.profile;
        if (android != null) q.perMessageRateAndroid = android;
        if (ios != null) q.perMessageRateIOS = ios;
        if (str(b, "description") != null) q.description = str(b, "description");
        if (str(b, "services") != null) q.services = str(b, "services");
        q.name = u.name;
        return GSON.toJsonTree(q).getAsJsonObject();
    }

    synchronized JsonObject psychics(int offset, int limit, String order) {
        Comparator<User> by;
        if (order == null || order.equals("rating")) {
            by = Comparator.comparingDouble((User u) -> Double.parseDouble(u.profile.rating)).reversed();
        } else if (order.equals("newest")) {
            by = Comparator.comparing((User u) -> u.joined).reversed();
        } else {
            throw bad("400", "order is rating or newest");
        }
        List<User> list = users.values().stream().filter(User::psychic).sorted(by).collect(Collectors.toList());
        return page(list, offset, limit, u -> full(u, false));
    }

    // ---------------------------------------------------------------- chat

    private Conversation conversation(String uuid, String me) {
        Conversation c = conversations.get(uuid);
        if (c == null) throw new ApiError(404, "4", "Conversation not found");
        if (!c.members.contains(me)) throw new ApiError(403, "403", "Not a participant of this conversation");
        return c;
    }

    private Conversation between(String me, String other) {
        return conversations.values().stream()
                .filter(c -> c.members.contains(me) && c.members.contains(other)).findFirst().orElse(null);
    }

    synchronized JsonObject startConversation(String me, String other) {
        User peer = user(other);
        if (other.equals(me)) throw bad("400", "A conversation needs two people");
        if (peer.psychic() == user(me).psychic()) throw bad("400", "Conversations are between a user and a psychic");
        Conversation c = between(me, other);
        if (c == null) {
            c = new Conversation();
            c.uuid = UUID.randomUUID().toString();
            c.createdAt = now();
            c.members.add(me);
            c.members.add(other);
            conversations.put(c.uuid, c);
        }
        JsonObject o = new JsonObject();
        o.addProperty("uuid", c.uuid);
        return o;
    }

    private JsonObject summary(Conversation c, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", c.uuid);
        JsonArray people = new JsonArray();
        for (String m : c.members) people.add(view(users.get(m), m.equals(me)));
        o.add("participants", people);
        List<Message> seen = c.visibleTo(me);
        if (!seen.isEmpty()) o.add("message", GSON.toJsonTree(seen.get(seen.size() - 1)));
        o.addProperty("read", c.read.getOrDefault(me, true));
        return o;
    }

    private List<Conversation> mine(String me) {
        return conversations.values().stream().filter(c -> c.members.contains(me))
                .sorted(Comparator.comparing((Conversation c) -> {
                    List<Message> seen = c.visibleTo(me);
                    return seen.isEmpty() ? c.createdAt : seen.get(seen.size() - 1).createdAt;
                }).reversed())
                .collect(Collectors.toList());
    }

    synchronized JsonObject conversations(String me, int offset, int limit) {
        return page(mine(me), offset, limit, c -> summary(c, me));
    }

    /** A psychic's conversations whose last message waits for an answer. */
    synchronized JsonObject unanswered(String me, int offset, int limit, boolean skipEmpty) {
        List<Conversation> list = mine(me).stream().filter(c -> {
            List<Message> seen = c.visibleTo(me);
            return seen.isEmpty() ? !skipEmpty : !seen.get(seen.size() - 1).sender.equals(me);
        }).collect(Collectors.toList());
        return page(list, offset, limit, c -> summary(c, me));
    }

    private JsonObject messages(Conversation c, String me, int offset, int limit) {
        List<Message> newestFirst = new ArrayList<>(c.visibleTo(me));
        Collections.reverse(newestFirst);
        JsonObject o = page(newestFirst, offset, limit, GSON::toJsonTree);
        o.addProperty("conversation", c.uuid);
        return o;
    }

    synchronized JsonObject messagesByConversation(String me, String conv, int offset, int limit) {
        return messages(conversation(conv, me), me, offset, limit);
    }

    synchronized JsonObject messagesByUser(String me, String other, int offset, int limit) {
        user(other);
        Conversation c = between(me, other);
        if (c == null) throw new ApiError(404, "4", "No conversation with this user");
        return messages(c, me, offset, limit);
    }

    synchronized JsonObject read(String me, String conv) {
        Conversation c = conversation(conv, me);
        c.read.put(me, true);
        JsonObject o = new JsonObject();
        o.addProperty("conversation", c.uuid);
        o.addProperty("read", true);
        return o;
    }

    /** Wiping empties the conversation for the caller only; the other side keeps its history. */
    synchronized JsonObject wipe(String me, String conv) {
        Conversation c = conversation(conv, me);
        c.cleared.put(me, c.messages.size());
        c.read.put(me, true);
        JsonObject o = new JsonObject();
        o.addProperty("conversation", c.uuid);
        o.addProperty("wiped", true);
        return o;
    }

    synchronized void evaluate(String me, String messageUuid, JsonObject b) {
        String s = str(b, "stars");
        int stars;
        try {
            stars = Integer.parseInt(s);
        } catch (RuntimeException e) {
            throw bad("400", "stars must be 1 to 5");
        }
        if (stars < 1 || stars > 5) throw bad("400", "stars must be 1 to 5");
        for (Conversation c : conversations.values()) {
            for (Message m : c.messages) {
                if (!m.uuid.equals(messageUuid)) continue;
                if (!c.members.contains(me)) throw new ApiError(403, "403", "Not a participant of this conversation");
                User psychic = users.get(m.sender);
                if (m.sender.equals(me) || !psychic.psychic()) throw bad("400", "Only a psychic's answers can be rated");
                if (m.stars != null) psychic.ratings.remove(Double.valueOf(m.stars));
                m.stars = stars;
                psychic.ratings.add((double) stars);
                double mean = psychic.ratings.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                psychic.profile.rating = String.format(Locale.ROOT, "%.1f", mean);
                return;
            }
        }
        throw new ApiError(404, "404", "Message not found");
    }

    /**
     * A chat message from the socket. Users spend a free message, or pay with an item and a
     * receipt when none are left; a psychic's answer turns the paid questions before it into
     * earnings. Returns the stored message.
     */
    synchronized Message send(String me, Map<String, Object> in) {
        Object conv = in.get("conversation"), text = in.get("text");
        Object receiver = in.get("receiverUUID"), itemId = in.get("itemId"), receipt = in.get("receipt");
        Conversation c = conversation(String.valueOf(conv), me);
        if (text == null || String.valueOf(text).trim().isEmpty()) throw bad("400", "Empty message");
        if (receiver != null && (receiver.equals(me) || !c.members.contains(String.valueOf(receiver)))) {
            throw bad("400", "receiverUUID is not the other participant");
        }
        User u = user(me);
        if (!u.psychic()) {
            if (itemId != null && receipt != null) {
                Paid p = new Paid();
                p.asker = me;
                p.item = item(String.valueOf(itemId), null);
                p.receipt = receipt;
                c.pending.add(p);
            } else if (u.freeMessages > 0) {
                u.freeMessages--;
            } else {
                throw new ApiError(402, "37", "No free messages left: a purchase (itemId and receipt) is needed");
            }
        } else {
            for (Paid p : c.pending) {
                JsonObject e = new JsonObject();
                e.add("user", view(users.get(p.asker), false));
                e.add("item", GSON.toJsonTree(p.item));
                e.addProperty("createdAt", now());
                e.addProperty("conversation", c.uuid);
                e.addProperty("psychic", me);
                e.add("receipt", GSON.toJsonTree(p.receipt));
                earnings.add(e);
            }
            c.pending.clear();
        }
        Message m = new Message();
        m.uuid = UUID.randomUUID().toString();
        m.sender = me;
        m.conversation = c.uuid;
        m.text = String.valueOf(text);
        m.createdAt = now();
        c.messages.add(m);
        for (String member : c.members) c.read.put(member, member.equals(me));
        return m;
    }

    synchronized void checkMember(String me, String conv) {
        conversation(conv, me);
    }

    // ---------------------------------------------------------------- shop, earnings, devices

    private Item item(String id, String os) {
        for (Item i : data.items) {
            if (Long.toString(i.id).equals(id.trim()) && (os == null || i.os.equals(os))) return i;
        }
        throw bad("310", "Unknown purchasable item " + id);
    }

    synchronized JsonObject items(String os, int offset, int limit) {
        List<Item> list = data.items.stream().filter(i -> i.os.equals(os)).collect(Collectors.toList());
        return page(list, offset, limit, GSON::toJsonTree);
    }

    synchronized JsonObject earnings(String me, int offset, int limit) {
        if (!user(me).psychic()) throw new ApiError(403, "403", "Only psychics have earnings");
        List<JsonObject> list = earnings.stream().filter(e -> e.get("psychic").getAsString().equals(me))
                .collect(Collectors.toList());
        Collections.reverse(list);
        return page(list, offset, limit, e -> {
            JsonObject o = e.deepCopy();
            o.remove("psychic");
            return o;
        });
    }

    synchronized JsonObject versions(String os) {
        JsonObject o = data.versions.deepCopy();
        if (os != null) {
            JsonArray kept = new JsonArray();
            for (JsonElement v : o.getAsJsonArray("versions")) {
                if (os.equals(str(v.getAsJsonObject(), "os"))) kept.add(v);
            }
            o.add("versions", kept);
        }
        return o;
    }

    synchronized JsonObject addDevice(String me, JsonObject b) {
        String token = str(b, "token");
        if (blank(token)) throw bad("400", "token is required");
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("os", str(b, "os"));
        d.addProperty("model", str(b, "model"));
        d.addProperty("user", me);
        devices.put(token, d);
        return d.deepCopy();
    }

    synchronized void removeDevice(String token) {
        if (devices.remove(token) == null) throw new ApiError(404, "404", "Unknown device token");
    }

    synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices.values());
    }

    // ---------------------------------------------------------------- question ideas

    synchronized JsonObject categories(int offset, int limit) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= data.questionCategories.size(); i++) ids.add(i);
        return page(ids, offset, limit, id -> idName(id, data.questionCategories.get(id - 1).name));
    }

    synchronized JsonObject questions(int category, int offset, int limit) {
        if (category < 1 || category > data.questionCategories.size()) throw new ApiError(404, "404", "No such category");
        List<String> qs = data.questionCategories.get(category - 1).questions;
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) idx.add(i);
        return page(idx, offset, limit, i -> idName(category * 1000 + i + 1, qs.get(i)));
    }

    private static JsonObject idName(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    // ---------------------------------------------------------------- tarot and places

    synchronized JsonArray spreadTypes() {
        JsonArray a = new JsonArray();
        data.spreadTypes.forEach(t -> a.add(t.deepCopy()));
        return a;
    }

    private JsonObject drawn(Card card, boolean reversed, String slot) {
        String meaning = reversed ? card.reversed : card.upright;
        JsonObject tarot = new JsonObject();
        tarot.addProperty("uuid", UUID.nameUUIDFromBytes(card.name.getBytes(StandardCharsets.UTF_8)).toString());
        tarot.addProperty("name", card.name);
        tarot.addProperty("nameEnglish", card.name);
        tarot.addProperty("type", reversed ? "reversed" : "upright");
        JsonObject o = new JsonObject();
        o.addProperty("uuid", UUID.randomUUID().toString());
        o.addProperty("smallText", meaning);
        o.addProperty("description", card.name + (reversed ? " reversed" : " upright")
                + (slot == null ? "" : " in the place of " + slot) + " speaks of " + meaning.toLowerCase(Locale.ROOT) + ".");
        o.add("tarotCard", tarot);
        return o;
    }

    synchronized JsonObject spread(String spreadUuid, int amount) {
        JsonObject type = data.spreadTypes.stream().filter(t -> str(t, "uuid").equals(spreadUuid)).findFirst()
                .orElseThrow(() -> new ApiError(404, "404", "Unknown spread type"));
        if (amount < 1 || amount > data.deck.size()) throw bad("400", "cardAmount must be 1 to " + data.deck.size());
        List<Card> deck = new ArrayList<>(data.deck);
        Collections.shuffle(deck, random);
        JsonArray slots = type.getAsJsonArray("slots");
        JsonArray cards = new JsonArray();
        for (int i = 0; i < amount; i++) {
            String slot = slots.size() == 0 ? null : slots.get(i < slots.size() ? i : 0).getAsString();
            cards.add(drawn(deck.get(i), random.nextBoolean(), slot));
        }
        JsonObject o = new JsonObject();
        o.add("cards", cards);
        o.add("slots", slots.deepCopy());
        return o;
    }

    /** One card decides: upright answers Yes, reversed answers No. */
    synchronized JsonObject yesNo() {
        Card card = data.deck.get(random.nextInt(data.deck.size()));
        boolean reversed = random.nextBoolean();
        JsonObject o = drawn(card, reversed, null);
        o.addProperty("answer", reversed ? "No" : "Yes");
        return o;
    }

    synchronized JsonArray countryStateOptions() {
        JsonArray a = new JsonArray();
        for (JsonObject c : data.countries) {
            JsonObject o = c.deepCopy();
            if (!o.has("states")) o.add("states", new JsonArray());
            a.add(o);
        }
        return a;
    }

    synchronized JsonArray findCountry(String q) {
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        for (JsonObject c : data.countries) {
            String name = str(c, "name");
            if (name.toLowerCase(Locale.ROOT).contains(needle)) a.add(place(str(c, "value"), name, null));
            if (c.has("states")) {
                for (JsonElement s : c.getAsJsonArray("states")) {
                    String sn = str(s.getAsJsonObject(), "name");
                    if (sn.toLowerCase(Locale.ROOT).contains(needle)) a.add(place(str(s.getAsJsonObject(), "value"), sn, name));
                }
            }
        }
        return a;
    }

    private static JsonObject place(String value, String name, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("name", name);
        if (info != null) o.addProperty("info", info);
        return o;
    }

    synchronized JsonArray findCity(String iso, String q) {
        if (blank(iso)) throw bad("400", "countryISO is required");
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        for (City c : data.cities) {
            boolean inCountry = c.countryISO.equalsIgnoreCase(iso)
                    || c.countryISO.toUpperCase(Locale.ROOT).startsWith(iso.toUpperCase(Locale.ROOT) + "-");
            if (inCountry && c.name.toLowerCase(Locale.ROOT).startsWith(needle)) {
                JsonObject o = new JsonObject();
                o.addProperty("LocationCode", c.locationCode);
                o.addProperty("NameWithRegion", c.name + ", " + c.region);
                a.add(o);
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- horoscope

    synchronized JsonObject horoscope(int sign, LocalDate date) {
        Horoscope h = data.horoscope;
        if (sign < 1 || sign > h.signs.size()) throw bad("400", "SGN must be 1 to " + h.signs.size());
        String name = h.signs.get(sign - 1);
        LocalDate week = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate month = date.withDayOfMonth(1);
        JsonObject o = new JsonObject();
        o.addProperty("sign", name);
        o.add("daily", period(name, date, new String[]{"dailyHoroscope", "loveHoroscope", "dailyMoneyHoroscope", "dailyCareerHoroscope"}));
        o.add("weekly", period(name, week, new String[]{"weeklyHoroscope", "weeklyLoveHoroscope", "weeklyMoneyHoroscope", "weeklyCareerHoroscope"}));
        o.add("monthly", period(name, month, new String[]{"monthlyGeneralHoroscope", "monthlyLoveHoroscope", "monthlyMoneyHoroscope", "monthlyCareerHoroscope"}));
        return o;
    }

    /** Each sign and period gets its texts from the pools, picked by a stable hash of both. */
    private JsonObject period(String sign, LocalDate start, String[] keys) {
        Horoscope h = data.horoscope;
        List<List<String>> pools = List.of(h.general, h.love, h.money, h.career);
        JsonObject o = new JsonObject();
        for (int i = 0; i < keys.length; i++) {
            List<String> pool = pools.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("date", DOTTED.format(start));
            item.addProperty("text", pool.get(Math.floorMod((sign + "|" + start + "|" + keys[i]).hashCode(), pool.size())));
            o.add(keys[i], item);
        }
        return o;
    }

    // ---------------------------------------------------------------- vibes

    private JsonObject vibe(int id) {
        for (JsonObject v : data.vibes) {
            if (v.get("id").getAsInt() != id) continue;
            JsonObject o = v.deepCopy();
            for (String k : new String[]{"itemAndroid", "itemIOS"}) {
                if (o.has(k)) o.add(k, GSON.toJsonTree(item(o.get(k).getAsString(), null)));
            }
            return o;
        }
        throw new ApiError(404, "404", "No such vibe");
    }

    synchronized JsonArray vibes() {
        JsonArray a = new JsonArray();
        data.vibes.forEach(v -> a.add(vibe(v.get("id").getAsInt())));
        return a;
    }

    private JsonObject userVibe(UserVibe uv) {
        JsonObject o = GSON.toJsonTree(uv).getAsJsonObject();
        o.add("vibe", vibe(uv.vibe));
        return o;
    }

    /** A bought vibe. There is no push channel here, so it counts as notified at once. */
    synchronized JsonObject buyVibe(String me, JsonObject b) {
        String vibeId = str(b, "vibeId"), itemId = str(b, "itemId"), receipt = str(b, "receipt");
        if (blank(vibeId)) throw bad("400", "vibeId is required");
        if (blank(receipt) || receipt.trim().equals("null")) throw bad("310", "A purchase receipt is required");
        UserVibe uv = new UserVibe();
        uv.vibe = Integer.parseInt(vibeId.trim());
        vibe(uv.vibe);
        if (itemId != null) item(itemId, null);
        uv.id = userVibes.size() + 1;
        uv.user = me;
        uv.notified = true;
        uv.receipt = receipt;
        userVibes.add(uv);
        return userVibe(uv);
    }

    synchronized JsonArray userVibes(String me, Boolean acknowledged, Boolean notified, Integer limit, Integer offset) {
        List<UserVibe> list = userVibes.stream().filter(v -> v.user.equals(me)
                && (acknowledged == null || v.acknowledged == acknowledged)
                && (notified == null || v.notified == notified)).collect(Collectors.toList());
        int from = offset == null ? 0 : Math.min(offset, list.size());
        int to = limit == null ? list.size() : Math.min(from + limit, list.size());
        JsonArray a = new JsonArray();
        list.subList(from, to).forEach(v -> a.add(userVibe(v)));
        return a;
    }

    synchronized JsonObject ackVibe(String me, int id) {
        UserVibe uv = userVibes.stream().filter(v -> v.id == id && v.user.equals(me)).findFirst()
                .orElseThrow(() -> new ApiError(404, "404", "No such vibe of this user"));
        uv.acknowledged = true;
        JsonObject o = GSON.toJsonTree(uv).getAsJsonObject();
        o.addProperty("vibe", uv.vibe);
        return o;
    }
}
