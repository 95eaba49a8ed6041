// Stand-in for the band's server of the Backstage app (its XML API, avatars, thumbnails and media
// files), which cannot be had here. It listens on port 80 of the address stubs/hosts gives its names,
// starts from stubs/server/seed.xml and computes every answer from the seed and what clients sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackstageServer {
    static final String COOKIE = "BACKSTAGE_SESSION";
    private static final Pattern THUMB = Pattern.compile("/(app1|service1)/api/mediathumb/(\\d+)x(\\d+)(c?)/(\\d+)(\\.jpg)?");
    private static final Map<String, Comparator<Store.Spark>> SORTS = Map.of(
            "Newest", (a, b) -> 0,
            "MostCommented", Comparator.comparingInt((Store.Spark s) -> s.comments.size()).reversed(),
            "MostRated", Comparator.comparingDouble((Store.Spark s) -> Store.average(s.ratings)).reversed()
                    .thenComparing(Comparator.comparingInt((Store.Spark s) -> s.ratings.size()).reversed()),
            "MostViewed", Comparator.comparingLong((Store.Spark s) -> s.viewCount).reversed());

    /** System property that holds this JVM's one HttpServer, and the handler now serving it. */
    private static final String SERVER = "standin.BackstageServer", HANDLER = SERVER + ".handler";
    private static final HttpHandler handler = BackstageServer::handle;
    private static Store store;

    /**
     * Starts the server once in this JVM, on port 80 of api.fanportal.example's address (stubs/hosts), with the seed loaded. Robolectric loads
     * this class once per sandbox, so the server is kept in the system properties and the latest
     * copy to start or reset takes over its requests.
     */
    public static synchronized void ensureStarted() {
        if (store == null) {
            store = Seed.load();
        }
        Map<Object, Object> jvm = System.getProperties();
        synchronized (jvm) {
            HttpServer server = (HttpServer) jvm.get(SERVER);
            if (server == null) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.fanportal.example"), 80), 50);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot listen on api.fanportal.example:80", e);
                }
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backstage-standin");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                jvm.put(SERVER, server);
            }
            if (jvm.get(HANDLER) != handler) {
                if (jvm.get(HANDLER) != null) {
                    server.removeContext("/");
                }
                server.createContext("/", handler);
                jvm.put(HANDLER, handler);
            }
        }
    }

    /** Drops all state, sessions included, and loads the seed again. */
    public static synchronized void reset() {
        store = Seed.load();
        ensureStarted();
    }

    /** What the server holds, for tests to read. */
    public static synchronized Store store() {
        return store;
    }

    /** Ends every session, as if they had expired. */
    public static synchronized void expireSessions() {
        store.sessions.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Backstage server stand-in listening on api.fanportal.example:80");
        Thread.currentThread().join();
    }

    /** One answer: status, content type, body and an optional Set-Cookie value. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An answer given as the error form the app reads. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (BackstageServer.class) {
                reply = route(x, body);
            }
        } catch (Failure f) {
            reply = Reply.xml(Xml.error(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.cookie != null) {
            x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/");
        }
        x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(HttpExchange x, byte[] body) {
        String path = x.getRequestURI().getPath();
        Matcher thumb = THUMB.matcher(path);
        if (thumb.matches()) {
            Store.File f = store.files.get(thumb.group(5) + ".jpg");
            int w = Integer.parseInt(thumb.group(2)), h = Integer.parseInt(thumb.group(3));
            return f == null || w == 0 || h == 0 ? notFound()
                    : new Reply(200, "image/jpeg", Media.scaled(f.bytes, w, h, !thumb.group(4).isEmpty()));
        }
        if (path.startsWith("/app1/files/")) {
            Store.File f = store.files.get(path.substring("/app1/files/".length()));
            return f == null ? notFound() : new Reply(200, f.mime, f.bytes);
        }
        if (path.startsWith("/backstage1/api/avatarthumb/")) {
            byte[] avatar = store.avatars.get(path.substring("/backstage1/api/avatarthumb/".length()));
            return avatar == null ? notFound() : new Reply(200, "image/jpeg", avatar);
        }
        if (!path.startsWith("/backstage1/api/")) {
            return notFound();
        }
        String[] command = path.substring("/backstage1/api/".length()).split("/", 2);
        Request r = new Request(command[0], command.length > 1 ? command[1] : "", x, body);
        Reply open = openCommand(r);
        if (open != null) {
            return open;
        }
        if (r.user == null) {
            throw new Failure("loginError", "Your session has expired, please log in again");
        }
        String answer = command(r);
        return answer == null ? notFound() : Reply.xml(answer);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A call's command, path argument, parameters (query or multipart), session user and time. */
    private static final class Request {
        final String cmd, arg;
        final Map<String, String> params = new HashMap<>();
        final Store.User user;
        final String session;
        final long now = Store.now();
        Multipart multipart;

        Request(String cmd, String arg, HttpExchange x, byte[] body) {
            this.cmd = cmd;
            this.arg = arg;
            String query = x.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart = new Multipart(type, body);
            }
            String found = null;
            for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : header.split(";")) {
                    if (c.trim().startsWith(COOKIE + "=")) {
                        found = c.trim().substring(COOKIE.length() + 1);
                    }
                }
            }
            session = found;
            user = found == null ? null : store.sessions.get(found);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String get(String name) {
            return params.get(name);
        }

        String required(String name) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) {
                throw new Failure("missingParameter", "Missing " + name);
            }
            return v;
        }

        long number(String name) {
            try {
                return Long.parseLong(required(name).trim());
            } catch (NumberFormatException e) {
                throw new Failure("badParameter", "Not a number: " + name);
            }
        }

        boolean flag(String name) {
            return "true".equals(params.get(name));
        }

        int page() {
            return params.containsKey("page") ? (int) number("page") : 0;
        }

        int pageSize() {
            return params.containsKey("pageSize") ? Math.max(1, (int) number("pageSize")) : 7;
        }
    }

    // ---- commands that need no session ----

    private static Reply openCommand(Request r) {
        switch (r.cmd) {
            case "login": {
                Store.User u = store.userByLogin(r.required("username").trim());
                if (u == null || !u.password.equals(r.get("password"))) {
                    throw new Failure("wrongLogin", "Wrong username or password");
                }
                String token = UUID.randomUUID().toString();
                store.sessions.put(token, u);
                u.loginTime = r.now;
                Reply reply = Reply.xml(new Xml().open("result").open("success").open("user", "name", u.id, "nick", u.name).toString());
                reply.cookie = token;
                return reply;
            }
            case "logout":
                if (r.session != null) {
                    store.sessions.remove(r.session);
                }
                return Reply.xml(new Xml().open("result").toString());
            case "registerFast": {
                String email = r.required("email").trim(), nick = r.required("username").trim();
                if (store.userByLogin(email) != null || store.userByLogin(nick) != null) {
                    throw new Failure("userExists", "This e-mail or name is already registered");
                }
                Store.User u = new Store.User();
                u.id = store.newId();
                u.email = email;
                u.name = nick;
                u.password = r.required("password");
                u.bandSeen = u.feedSeen = store.nextId();
                store.users.put(u.id, u);
                return Reply.xml(new Xml().open("result").open("success").open("user", "username", u.id).toString());
            }
            case "bandConfig":
                return Reply.xml(new Xml().open("result").text("dontAllowBandPrivate", store.dontAllowBandPrivate)
                        .text("janrainEnabled", store.janrainEnabled).toString());
            default:
                return null;
        }
    }

    // ---- commands of a logged-in user; null for an unknown command ----

    private static String command(Request r) {
        Store.User me = r.user;
        switch (r.cmd) {
            case "sparkComment": {
                Store.Spark s = spark(r.arg, me);
                if (!r.flag("dontUpdateViewCount")) {
                    s.viewCount++;
                }
                if (s.to == me) {
                    s.read = true;
                }
                return sparkAnswer(s, me, r.page(), r.pageSize());
            }
            case "searchPublic": {
                String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.ROOT);
                return sparkList(r, s -> s.to == null && s.description != null && s.description.toLowerCase(Locale.ROOT).contains(q),
                        SORTS.get("Newest"));
            }
            case "myOutbox":
                return sparkList(r, s -> s.from == me, SORTS.get("Newest"));
            case "myMessages":
                return sparkList(r, s -> s.to == me, SORTS.get("Newest"));
            case "mediaMgnt":
                return mediaMgnt(r, me);
            case "preview":
                return preview(r, me);
            case "users":
                return users(r, me);
            case "notifications": {
                long band = store.sparks.values().stream().filter(s -> s.band && s.from != me && s.id >= me.bandSeen).count();
                long inbox = store.sparks.values().stream().filter(s -> s.to == me && !s.read).count();
                return new Xml().open("result").open("bandRelated").open("newBandMessages", "count", band).close().close()
                        .open("userRelated").open("newInboxMessages", "count", inbox).toString();
            }
            case "notificationsFeed":
                return feed(r, me);
            case "profilePublic":
                if (r.get("age") != null) {
                    me.age = r.number("age");
                }
                if (r.get("dateOfBirthYear") != null) {
                    me.birthday = String.format("%s-%02d-%02d", r.get("dateOfBirthYear"), r.number("dateOfBirthMonth"), r.number("dateOfBirthDay"));
                }
                me.likes = r.params.getOrDefault("likes", me.likes);
                me.location = r.params.getOrDefault("location", me.location);
                if (r.get("gender") != null) {
                    me.gender = r.get("gender").equals("F") ? "Female" : "Male";
                }
                return new Xml().open("result").toString();
            case "allUsers":
                return allUsers(r);
            case "community":
                return list("userList", store.users.values().stream().filter(u -> "moderator".equals(u.role)).collect(Collectors.toList()),
                        r, (x, u) -> x.user(u, store));
            case "eventsBandNewest":
                return list("events", events(e -> true, r.now), r, (x, e) -> x.event(e, me, r.now));
            case "eventsUser": {
                Store.User u = user(r.number("userHandle"));
                boolean confirmed = "2".equals(r.get("type"));
                return list("events", events(e -> (confirmed ? e.confirmed : e.participants).contains(u), r.now), r,
                        (x, e) -> x.event(e, me, r.now));
            }
            case "eventComment":
                return new Xml().open("result").comments(event(r.arg).comments, r.page(), r.pageSize(), store).toString();
            case "eventParticipantList":
                return list("participants", Store.list(event(r.arg).participants), r, (x, u) -> x.user(u, store));
            case "event":
                return event(r, me);
            case "musicAlbums":
                return list("albums", store.albums.values().stream().sorted(Comparator.comparingLong((Store.Album a) -> -a.released))
                        .collect(Collectors.toList()), r, Xml::album);
            case "musicSongsAll": {
                Comparator<Store.Song> order = "commentCount".equals(r.get("sort")) ? Comparator.comparingInt(s -> -s.comments.size())
                        : "rating".equals(r.get("sort")) ? Comparator.comparingDouble(s -> -Store.average(s.ratings))
                        : Comparator.comparingLong(s -> -s.album.released);
                return list("songs", store.songs.values().stream().sorted(order.thenComparingInt(s -> s.number)).collect(Collectors.toList()),
                        r, (x, s) -> x.song(s, me));
            }
            case "musicSongsAlbum":
                return list("songs", album(r.get("albumId")).songs.stream().sorted(Comparator.comparingInt(s -> s.number))
                        .collect(Collectors.toList()), r, (x, s) -> x.song(s, me));
            case "musicAlbumComments": {
                Store.Album a = album(r.get("albumId"));
                return new Xml().open("result").album(a).comments(a.comments, r.page(), r.pageSize(), store).toString();
            }
            case "musicSongComments": {
                Store.Song s = song(r.get("songId"));
                return new Xml().open("result").song(s, me).comments(s.comments, r.page(), r.pageSize(), store).toString();
            }
            case "updateProfileGpsLocation":
                me.latitude = Double.valueOf(r.required("latitude"));
                me.longitude = Double.valueOf(r.required("longitude"));
                me.city = r.get("city");
                me.country = r.get("country");
                me.state = r.get("state");
                me.subAdministrativeArea = r.get("subAdministrativeArea");
                return new Xml().open("result").toString();
            case "androidPushAnnounce":
                me.pushRegistrationId = r.flag("unannounce") ? null : r.required("registrationId");
                return new Xml().open("result").toString();
            default:
                boolean band = r.cmd.startsWith("sparksBand");
                Comparator<Store.Spark> sort = SORTS.get(r.cmd.substring(Math.min(r.cmd.length(), band ? 10 : 12)));
                if (sort == null || !(band || r.cmd.startsWith("sparksPublic"))) {
                    return null;
                }
                if (band && r.page() == 0 && r.cmd.equals("sparksBandNewest")) {
                    me.bandSeen = store.nextId();
                }
                return sparkList(r, s -> s.to == null && s.band == band, sort);
        }
    }

    private static <T> String list(String wrapper, List<T> all, Request r, BiConsumer<Xml, T> item) {
        Xml x = new Xml().open("result").open(wrapper, "pageCount", Store.pageCount(all.size(), r.pageSize()), "itemCount", all.size());
        for (T t : Store.page(all, r.page(), r.pageSize())) {
            item.accept(x, t);
        }
        return x.toString();
    }

    private static String sparkList(Request r, Predicate<Store.Spark> filter, Comparator<Store.Spark> order) {
        return list("sparks", store.sparks(filter, order), r, (x, s) -> x.spark(s, r.user, store, null, 0));
    }

    private static String sparkAnswer(Store.Spark s, Store.User me, int page, int pageSize) {
        List<Store.Comment> sorted = Store.newestFirst(s.comments);
        return new Xml().open("result").spark(s, me, store, Store.page(sorted, page, pageSize), Store.pageCount(sorted.size(), pageSize))
                .toString();
    }

    // ---- lookups ----

    private static long id(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Failure("badParameter", "Not an id: " + value);
        }
    }

    private static <T> T found(T item, String what) {
        if (item == null) {
            throw new Failure("notFound", "No such " + what);
        }
        return item;
    }

    /** A post; a private one only for its sender and recipient. */
    private static Store.Spark spark(String id, Store.User me) {
        Store.Spark s = store.sparks.get(id(id));
        return found(s == null || (s.to != null && s.to != me && s.from != me) ? null : s, "post");
    }

    private static Store.User user(long id) {
        return found(store.users.get(id), "user");
    }

    private static Store.Event event(String id) {
        return found(store.events.get(id(id)), "show");
    }

    private static Store.Album album(String id) {
        return found(store.albums.get(id(id)), "album");
    }

    private static Store.Song song(String id) {
        return found(store.songs.get(id(id)), "song");
    }

    /** Upcoming shows first, soonest first, then past shows, latest first. */
    private static List<Store.Event> events(Predicate<Store.Event> filter, long now) {
        return store.events.values().stream().filter(filter).sorted(Comparator.comparing((Store.Event e) -> e.started <= now)
                .thenComparingLong(e -> e.started > now ? e.started : -e.started)).collect(Collectors.toList());
    }

    // ---- mediaMgnt: comments, ratings, reports, lyrics ----

    private static String mediaMgnt(Request r, Store.User me) {
        String a = r.required("a");
        Xml ok = new Xml().open("result");
        switch (a) {
            case "post": {
                String text = r.required("v1").trim();
                if (r.get("albumId") != null) {
                    store.comment(album(r.get("albumId")).comments, me, text, r.now);
                } else if (r.get("songId") != null) {
                    store.comment(song(r.get("songId")).comments, me, text, r.now);
                } else if (r.get("eventId") != null) {
                    store.comment(event(r.get("eventId")).comments, me, text, r.now);
                } else {
                    Store.Spark s = spark(r.get("v2"), me);
                    store.commentSpark(s, me, text, r.now);
                    return sparkAnswer(s, me, 0, 7);
                }
                return ok.toString();
            }
            case "rate": {
                long stars = r.number("v1");
                if (r.get("songId") != null) {
                    Store.Song s = song(r.get("songId"));
                    s.ratings.put(me, (int) rating(stars, 0));
                    return ok.song(s, me).toString();
                }
                Store.Spark s = spark(r.get("v2"), me);
                s.ratings.put(me, (int) rating(stars, 1));
                return ok.spark(s, me, store, null, 0).toString();
            }
            case "report": {
                Store.Report report = new Store.Report();
                report.spark = spark(r.get("v2"), me);
                report.by = me;
                report.reason = r.params.getOrDefault("reason", "");
                report.created = r.now;
                store.reports.add(report);
                return ok.toString();
            }
            case "editSongDescription": {
                Store.Song s = song(r.get("songId"));
                s.lyrics = r.params.getOrDefault("description", "");
                s.lastEditedBy = me.name;
                return ok.song(s, me).toString();
            }
            default:
                throw new Failure("badParameter", "Unknown action " + a);
        }
    }

    private static long rating(long stars, int lowest) {
        if (stars < lowest || stars > 5) {
            throw new Failure("badParameter", "A rating is " + lowest + " to 5");
        }
        return stars;
    }

    // ---- users/{handle}: details with comments, profile comment, activities, status ----

    private static String users(Request r, Store.User me) {
        Store.User u = user(id(r.arg));
        if ("status".equals(r.get("a"))) {
            if (u != me) {
                throw new Failure("notAllowed", "You can only change your own status");
            }
            store.setStatus(me, r.params.getOrDefault("v1", ""), r.now);
            return new Xml().open("result").toString();
        }
        if ("activities".equals(r.get("show"))) {
            List<Store.Activity> done = store.activities.stream().filter(a -> a.actor == u && (a.spark == null || a.spark.to == null))
                    .sorted(Comparator.comparingLong((Store.Activity a) -> -a.created)).collect(Collectors.toList());
            return list("activities", done, r, BackstageServer::activity);
        }
        int page = r.page(), pageSize = r.pageSize();
        if ("post".equals(r.get("a"))) {
            store.commentProfile(u, me, r.required("v1").trim(), r.now);
            page = 0;
            pageSize = 7;
        } else if ("false".equals(r.get("dontUpdateViewCount"))) {
            u.profileViews++;
        }
        return new Xml().open("result").user(u, store).comments(u.comments, page, pageSize, store).toString();
    }

    private static void activity(Xml x, Store.Activity a) {
        x.open("activity", "id", a.id, "mediaId", a.spark == null ? null : a.spark.id, "type", a.type);
        x.text("created", a.created).text("description", a.text);
        if (a.spark != null) {
            x.text("mediaCreatorNick", a.spark.from.name).text("mediaDescription", a.spark.description).text("mediaType", mediaType(a.spark));
        }
        if (a.type == 19) {
            x.open("targetProfile", "id", a.targetUser.id).text("nick", a.targetUser.name).close();
        }
        x.close();
    }

    private static String mediaType(Store.Spark s) {
        return s.type.equals("text") ? "wfm/link" : "wfm/" + s.type;
    }

    /** What others did that concerns me: comments on my posts and profile, and new band posts. */
    private static String feed(Request r, Store.User me) {
        List<Store.Activity> items = store.activities.stream().filter(a -> a.actor != me
                && (a.type == 18 && a.spark.from == me || a.type == 19 && a.targetUser == me || a.type == 17 && a.spark.band))
                .sorted(Comparator.comparingLong((Store.Activity a) -> -a.created)).collect(Collectors.toList());
        long seen = me.feedSeen;
        if (r.page() == 0) {
            me.feedSeen = store.nextId();
        }
        Xml x = new Xml().open("result", "pageCount", Store.pageCount(items.size(), r.pageSize()), "itemCount", items.size());
        for (Store.Activity a : Store.page(items, r.page(), r.pageSize())) {
            x.open("feedItem", "id", a.id, "type", a.type, "new", a.id >= seen);
            x.text("created", a.created).text("description", a.text);
            x.open("from").user(a.actor, store).close();
            if (a.spark != null) {
                x.spark(a.spark, me, store, null, 0);
            } else {
                x.user(a.actor, store);
            }
            x.close();
        }
        return x.toString();
    }

    private static String allUsers(Request r) {
        String search = r.get("search") == null ? "" : r.get("search").trim().toLowerCase(Locale.ROOT);
        Comparator<Store.User> order = r.flag("sortByViewCount") ? Comparator.comparingLong(u -> -u.profileViews)
                : r.flag("sortByPublicPostCount") ? Comparator.comparingLong(u -> -store.sparks.values().stream().filter(s -> s.from == u && s.to == null).count())
                : r.flag("sortByCommentCount") ? Comparator.comparingLong(u -> -u.comments.size())
                : r.flag("sortByLoginTime") ? Comparator.comparingLong(u -> -u.loginTime)
                : Comparator.comparingLong(u -> 0);
        List<Store.User> found = store.users.values().stream()
                .filter(u -> u.name.toLowerCase(Locale.ROOT).contains(search) && (!r.flag("online") || store.isOnline(u)))
                .sorted(order.thenComparingLong(u -> u.id)).collect(Collectors.toList());
        return list("users", found, r, (x, u) -> x.user(u, store));
    }

    // ---- event: join, leave, check in ----

    private static String event(Request r, Store.User me) {
        Store.Event e = event(r.get("id"));
        String a = r.required("a");
        if (!a.equals("removeParticipant") && e.closed <= r.now) {
            throw new Failure("eventClosed", "This show is over");
        }
        switch (a) {
            case "addParticipant":
                e.participants.add(me);
                break;
            case "removeParticipant":
                e.participants.remove(me);
                e.confirmed.remove(me);
                e.checkIns.remove(me);
                break;
            case "confirmParticipant":
                e.participants.add(me);
                e.confirmed.add(me);
                e.checkIns.put(me, new double[] {Double.parseDouble(r.required("latitude")), Double.parseDouble(r.required("longitude"))});
                break;
            default:
                throw new Failure("badParameter", "Unknown action " + a);
        }
        return new Xml().open("result").event(e, me, r.now).toString();
    }

    // ---- preview: posts and avatars, multipart ----

    private static String preview(Request r, Store.User me) {
        Multipart m = r.multipart;
        if (m == null) {
            throw new Failure("badParameter", "Expected a multipart upload");
        }
        List<Multipart.Part> files = m.all("file");
        if ("true".equals(m.text("avatar"))) {
            java.awt.image.BufferedImage img = files.isEmpty() ? null : Media.read(files.get(0).data);
            if (img == null) {
                throw new Failure("badFile", "The avatar is not an image");
            }
            me.avatarId = String.valueOf(store.newId());
            store.avatars.put(me.avatarId, Media.encode(img, "jpg"));
            return new Xml().open("result").toString();
        }
        Store.Spark s = new Store.Spark();
        s.id = store.newId();
        s.created = r.now;
        s.from = me;
        s.description = m.text("description") == null ? "" : m.text("description");
        s.tags = m.text("tags");
        if ("true".equals(m.text("markPrivate"))) {
            s.to = user(id(m.text("to")));
        }
        s.band = s.to == null && "75".equals(m.text("toBand"));
        String type = String.valueOf(m.text("type"));
        switch (type) {
            case "wfm/link":
                s.type = "text";
                break;
            case "wfm/image": {
                s.type = "image";
                java.awt.image.BufferedImage img = files.stream().map(f -> Media.read(f.data)).filter(i -> i != null).findFirst().orElse(null);
                if (img == null) {
                    throw new Failure("badFile", "The image could not be read");
                }
                attach(store, s, Media.encode(img, "jpg"), "image/jpeg", "jpg");
                break;
            }
            case "wfm/audio":
            case "wfm/videofile": {
                if (files.isEmpty()) {
                    throw new Failure("badFile", "No file was sent");
                }
                Multipart.Part f = files.get(files.size() - 1);
                s.type = type.equals("wfm/audio") ? "audio" : "video";
                String ext = f.filename != null && f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.') + 1) : "mp4";
                attach(store, s, f.data, s.type.equals("video") ? "video/mp4" : audioMime(ext.toLowerCase(Locale.ROOT)), ext);
                if (s.type.equals("video")) {
                    store.files.put(s.id + ".jpg", new Store.File(Media.solid("#34495e", 320, 240, "jpg"), "image/jpeg"));
                }
                break;
            }
            default:
                throw new Failure("badParameter", "Unknown post type " + type);
        }
        if (m.text("latitude") != null && m.text("longitude") != null) {
            s.latitude = Double.valueOf(m.text("latitude"));
            s.longitude = Double.valueOf(m.text("longitude"));
            s.gpsLocation = Store.label(m.text("city"), m.text("country"));
            if (s.gpsLocation == null) {
                s.gpsLocation = String.format(Locale.US, "%.4f, %.4f", s.latitude, s.longitude);
            }
        }
        store.addSpark(s);
        return new Xml().open("result").text("livefeedUrl", "http://api.fanportal.example/backstage1/sparks/" + s.id).toString();
    }

    private static String audioMime(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "amr": return "audio/amr";
            case "3gp": return "audio/3gpp";
            case "ogg": return "audio/ogg";
            default: return "audio/mp4";
        }
    }

    /** Keeps a post's media file, served under http://media.example/app1/files/{id}.{ext}. */
    static void attach(Store store, Store.Spark s, byte[] data, String mime, String ext) {
        s.file = s.id + "." + ext;
        s.mime = mime;
        s.duration = Media.mp4Duration(data);
        store.files.put(s.file, new Store.File(data, mime));
    }
}
