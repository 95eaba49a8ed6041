// Stand-in for the band's server of the Backstage app: writes its XML answers, escaped, in the
// shapes the app's parsers read (spark, user, message, event, album, song, activity, feedItem).
package standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

final class Xml {
    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final Deque<String> open = new ArrayDeque<>();
    private boolean tagOpen;

    /** Opens an element; attributes come as name/value pairs, a null value leaves the attribute out. */
    Xml open(String name, Object... attributes) {
        finishTag();
        out.append('<').append(name);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
            }
        }
        open.push(name);
        tagOpen = true;
        return this;
    }

    Xml content(Object value) {
        finishTag();
        out.append(escape(value));
        return this;
    }

    /** A child holding text; a null value leaves it out. */
    Xml text(String name, Object value) {
        return value == null ? this : open(name).content(value).close();
    }

    Xml close() {
        String name = open.pop();
        if (tagOpen) {
            out.append("/>");
            tagOpen = false;
        } else {
            out.append("</").append(name).append('>');
        }
        return this;
    }

    private void finishTag() {
        if (tagOpen) {
            out.append('>');
            tagOpen = false;
        }
    }

    @Override
    public String toString() {
        while (!open.isEmpty()) {
            close();
        }
        return out.toString();
    }

    static String escape(Object value) {
        String s = String.valueOf(value);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    static String error(String code, String text) {
        return new Xml().open("result").open("error", "code", code).text("text", text).toString();
    }

    // ---- item shapes ----

    Xml user(Store.User u, Store store) {
        open("user", "id", u.id, "handle", u.id, "avatarId", u.avatarId, "online", store.isOnline(u));
        text("name", u.name);
        text("age", u.age > 0 ? u.age : null);
        text("gender", u.gender);
        text("profileViews", u.profileViews);
        text("likes", u.likes);
        text("status", u.status);
        text("location", u.location);
        text("gpsLocation", u.gpsLocation());
        text("role", u.role);
        return close();
    }

    /** A spark; comments, when given, fill its comments element as a page (sparkComment answers). */
    Xml spark(Store.Spark s, Store.User viewer, Store store, List<Store.Comment> page, int pageCount) {
        boolean unread = s.to != null && s.to == viewer && !s.read;
        open("spark", "type", s.type, "id", s.id, "mediaId", s.id, "private", s.to != null, "new", unread);
        text("created", s.created);
        text("description", s.description);
        text("viewCount", s.viewCount);
        if (page == null) {
            text("comments", s.comments.size());
        } else {
            open("comments", "pageCount", pageCount, "itemCount", s.comments.size()).content(s.comments.size());
            for (Store.Comment c : page) {
                message(c, store);
            }
            close();
        }
        open("rating", "total", Store.total(s.ratings), "num", s.ratings.size()).close();
        open("from");
        user(s.from, store);
        close();
        if (s.to != null) {
            open("to");
            user(s.to, store);
            close();
        }
        text("gpsLocation", s.gpsLocation);
        if (s.file != null) {
            String url = "http://media.example/app1/files/" + s.file;
            if (s.type.equals("video")) {
                open("video").open("file", "type", "video/mp4").content(url).close();
                open("file", "type", "image/jpeg").content("http://media.example/app1/files/" + s.id + ".jpg").close();
            } else {
                open(s.type).open("file", "type", s.mime).content(url).close();
            }
            text("duration", s.duration);
            close();
        }
        return close();
    }

    Xml message(Store.Comment c, Store store) {
        open("message", "id", c.id, "mediaId", c.id);
        text("text", c.text);
        text("created", c.created);
        open("from");
        user(c.from, store);
        return close().close();
    }

    Xml comments(List<Store.Comment> all, int page, int pageSize, Store store) {
        List<Store.Comment> slice = Store.page(Store.newestFirst(all), page, pageSize);
        open("comments", "pageCount", Store.pageCount(all.size(), pageSize), "itemCount", all.size());
        for (Store.Comment c : slice) {
            message(c, store);
        }
        return close();
    }

    Xml event(Store.Event e, Store.User viewer, long now) {
        boolean joined = e.participants.contains(viewer), confirmed = e.confirmed.contains(viewer);
        open("event", "id", e.id, "mediaId", e.id, "active", e.closed > now, "isUpcoming", e.started > now,
                "isOngoing", e.started <= now && e.closed > now, "isParticipating", joined, "isConfirmed", confirmed,
                "numJoined", e.participants.size(), "numConfirmed", e.confirmed.size());
        text("description", e.description);
        text("message", e.message);
        text("externalLink", e.externalLink);
        text("comments", e.comments.size());
        text("started", e.started);
        text("closed", e.closed);
        return close();
    }

    Xml album(Store.Album a) {
        open("album", "id", a.id, "mediaId", a.id, "commentCount", a.comments.size(), "rating", a.rating());
        text("name", a.name);
        text("artistName", a.artistName);
        text("coverImage", "http://media.example/app1/files/cover" + a.id + ".jpg");
        text("description", a.description);
        text("buyUrl", a.buyUrl);
        text("lastEditedBy", a.lastEditedBy);
        return close();
    }

    Xml song(Store.Song s, Store.User viewer) {
        Integer mine = s.ratings.get(viewer);
        open("song", "id", s.id, "mediaId", s.id, "number", s.number, "commentCount", s.comments.size(),
                "rating", Store.average(s.ratings), "myRating", mine == null ? 0 : mine);
        text("name", s.name);
        text("buyUrl", s.buyUrl);
        text("lastEditedBy", s.lastEditedBy);
        text("lyrics", s.lyrics);
        album(s.album);
        return close();
    }
}
