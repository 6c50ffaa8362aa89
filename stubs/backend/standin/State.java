/*
 * Stand-in of the conference backend, for the tests only (not the real service): the data it
 * serves, seeded from stubs/backend/data.json and images/. Start: Backend.start() in the test JVM
 * (run with -Djdk.net.hosts.file=stubs/hosts); tests read and change this state through
 * Backend.start().state(), synchronized on it, as the server's handlers are.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class State {

    /** env.json: event codes that are running, need an app update, or are out of service. */
    public static class Env {
        public List<String> available = new ArrayList<>();
        public List<String> newversion = new ArrayList<>();
        public List<String> offline = new ArrayList<>();
    }

    /** Which contact items a participant releases; "handy" is the mobile number. */
    public static class Privacy {
        public boolean phone, handy, email, extendedToAllParticipants;
    }

    public static class Participant {
        public long cardcode;
        public String title, firstname, lastname, company, function, email, phone, mobile;
        public String street, poBox, zip, city, country;
        /** CEO, POWERPRENEUR or TEILNEHMER. */
        public String role;
        public String invitationCode;
        public boolean active;
        /** Set for active participants (and by registration). */
        public String password;
        /** Category codes: filterValues of the filters Industry, Export, Size and Turnover. */
        public String industry, export, size, revenue;
        public boolean availableForMessaging, isVisible;
        /** Seed picture file in images/; the current pictures are in State.pictures. */
        public String picture;
        public Privacy privacy = new Privacy();

        public String name() {
            return firstname + " " + lastname;
        }
    }

    /** A message from one cardcode to another; date and location only for meeting requests. */
    public static class Message {
        public String id;
        public long from, to;
        public String body;
        public Date timestamp, date;
        public String location;
        /** Set when the recipient opens the conversation. */
        public boolean read;
        /** The recipient's answer to a meeting request, null while unanswered. */
        public Boolean accepted;
    }

    /** An agenda entry of one participant: a booking, or a meeting with its message id. */
    public static class Event {
        public long cardcode;
        public Date start, end;
        public String title, location, eventCorrelationId;
    }

    public static class Beacon {
        public String beaconId;
        public int major, minor;
    }

    /** A beacon sighting as the app reports it, with the reporting participant's cardcode. */
    public static class Sighting extends Beacon {
        public long cardcode;
        public Date currentdate;
        public String language;
    }

    public static class PushRegistration {
        public String client, appVersion, language, token;
    }

    public Env env;
    public List<Participant> participants;
    /** FilterConfig as served: {"contactFilters":[...]}. */
    public JsonObject filters;
    /** Program tiles as served, null entry included. */
    public JsonArray sefInfos;
    public List<Event> events;
    public List<Beacon> beacons;
    public List<Message> messages;
    /** Current profile pictures (PNG bytes) by cardcode. */
    public Map<Long, byte[]> pictures;
    /** E-mails of the password-reset requests, in order. */
    public List<String> passwordResets;
    public Map<Long, PushRegistration> pushRegistrations;
    public List<Sighting> sightings;

    /** Sets every field from the data file in dir (dates there are Zurich time without zone). */
    void seed(Path dir) throws IOException {
        State s;
        try (Reader in = Files.newBufferedReader(dir.resolve("data.json"), StandardCharsets.UTF_8)) {
            s = GSON.fromJson(in, State.class);
        }
        env = s.env;
        participants = s.participants;
        filters = s.filters;
        sefInfos = s.sefInfos;
        events = s.events;
        beacons = s.beacons;
        messages = s.messages;
        pictures = new HashMap<>();
        for (Participant p : participants) {
            if (p.picture != null) {
                pictures.put(p.cardcode, Files.readAllBytes(dir.resolve("images").resolve(p.picture)));
            }
        }
        passwordResets = new ArrayList<>();
        pushRegistrations = new HashMap<>();
        sightings = new ArrayList<>();
    }

    // --- Dates: written as the app parses them ("yyyy-MM-dd HH:mm:ss z", Locale.US, Zurich) ---

    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss z";

    static String formatDate(Date date) {
        return dateFormat(DATE_PATTERN).format(date);
    }

    /** Reads the pattern with a zone name (CEST) or offset (+0200), or without a zone as Zurich time. */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : new String[] {DATE_PATTERN, "yyyy-MM-dd HH:mm:ss"}) {
            ParsePosition pos = new ParsePosition(0);
            Date date = dateFormat(pattern).parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        throw new JsonParseException("Unreadable date: " + text);
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        return format;
    }

    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            out.value(formatDate(date));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return parseDate(in.nextString());
        }
    }.nullSafe()).create();
}
