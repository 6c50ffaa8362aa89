/*
 * Stand-in of the conference backend, for the tests only (not the real service). It answers the
 * app's calls from the state in State: https://sef.conference-host.example/sef/... (Basic auth)
 * and https://configuration-bucket.example/env.json on 127.0.0.1:443 and, on 127.0.0.1:80 for any
 * host, Availability.txt, the images and small pages for the program and voting URLs.
 * Start: Backend.start() in the test JVM (once; later calls return the running instance), with
 * -Djdk.net.hosts.file=stubs/hosts so that the host names resolve to 127.0.0.1.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.State.Event;
import standin.State.Message;
import standin.State.Participant;

public final class Backend {

    private static final String GUEST = "anyone@guest.example";
    private static final String SERVERS_KEY = "standin.backend.servers";
    private static final Pattern CARDCODE_ROUTE =
            Pattern.compile("GET /(contacts|messages)/(\\d+)(/picture|/profilepicture)?");
    private static final String[] PROFILE_FIELDS = {"title", "firstname", "lastname", "function", "phone",
        "mobile", "email", "company", "poBox", "street", "zip", "city", "country", "industry", "export", "size",
        "revenue"};

    private static Backend instance;

    private final Path dir;
    private final State state = new State();

    private Backend(Path dir) {
        this.dir = dir;
        reset();
    }

    public static synchronized Backend start() {
        if (instance == null) {
            String base = System.getProperty("basedir", System.getProperty("user.dir"));
            instance = new Backend(Paths.get(base, "stubs", "backend"));
        }
        try {
            instance.serve();
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in could not start", e);
        }
        return instance;
    }

    /** Puts the state back to the data file's seed. */
    public void reset() {
        synchronized (state) {
            try {
                state.seed(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The live state; synchronize on it when changing it while the app runs. */
    public State state() {
        return state;
    }

    // --- Servers ------------------------------------------------------------------------------

    /**
     * The two servers exist once per JVM and are kept in the system properties, because
     * Robolectric may load this class once per sandbox: each start() points them at its instance.
     */
    private void serve() throws Exception {
        synchronized (System.getProperties()) {
            HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS_KEY);
            if (servers == null) {
                servers = new HttpServer[] {httpsServer(), HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)};
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-standin");
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer server : servers) {
                    server.setExecutor(pool);
                    server.createContext("/", exchange -> exchange.close());
                    server.start();
                }
                System.getProperties().put(SERVERS_KEY, servers);
            }
            servers[0].removeContext("/");
            servers[0].createContext("/", handler(true));
            servers[1].removeContext("/");
            servers[1].createContext("/", handler(false));
        }
    }

    /** TLS from Conscrypt: Robolectric puts it first among the providers of the test JVM. */
    private HttpsServer httpsServer() throws Exception {
        Provider conscrypt = Conscrypt.newProvider();
        char[] password = "secret".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", conscrypt);
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", conscrypt);
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private HttpHandler handler(boolean api) {
        return exchange -> {
            Reply reply;
            try {
                byte[] body = readAll(exchange.getRequestBody());
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                synchronized (state) {
                    reply = api ? api(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body)
                            : web(method, path);
                }
            } catch (RuntimeException e) { // unreadable request body
                System.err.println("backend stand-in: " + exchange.getRequestURI() + ": " + e);
                reply = status(400);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sef\"");
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
            exchange.close();
        };
    }

    // --- http://*:80 --------------------------------------------------------------------------

    private Reply web(String method, String path) throws IOException {
        if (!method.equals("GET")) {
            return status(404);
        }
        if (path.equals("/Availability.txt")) {
            return new Reply(200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
        }
        if (path.matches("/images/[\\w.-]+\\.png") && Files.isRegularFile(dir.resolve(path.substring(1)))) {
            return new Reply(200, "image/png", Files.readAllBytes(dir.resolve(path.substring(1))));
        }
        if (path.startsWith("/program/") || path.startsWith("/sef/vote-ui/")) {
            String name = path.replace("&", "&amp;").replace("<", "&lt;");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head><body><h1>" + name + "</h1><p>Page of the backend stand-in.</p></body></html>";
            return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return status(404);
    }

    // --- https://sef.conference-host.example/sef/... and https://configuration-bucket.example --

    private Reply api(String method, String path, String authorization, byte[] body) {
        if (method.equals("GET") && path.equals("/env.json")) {
            return json(state.env);
        }
        if (!path.startsWith("/sef/")) {
            return status(404);
        }
        String route = method + " " + path.substring(4);
        String[] login = credentials(authorization);
        boolean guest = login != null && login[0].equals(GUEST) && login[1].equals(GUEST);
        Participant me = null;
        for (Participant p : state.participants) {
            if (login != null && p.active && p.email.equalsIgnoreCase(login[0]) && login[1].equals(p.password)) {
                me = p;
            }
        }
        if (me == null && !guest) {
            return status(401);
        }
        switch (route) {
            case "GET /sefinfos":
                return json(obj("sefInfos", state.sefInfos));
            case "GET /filters/contacts":
                return json(state.filters);
            case "GET /beacons":
                return json(obj("beacons", state.beacons));
            case "POST /registration":
                return register(parse(body));
            case "POST /registration/resetpassword":
                return resetPassword(parse(body));
            default:
                break;
        }
        if (me == null) {
            return status(401);
        }
        Matcher m = CARDCODE_ROUTE.matcher(route);
        if (m.matches()) {
            long cardcode = Long.parseLong(m.group(2));
            if (m.group(1).equals("messages")) {
                return conversation(me, cardcode);
            }
            Participant p = participant(cardcode);
            if (p == null) {
                return status(404);
            }
            byte[] picture = state.pictures.get(cardcode);
            if (m.group(3) == null) {
                return json(obj("contactDetail", contactDetail(p, me)));
            } else if (m.group(3).equals("/picture")) {
                return json(obj("data", picture == null ? null : Base64.getEncoder().encodeToString(picture)));
            }
            return picture == null ? status(404) : new Reply(200, "image/png", picture);
        }
        switch (route) {
            case "GET /logintest":
                return json(obj("username", me.email, "role", me.role, "cardcode", me.cardcode, "timestamp", new Date()));
            case "POST /profile/password":
                return changePassword(me, parse(body));
            case "GET /contacts":
                List<JsonObject> headers = new ArrayList<>();
                for (Participant p : state.participants) {
                    if (p.active) {
                        headers.add(contactHeader(p, me));
                    }
                }
                return json(obj("contactHeaders", headers));
            case "GET /messages":
                return messageHeaders(me);
            case "POST /messages/send":
                return sendMessage(me, parse(body));
            case "POST /calendar/acceptAppointmentFromMessage":
                return answerMeetingRequest(me, parse(body));
            case "GET /calendar":
                return calendar(me);
            case "POST /profile":
                return updateProfile(me, parse(body));
            case "GET /profile/privacy":
                return json(obj("privacySettings", me.privacy));
            case "PUT /profile/privacy":
                me.privacy = notNull(State.GSON.fromJson(parse(body), State.Privacy.class));
                return ok();
            case "PUT /profile/picture":
                if (body.length == 0) {
                    return status(400);
                }
                state.pictures.put(me.cardcode, body);
                return ok();
            case "PUT /pushregistration":
                state.pushRegistrations.put(me.cardcode,
                        notNull(State.GSON.fromJson(parse(body), State.PushRegistration.class)));
                return ok();
            case "POST /beacons":
                State.Sighting sighting = notNull(State.GSON.fromJson(parse(body), State.Sighting.class));
                sighting.cardcode = me.cardcode;
                state.sightings.add(sighting);
                return ok();
            default:
                return status(404);
        }
    }

    private Reply register(JsonObject in) {
        String email = string(in, "email");
        String token = string(in, "token");
        Participant invited = null;
        for (Participant p : state.participants) {
            if (token != null && token.trim().equalsIgnoreCase(p.invitationCode)) {
                invited = p;
            }
        }
        String status = invited == null ? "TOKEN_ERROR"
                : !invited.email.equalsIgnoreCase(email) ? "TOKEN_EMAIL_ERROR"
                : invited.active ? "ALREADY_ACTIVE" : "NO_ERRORS";
        if (status.equals("NO_ERRORS")) {
            invited.active = true;
            invited.password = string(in, "password");
        }
        return json(status.equals("NO_ERRORS") ? 200 : 400,
                obj("registrationResponse", obj("participant", true, "statusCode", status)));
    }

    private Reply resetPassword(JsonObject in) {
        String email = string(in, "email");
        for (Participant p : state.participants) {
            if (p.email.equalsIgnoreCase(email)) {
                state.passwordResets.add(email);
                return ok();
            }
        }
        return status(404);
    }

    private Reply changePassword(Participant me, JsonObject in) {
        String password = string(in, "newPassword");
        if (password == null || password.isEmpty()) {
            return status(400);
        }
        me.password = password;
        return ok();
    }

    private Reply updateProfile(Participant me, JsonObject in) {
        for (String field : PROFILE_FIELDS) {
            String value = string(in, field);
            if (value != null) {
                try {
                    Participant.class.getField(field).set(me, value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ok();
    }

    // --- Contacts: phone, mobile and e-mail only where the owner's privacy releases them ---------

    private static boolean released(Participant owner, Participant viewer, boolean item) {
        return owner == viewer || item && (owner.privacy.extendedToAllParticipants
                || viewer.role.equals("CEO") || viewer.role.equals("POWERPRENEUR"));
    }

    private JsonObject contactHeader(Participant p, Participant viewer) {
        return obj("title", p.title, "firstname", p.firstname, "lastname", p.lastname, "company", p.company,
                "function", p.function,
                "email", released(p, viewer, p.privacy.email) ? p.email : null,
                "phone", released(p, viewer, p.privacy.phone) ? p.phone : null,
                "mobile", released(p, viewer, p.privacy.handy) ? p.mobile : null,
                "industry", p.industry, "revenue", p.revenue, "export", p.export, "size", p.size,
                "cardcode", p.cardcode, "availableForMessaging", p.availableForMessaging,
                "hasImage", state.pictures.containsKey(p.cardcode), "isVisible", p.isVisible);
    }

    private JsonObject contactDetail(Participant p, Participant viewer) {
        return obj("title", p.title, "firstname", p.firstname, "lastname", p.lastname, "function", p.function,
                "phone", released(p, viewer, p.privacy.phone) ? p.phone : null,
                "mobile", released(p, viewer, p.privacy.handy) ? p.mobile : null,
                "email", released(p, viewer, p.privacy.email) ? p.email : null,
                "company", p.company, "poBox", p.poBox, "street", p.street, "zip", p.zip, "city", p.city,
                "country", p.country, "cardcode", p.cardcode);
    }

    private Participant participant(long cardcode) {
        for (Participant p : state.participants) {
            if (p.active && p.cardcode == cardcode) {
                return p;
            }
        }
        return null;
    }

    // --- Messages and agenda --------------------------------------------------------------------

    /** The caller's messages, oldest first. */
    private List<Message> messagesOf(Participant me) {
        List<Message> mine = new ArrayList<>();
        for (Message m : state.messages) {
            if (m.from == me.cardcode || m.to == me.cardcode) {
                mine.add(m);
            }
        }
        mine.sort(Comparator.comparing((Message m) -> m.timestamp));
        return mine;
    }

    private Reply messageHeaders(Participant me) {
        Map<Long, Message> newest = new LinkedHashMap<>();
        for (Message m : messagesOf(me)) {
            newest.put(m.from == me.cardcode ? m.to : m.from, m);
        }
        List<JsonObject> headers = new ArrayList<>();
        for (Map.Entry<Long, Message> e : newest.entrySet()) {
            headers.add(obj("cardcodeOther", e.getKey(), "timestamp", e.getValue().timestamp,
                    "lastMessage", e.getValue().body));
        }
        return json(obj("messageHeaders", headers));
    }

    /** The conversation with the partner, oldest first; the partner's messages become read. */
    private Reply conversation(Participant me, long partner) {
        List<JsonObject> messages = new ArrayList<>();
        for (Message m : messagesOf(me)) {
            if (m.from == partner || m.to == partner) {
                boolean incoming = m.from == partner;
                m.read |= incoming;
                messages.add(obj("id", m.id, "body", m.body, "timestamp", m.timestamp, "date", m.date,
                        "location", m.location, "incomming", incoming, "messageRead", m.read));
            }
        }
        return json(obj("messages", messages));
    }

    private Reply sendMessage(Participant me, JsonObject in) {
        JsonElement to = in.get("cardcodeTo");
        if (to == null || to.isJsonNull() || participant(to.getAsLong()) == null) {
            return status(404);
        }
        long nextId = 1;
        for (Message m : state.messages) {
            nextId = Math.max(nextId, Long.parseLong(m.id) + 1);
        }
        Message m = new Message();
        m.id = String.valueOf(nextId);
        m.from = me.cardcode;
        m.to = to.getAsLong();
        m.body = string(in, "body");
        m.timestamp = new Date();
        m.date = State.parseDate(string(in, "date"));
        m.location = string(in, "location");
        state.messages.add(m);
        return ok();
    }

    /** Accepted: a 30-minute meeting in both agendas, correlated by the request's message id. */
    private Reply answerMeetingRequest(Participant me, JsonObject in) {
        String id = string(in, "messageId");
        boolean accepted = in.has("accepted") && in.get("accepted").getAsBoolean();
        for (Message m : state.messages) {
            if (m.id.equals(id) && m.to == me.cardcode && m.date != null) {
                Participant sender = participant(m.from);
                if (accepted && !Boolean.TRUE.equals(m.accepted) && sender != null) {
                    addMeeting(me, sender, m);
                    addMeeting(sender, me, m);
                }
                m.accepted = accepted;
                return ok();
            }
        }
        return status(404);
    }

    private void addMeeting(Participant owner, Participant other, Message request) {
        Event e = new Event();
        e.cardcode = owner.cardcode;
        e.start = request.date;
        e.end = new Date(request.date.getTime() + 30 * 60 * 1000L);
        e.title = "Meeting with " + other.name();
        e.location = request.location;
        e.eventCorrelationId = request.id;
        state.events.add(e);
    }

    private Reply calendar(Participant me) {
        List<Event> mine = new ArrayList<>();
        for (Event e : state.events) {
            if (e.cardcode == me.cardcode) {
                mine.add(e);
            }
        }
        List<JsonObject> events = new ArrayList<>();
        for (Event e : mine) {
            events.add(obj("start", e.start, "end", e.end, "title", e.title, "location", e.location,
                    "eventCorrelationId", e.eventCorrelationId));
        }
        return json(obj("events", events));
    }

    // --- Helpers --------------------------------------------------------------------------------

    /** A JSON object of the given key/value pairs; null values are left out. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.add((String) keysAndValues[i], State.GSON.toJsonTree(keysAndValues[i + 1]));
            }
        }
        return o;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8",
                State.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply ok() {
        return status(200);
    }

    private static Reply status(int status) {
        return json(status, new JsonObject());
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalArgumentException("empty body");
        }
        return value;
    }

    /** {user, password} from a Basic Authorization header, or null. */
    private static String[] credentials(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
