// Stand-in for the band's server of the Backstage app: everything it holds, in memory. Tests may
// read it (BackstageServer.store()); the server alone changes it.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Store {

    public static final class User {
        public long id;
        public String name, email, password, role, gender, likes, status, location, birthday;
        public String avatarId, pushRegistrationId, city, country, state, subAdministrativeArea;
        public Double latitude, longitude;
        public long age, profileViews, loginTime;
        /** The first band post id and the first notification id that the user has not seen yet. */
        public long bandSeen, feedSeen;
        public final List<Comment> comments = new ArrayList<>();

        /** The label the app shows as the user's GPS location: city and country. */
        public String gpsLocation() {
            return label(city, country);
        }
    }

    public static final class Comment {
        public long id, created;
        public String text;
        public User from;
    }

    public static final class Spark {
        public long id, created, viewCount;
        /** text, image, audio or video. */
        public String type, description, gpsLocation, mime, file, duration, tags;
        public User from;
        /** The recipient of a private message, else null. */
        public User to;
        public boolean band, read;
        public Double latitude, longitude;
        public final Map<User, Integer> ratings = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Event {
        public long id, started, closed;
        public String description, message, externalLink;
        public final Set<User> participants = new LinkedHashSet<>(), confirmed = new LinkedHashSet<>();
        /** Where each confirmed user checked in: latitude, longitude. */
        public final Map<User, double[]> checkIns = new HashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Album {
        public long id, released;
        public String name, artistName, description, buyUrl, lastEditedBy;
        public final List<Song> songs = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();

        /** The mean of its rated songs' averages, 0 when none is rated. */
        public double rating() {
            return songs.stream().filter(s -> !s.ratings.isEmpty()).mapToDouble(s -> average(s.ratings)).average().orElse(0);
        }
    }

    public static final class Song {
        public long id;
        public int number;
        public String name, buyUrl, lyrics, lastEditedBy;
        public Album album;
        public final Map<User, Integer> ratings = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    /** What a user did: 16 status change, 17 post sent, 18 post comment, 19 profile comment. */
    public static final class Activity {
        public long id, created;
        public int type;
        public String text;
        public User actor, targetUser;
        public Spark spark;
    }

    public static final class Report {
        public Spark spark;
        public User by;
        public String reason;
        public long created;
    }

    public static final class File {
        public final byte[] bytes;
        public final String mime;

        File(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    public String bandName;
    public int dontAllowBandPrivate, janrainEnabled;
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Spark> sparks = new LinkedHashMap<>();
    public final Map<Long, Event> events = new LinkedHashMap<>();
    public final Map<Long, Album> albums = new LinkedHashMap<>();
    public final Map<Long, Song> songs = new LinkedHashMap<>();
    public final List<Activity> activities = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Session cookie value to user. */
    public final Map<String, User> sessions = new HashMap<>();
    /** Media files by name, served under http://media.example/app1/files/. */
    public final Map<String, File> files = new HashMap<>();
    /** Avatar images by avatarId. */
    public final Map<String, byte[]> avatars = new HashMap<>();
    private long nextId = 1000;

    long newId() {
        return nextId++;
    }

    /** The id the next new object gets; every object made so far has a lower one. */
    long nextId() {
        return nextId;
    }

    /** The real time: Robolectric's sandbox would turn a call of System.currentTimeMillis here into its paused clock. */
    static long now() {
        return java.time.Clock.systemUTC().millis();
    }

    public boolean isOnline(User u) {
        return sessions.containsValue(u);
    }

    User userByLogin(String login) {
        for (User u : users.values()) {
            if (login.equalsIgnoreCase(u.name) || login.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    // ---- changes, shared by the seed and the commands ----

    Comment comment(List<Comment> to, User from, String text, long created) {
        Comment c = new Comment();
        c.id = newId();
        c.from = from;
        c.text = text;
        c.created = created;
        to.add(c);
        return c;
    }

    Activity log(int type, User actor, String text, Spark spark, User target, long created) {
        Activity a = new Activity();
        a.id = newId();
        a.type = type;
        a.actor = actor;
        a.text = text;
        a.spark = spark;
        a.targetUser = target;
        a.created = created;
        activities.add(a);
        return a;
    }

    void addSpark(Spark s) {
        sparks.put(s.id, s);
        log(17, s.from, s.description, s, s.to, s.created);
    }

    void commentSpark(Spark s, User from, String text, long created) {
        log(18, from, comment(s.comments, from, text, created).text, s, s.from, created);
    }

    void commentProfile(User on, User from, String text, long created) {
        log(19, from, comment(on.comments, from, text, created).text, null, on, created);
    }

    void setStatus(User u, String status, long created) {
        u.status = status;
        log(16, u, status, null, null, created);
    }

    // ---- queries ----

    static final Comparator<Spark> NEWEST = Comparator.comparingLong((Spark s) -> s.created).thenComparingLong(s -> s.id).reversed();

    List<Spark> sparks(Predicate<Spark> filter, Comparator<Spark> order) {
        return sparks.values().stream().filter(filter).sorted(order.thenComparing(NEWEST)).collect(Collectors.toList());
    }

    static List<Comment> newestFirst(List<Comment> comments) {
        return comments.stream().sorted(Comparator.comparingLong((Comment c) -> c.created).thenComparingLong(c -> c.id).reversed())
                .collect(Collectors.toList());
    }

    static long total(Map<User, Integer> ratings) {
        return ratings.values().stream().mapToLong(Integer::longValue).sum();
    }

    static double average(Map<User, Integer> ratings) {
        return ratings.isEmpty() ? 0 : (double) total(ratings) / ratings.size();
    }

    static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = Math.max(0, page) * pageSize;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    static int pageCount(int items, int pageSize) {
        return Math.max(1, (items + pageSize - 1) / pageSize);
    }

    static String label(String... parts) {
        String s = java.util.Arrays.stream(parts).filter(p -> p != null && !p.isEmpty()).collect(Collectors.joining(", "));
        return s.isEmpty() ? null : s;
    }

    static <T> List<T> list(Collection<T> c) {
        return new ArrayList<>(c);
    }
}
