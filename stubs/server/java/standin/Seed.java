// Stand-in for the band's server of the Backstage app: loads its seed (stubs/server/seed.xml,
// read from the working directory) into a new Store, and makes the media the seed names.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Seed {
    static final Path DIR = Path.of("stubs", "server");
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    private final Store store = new Store();
    private final long now = Store.now();

    static Store load() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DIR.resolve("seed.xml").toFile())
                    .getDocumentElement();
            return new Seed().read(root);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the server seed " + DIR.resolve("seed.xml").toAbsolutePath(), e);
        }
    }

    private Store read(Element root) throws IOException {
        Element band = children(root, "band").get(0);
        store.bandName = band.getAttribute("name");
        store.dontAllowBandPrivate = Integer.parseInt(band.getAttribute("dontAllowBandPrivate"));
        store.janrainEnabled = Integer.parseInt(band.getAttribute("janrainEnabled"));
        for (Element e : children(root, "user")) {
            Store.User u = new Store.User();
            u.id = Long.parseLong(e.getAttribute("id"));
            u.name = e.getAttribute("name");
            u.password = e.getAttribute("password");
            u.role = attr(e, "role");
            u.gender = attr(e, "gender");
            u.age = Long.parseLong(e.getAttribute("age"));
            u.likes = attr(e, "likes");
            u.status = attr(e, "status");
            u.location = attr(e, "location");
            u.city = attr(e, "city");
            u.country = attr(e, "country");
            u.loginTime = ago(e, "login");
            u.avatarId = String.valueOf(store.newId());
            store.avatars.put(u.avatarId, Media.solid(e.getAttribute("colour"), 96, 96, "jpg"));
            store.users.put(u.id, u);
        }
        for (Element e : children(root, "profileComment")) {
            store.commentProfile(user(e.getAttribute("on")), user(e.getAttribute("by")), text(e), ago(e, "ago"));
        }
        for (Element e : children(root, "event")) {
            Store.Event ev = new Store.Event();
            ev.id = Long.parseLong(e.getAttribute("id"));
            ev.started = now + Long.parseLong(e.getAttribute("inDays")) * DAY;
            ev.closed = ev.started + Long.parseLong(e.getAttribute("hours")) * HOUR;
            ev.description = e.getAttribute("description");
            ev.message = e.getAttribute("message");
            ev.externalLink = attr(e, "link");
            for (String name : words(e, "joined")) {
                ev.participants.add(user(name));
            }
            for (String name : words(e, "confirmed")) {
                ev.confirmed.add(user(name));
            }
            comments(e, ev.comments);
            store.events.put(ev.id, ev);
        }
        for (Element e : children(root, "album")) {
            Store.Album a = new Store.Album();
            a.id = Long.parseLong(e.getAttribute("id"));
            a.name = e.getAttribute("name");
            a.artistName = store.bandName;
            a.released = LocalDate.parse(e.getAttribute("released")).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
            a.description = attr(e, "description");
            a.buyUrl = attr(e, "buyUrl");
            store.files.put("cover" + a.id + ".jpg", new Store.File(Media.solid(e.getAttribute("colour"), 200, 200, "jpg"), "image/jpeg"));
            comments(e, a.comments);
            for (Element se : children(e, "song")) {
                Store.Song s = new Store.Song();
                s.id = Long.parseLong(se.getAttribute("id"));
                s.number = Integer.parseInt(se.getAttribute("number"));
                s.name = se.getAttribute("name");
                s.buyUrl = attr(se, "buyUrl");
                s.lyrics = attr(se, "lyrics");
                s.album = a;
                ratings(se, s.ratings);
                comments(se, s.comments);
                a.songs.add(s);
                store.songs.put(s.id, s);
            }
            store.albums.put(a.id, a);
        }
        for (Element e : children(root, "spark")) {
            Store.Spark s = new Store.Spark();
            s.id = Long.parseLong(e.getAttribute("id"));
            s.type = e.getAttribute("type");
            s.band = "true".equals(e.getAttribute("band"));
            s.read = "true".equals(e.getAttribute("read"));
            s.from = user(e.getAttribute("by"));
            s.to = attr(e, "to") == null ? null : user(e.getAttribute("to"));
            s.description = text(e);
            s.created = ago(e, "ago");
            s.viewCount = e.hasAttribute("views") ? Long.parseLong(e.getAttribute("views")) : 0;
            s.gpsLocation = Store.label(attr(e, "city"), attr(e, "country"));
            s.latitude = e.hasAttribute("latitude") ? Double.valueOf(e.getAttribute("latitude")) : null;
            s.longitude = e.hasAttribute("longitude") ? Double.valueOf(e.getAttribute("longitude")) : null;
            if (s.type.equals("image")) {
                BackstageServer.attach(store, s, Media.solid(e.getAttribute("colour"), 320, 240, "jpg"), "image/jpeg", "jpg");
            } else if (s.type.equals("audio")) {
                int seconds = Integer.parseInt(e.getAttribute("seconds"));
                BackstageServer.attach(store, s, Media.tone(Integer.parseInt(e.getAttribute("tone")), seconds), "audio/wav", "wav");
                s.duration = Media.duration(seconds);
            } else if (s.type.equals("video")) {
                BackstageServer.attach(store, s, Files.readAllBytes(DIR.resolve(e.getAttribute("video"))), "video/mp4", "mp4");
                store.files.put(s.id + ".jpg", new Store.File(Media.solid(e.getAttribute("colour"), 64, 48, "jpg"), "image/jpeg"));
            }
            ratings(e, s.ratings);
            store.addSpark(s);
            for (Element c : children(e, "comment")) {
                store.commentSpark(s, user(c.getAttribute("by")), text(c), ago(c, "ago"));
            }
        }
        for (Store.User u : store.users.values()) {
            u.bandSeen = u.feedSeen = store.nextId();
        }
        return store;
    }

    private void comments(Element parent, List<Store.Comment> to) {
        for (Element c : children(parent, "comment")) {
            store.comment(to, user(c.getAttribute("by")), text(c), ago(c, "ago"));
        }
    }

    private void ratings(Element e, Map<Store.User, Integer> to) {
        for (String pair : words(e, "ratings")) {
            to.put(user(pair.split(":")[0]), Integer.valueOf(pair.split(":")[1]));
        }
    }

    private Store.User user(String name) {
        Store.User u = store.userByLogin(name);
        if (u == null) {
            throw new IllegalArgumentException("Seed names no user " + name);
        }
        return u;
    }

    private long ago(Element e, String attribute) {
        return now - Long.parseLong(e.getAttribute(attribute)) * HOUR;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static String[] words(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name).trim().split("\\s+") : new String[0];
    }

    /** The element's own text, without its children's. */
    private static String text(Element e) {
        StringBuilder b = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(n.getNodeValue());
            }
        }
        return b.toString().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                found.add((Element) n);
            }
        }
        return found;
    }
}
