// Stand-in state shared by the stand-in API servers of this folder (the Twitter API and Mastodon
// servers can't be had here): users, follows, posts (tweets / toots), likes, lists, direct
// messages, saved searches, trends and instance info, loaded from the seed file and then changed
// only by requests. Both servers read the same seed, each into its own state.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubState {
    public static final class User {
        long id;
        String screenName, name, description = "", location = "", url, avatar, header;
        boolean locked;
        long createdAt;
        /** Followed users, in the order followed. */
        final LinkedHashSet<Long> following = new LinkedHashSet<>();
        final LinkedHashSet<Long> blocking = new LinkedHashSet<>();
        final LinkedHashSet<Long> muting = new LinkedHashSet<>();
        /** Followed users whose retweets this user hides. */
        final Set<Long> noRetweets = new LinkedHashSet<>();
        final Set<Long> notifying = new LinkedHashSet<>();
        final Set<Long> reportedSpam = new LinkedHashSet<>();
    }

    public static final class Post {
        long id, userId, createdAt;
        String text = "";
        Long replyTo, replyToUser, repostOf, quoteOf;
        /** The earlier version this post is an edit of. */
        Long editOf;
        final List<Long> mediaIds = new ArrayList<>();
        Poll poll;
        String visibility = "public", spoiler = "", lang = "en", source = "Stub Client";
        boolean sensitive;
    }

    public static final class Media {
        long id;
        /** A generated image path ("/img/...") or null for an upload, whose bytes are in data. */
        String path;
        String type = "photo", contentType = "image/png", alt;
        int width = 96, height = 96;
        byte[] data;
        long ownerId;
    }

    public static final class Poll {
        long id;
        final List<String> options = new ArrayList<>();
        int[] votes;
        final Map<Long, List<Integer>> voters = new LinkedHashMap<>();
        boolean multiple;
        long expiresAt;
    }

    /** A like or a bookmark: its own id orders the favourites / bookmarks pages. */
    public static final class Mark {
        long id, userId, postId, at;
    }

    public static final class Reaction {
        long userId, postId, at;
        String name;
    }

    public static final class UList {
        long id, ownerId, createdAt;
        String name, description = "";
        boolean isPrivate;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        final LinkedHashSet<Long> subscribers = new LinkedHashSet<>();
    }

    public static final class Dm {
        long id, senderId, recipientId, createdAt;
        String text;
        Long mediaId;
    }

    public static final class SavedSearch {
        long id, userId, createdAt;
        String query;
    }

    public static final class Place {
        long woeid, parentId;
        String name, country = "", countryCode;
        int placeCode;
        String placeName;
        Double lat, lon;
        long asOf;
        final List<Trend> trends = new ArrayList<>();
    }

    public static final class Trend {
        String name;
        Integer volume;
    }

    public static final class Notification {
        long id, fromId, toId, at;
        String type;
        Long postId;
    }

    public static final class Emoji {
        String shortcode, path;
    }

    final List<User> users = new ArrayList<>();
    final Map<Long, User> usersById = new HashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final List<Mark> likes = new ArrayList<>();
    final List<Mark> bookmarks = new ArrayList<>();
    final List<Reaction> reactions = new ArrayList<>();
    final Map<Long, UList> lists = new LinkedHashMap<>();
    final Map<Long, Dm> dms = new LinkedHashMap<>();
    final Map<Long, SavedSearch> savedSearches = new LinkedHashMap<>();
    final Map<Long, Place> places = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    /** Access token -> user id (seed tokens, then those granted by sign-in). */
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> tokenSecrets = new HashMap<>();
    // instance info (Mastodon)
    String instanceTitle = "Stub", instanceDescription = "", instanceVersion = "4.2.0", instanceEmail = "";
    final List<String> capabilities = new ArrayList<>();
    final List<JsonObject> domainBlocks = new ArrayList<>();
    final List<Emoji> customEmojis = new ArrayList<>();
    /** TwitLonger posts by id: {id, user, created_at, content}. */
    final Map<String, JsonObject> longPosts = new HashMap<>();
    /** The preview of a link, by the link as written: {url, title, description, image}. */
    final Map<String, JsonObject> links = new HashMap<>();
    private long lastId;

    /** A new id, above every id so far (so newer things have bigger ids). */
    long newId() {
        // Every kind of record takes its id from this one counter, so ids are small consecutive
        // numbers shared across users, posts, lists and notifications, unlike the time-based post
        // ids of Twitter and Mastodon.
        return ++lastId;
    }

    private void seen(long id) {
        lastId = Math.max(lastId, id);
    }

    User firstUser() {
        return users.get(0);
    }

    User user(long id) {
        return usersById.get(id);
    }

    User userByName(String screenName) {
        for (User u : users) if (u.screenName.equalsIgnoreCase(screenName)) return u;
        return null;
    }

    boolean liked(long userId, long postId) {
        return find(likes, userId, postId) != null;
    }

    boolean bookmarked(long userId, long postId) {
        return find(bookmarks, userId, postId) != null;
    }

    static Mark find(List<Mark> marks, long userId, long postId) {
        for (Mark m : marks) if (m.userId == userId && m.postId == postId) return m;
        return null;
    }

    int likeCount(long postId) {
        int n = 0;
        for (Mark m : likes) if (m.postId == postId) n++;
        return n;
    }

    List<Post> repostsOf(long postId) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.repostOf != null && p.repostOf == postId) out.add(p);
        return out;
    }

    List<Post> quotesOf(long postId) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.quoteOf != null && p.quoteOf == postId) out.add(p);
        return out;
    }

    /** The newer version of a post that was edited, else null. */
    Post editedBy(long postId) {
        for (Post p : posts.values()) if (p.editOf != null && p.editOf == postId) return p;
        return null;
    }

    /** The ids of every version of a post, oldest first. */
    List<Long> editIds(Post p) {
        Post cur = p;
        for (int i = 0; i < 100 && cur.editOf != null && posts.containsKey(cur.editOf); i++) cur = posts.get(cur.editOf);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 100 && cur != null; i++, cur = editedBy(cur.id)) ids.add(cur.id);
        return ids;
    }

    Post repostBy(long userId, long postId) {
        for (Post p : posts.values()) if (p.userId == userId && p.repostOf != null && p.repostOf == postId) return p;
        return null;
    }

    int replyCount(long postId) {
        int n = 0;
        for (Post p : posts.values()) if (p.replyTo != null && p.replyTo == postId) n++;
        return n;
    }

    List<Long> followersOf(long userId) {
        List<Long> out = new ArrayList<>();
        for (User u : users) if (u.following.contains(userId)) out.add(u.id);
        return out;
    }

    int postCount(long userId) {
        int n = 0;
        for (Post p : posts.values()) if (p.userId == userId) n++;
        return n;
    }

    int listedCount(long userId) {
        int n = 0;
        for (UList l : lists.values()) if (l.members.contains(userId) && !l.isPrivate) n++;
        return n;
    }

    Post lastPostOf(long userId) {
        Post last = null;
        for (Post p : posts.values()) if (p.userId == userId && (last == null || p.id > last.id)) last = p;
        return last;
    }

    void notify(String type, long fromId, long toId, Long postId) {
        notify(type, fromId, toId, postId, System.currentTimeMillis());
    }

    void notify(String type, long fromId, long toId, Long postId, long at) {
        if (fromId == toId) return;
        Notification n = new Notification();
        n.id = newId();
        n.type = type;
        n.fromId = fromId;
        n.toId = toId;
        n.postId = postId;
        n.at = at;
        notifications.add(n);
    }

    /** Takes back the notification of an action that was undone. */
    void unnotify(String type, long fromId, long toId, Long postId) {
        notifications.removeIf(n -> n.type.equals(type) && n.fromId == fromId && n.toId == toId
                && java.util.Objects.equals(n.postId, postId));
    }

    /** Adds a post, with the mention notifications it makes. */
    void addPost(Post p) {
        posts.put(p.id, p);
        seen(p.id);
        for (Span s : spans(p.text)) {
            if (s.kind != Span.MENTION) continue;
            User m = userByName(s.value);
            if (m != null) notify("mention", p.userId, m.id, p.id, p.createdAt);
        }
        if (p.repostOf != null) {
            Post orig = posts.get(p.repostOf);
            if (orig != null) notify("reblog", p.userId, orig.userId, orig.id, p.createdAt);
        }
    }

    // ---- text entities ----

    /** A mention, hashtag or URL in a post text, by char offsets. */
    static final class Span {
        static final int MENTION = 0, HASHTAG = 1, URL = 2;
        final int kind, start, end;
        /** screen name, tag (without # / @) or URL */
        final String value;

        Span(int kind, int start, int end, String value) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    private static final Pattern ENTITY = Pattern.compile(
            "(?<url>https?://[^\\s<>\"]+[^\\s<>\".,;:!?)\\]'])"
                    + "|(?<![\\w@])@(?<mention>\\w{1,30})"
                    + "|(?<![\\w#&])[#＃](?<tag>[\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");

    static List<Span> spans(String text) {
        List<Span> out = new ArrayList<>();
        Matcher m = ENTITY.matcher(text);
        while (m.find()) {
            if (m.group("url") != null) out.add(new Span(Span.URL, m.start(), m.end(), m.group("url")));
            else if (m.group("mention") != null) out.add(new Span(Span.MENTION, m.start(), m.end(), m.group("mention")));
            else out.add(new Span(Span.HASHTAG, m.start(), m.end(), m.group("tag")));
        }
        return out;
    }

    // ---- seed ----

    static long time(JsonObject o, String key, long fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        return Instant.parse(e.getAsString()).toEpochMilli();
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    static long num(JsonObject o, String key, long fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsLong();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    static StubState load(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        StubState s = new StubState();
        long now = System.currentTimeMillis();
        for (JsonElement e : arr(root, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.screenName = o.get("screen_name").getAsString();
            u.name = str(o, "name", u.screenName);
            u.description = str(o, "description", "");
            u.location = str(o, "location", "");
            u.url = str(o, "url", null);
            u.avatar = str(o, "avatar", "/img/" + u.screenName + ".png");
            u.header = str(o, "header", "/img/" + u.screenName + "-header-600x200.png");
            u.locked = o.has("protected") && o.get("protected").getAsBoolean();
            u.createdAt = time(o, "created_at", now);
            s.users.add(u);
            s.usersById.put(u.id, u);
            s.seen(u.id);
            if (o.has("token")) {
                s.tokens.put(o.get("token").getAsString(), u.id);
                s.tokenSecrets.put(o.get("token").getAsString(), str(o, "token_secret", ""));
            }
        }
        if (s.users.isEmpty()) throw new IOException("the seed has no users");
        for (JsonElement e : arr(root, "follows")) {
            JsonArray a = e.getAsJsonArray();
            s.user(a.get(0).getAsLong()).following.add(a.get(1).getAsLong());
        }
        for (JsonElement e : arr(root, "blocks")) {
            JsonArray a = e.getAsJsonArray();
            s.user(a.get(0).getAsLong()).blocking.add(a.get(1).getAsLong());
        }
        for (JsonElement e : arr(root, "mutes")) {
            JsonArray a = e.getAsJsonArray();
            s.user(a.get(0).getAsLong()).muting.add(a.get(1).getAsLong());
        }
        for (JsonElement e : arr(root, "media")) s.addMedia(e.getAsJsonObject());
        for (JsonElement e : arr(root, "posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.id = o.get("id").getAsLong();
            p.userId = o.get("user").getAsLong();
            p.text = str(o, "text", "");
            p.createdAt = time(o, "created_at", now);
            if (o.has("reply_to")) {
                p.replyTo = o.get("reply_to").getAsLong();
                Post parent = s.posts.get(p.replyTo);
                p.replyToUser = parent == null ? null : parent.userId;
            }
            if (o.has("repost_of")) p.repostOf = o.get("repost_of").getAsLong();
            if (o.has("quote_of")) p.quoteOf = o.get("quote_of").getAsLong();
            if (o.has("edit_of")) p.editOf = o.get("edit_of").getAsLong();
            for (JsonElement m : arr(o, "media")) p.mediaIds.add(m.getAsLong());
            p.lang = str(o, "lang", "en");
            p.visibility = str(o, "visibility", "public");
            p.sensitive = o.has("sensitive") && o.get("sensitive").getAsBoolean();
            p.spoiler = str(o, "spoiler_text", "");
            p.source = str(o, "source", p.source);
            if (o.has("poll")) {
                JsonObject po = o.getAsJsonObject("poll");
                Poll poll = new Poll();
                poll.id = po.get("id").getAsLong();
                s.seen(poll.id);
                for (JsonElement x : arr(po, "options")) poll.options.add(x.getAsString());
                poll.votes = new int[poll.options.size()];
                poll.multiple = po.has("multiple") && po.get("multiple").getAsBoolean();
                poll.expiresAt = time(po, "expires_at", now + 86_400_000L);
                for (JsonElement x : arr(po, "votes")) {
                    JsonArray v = x.getAsJsonArray(); // [user, choice]
                    int choice = v.get(1).getAsInt();
                    poll.voters.computeIfAbsent(v.get(0).getAsLong(), k -> new ArrayList<>()).add(choice);
                    poll.votes[choice]++;
                }
                p.poll = poll;
            }
            s.addPost(p);
        }
        for (JsonElement e : arr(root, "twitlonger")) s.longPosts.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : arr(root, "links")) s.links.put(e.getAsJsonObject().get("url").getAsString(), e.getAsJsonObject());
        for (JsonElement e : arr(root, "likes")) s.likes.add(s.mark(e.getAsJsonArray(), "favourite"));
        for (JsonElement e : arr(root, "bookmarks")) s.bookmarks.add(s.mark(e.getAsJsonArray(), null));
        for (JsonElement e : arr(root, "reactions")) {
            JsonArray a = e.getAsJsonArray();
            Reaction r = new Reaction();
            r.userId = a.get(0).getAsLong();
            r.postId = a.get(1).getAsLong();
            r.name = a.get(2).getAsString();
            r.at = s.posts.get(r.postId).createdAt;
            s.reactions.add(r);
        }
        for (User u : s.users) {
            for (long f : u.following) s.notify("follow", u.id, f, null, Math.max(u.createdAt, s.user(f).createdAt));
        }
        // the seed's notifications get ids in the order they happened
        s.notifications.sort(java.util.Comparator.comparingLong(n -> n.at));
        for (Notification n : s.notifications) n.id = s.newId();
        for (JsonElement e : arr(root, "lists")) {
            JsonObject o = e.getAsJsonObject();
            UList l = new UList();
            l.id = o.get("id").getAsLong();
            s.seen(l.id);
            l.ownerId = o.get("owner").getAsLong();
            l.name = o.get("name").getAsString();
            l.description = str(o, "description", "");
            l.isPrivate = "private".equals(str(o, "mode", "public"));
            l.createdAt = time(o, "created_at", now);
            for (JsonElement x : arr(o, "members")) l.members.add(x.getAsLong());
            for (JsonElement x : arr(o, "subscribers")) l.subscribers.add(x.getAsLong());
            s.lists.put(l.id, l);
        }
        for (JsonElement e : arr(root, "direct_messages")) {
            JsonObject o = e.getAsJsonObject();
            Dm d = new Dm();
            d.id = o.get("id").getAsLong();
            s.seen(d.id);
            d.senderId = o.get("sender").getAsLong();
            d.recipientId = o.get("recipient").getAsLong();
            d.text = o.get("text").getAsString();
            d.createdAt = time(o, "created_at", now);
            if (o.has("media")) d.mediaId = o.get("media").getAsLong();
            s.dms.put(d.id, d);
        }
        for (JsonElement e : arr(root, "saved_searches")) {
            JsonObject o = e.getAsJsonObject();
            SavedSearch ss = new SavedSearch();
            ss.id = o.get("id").getAsLong();
            s.seen(ss.id);
            ss.userId = o.get("user").getAsLong();
            ss.query = o.get("query").getAsString();
            ss.createdAt = time(o, "created_at", now);
            s.savedSearches.put(ss.id, ss);
        }
        for (JsonElement e : arr(root, "places")) {
            JsonObject o = e.getAsJsonObject();
            Place pl = new Place();
            pl.woeid = o.get("woeid").getAsLong();
            pl.parentId = num(o, "parent_id", 0);
            pl.name = o.get("name").getAsString();
            pl.country = str(o, "country", "");
            pl.countryCode = str(o, "country_code", null);
            pl.placeCode = (int) num(o, "place_code", 12);
            pl.placeName = str(o, "place_type", "Country");
            pl.lat = o.has("lat") ? o.get("lat").getAsDouble() : null;
            pl.lon = o.has("long") ? o.get("long").getAsDouble() : null;
            pl.asOf = time(o, "as_of", now);
            for (JsonElement x : arr(o, "trends")) {
                JsonObject t = x.getAsJsonObject();
                Trend tr = new Trend();
                tr.name = t.get("name").getAsString();
                tr.volume = t.has("tweet_volume") && !t.get("tweet_volume").isJsonNull() ? t.get("tweet_volume").getAsInt() : null;
                pl.trends.add(tr);
            }
            s.places.put(pl.woeid, pl);
        }
        JsonObject inst = root.has("instance") ? root.getAsJsonObject("instance") : new JsonObject();
        s.instanceTitle = str(inst, "title", s.instanceTitle);
        s.instanceDescription = str(inst, "description", "");
        s.instanceVersion = str(inst, "version", s.instanceVersion);
        s.instanceEmail = str(inst, "email", "");
        for (JsonElement x : arr(inst, "capabilities")) s.capabilities.add(x.getAsString());
        for (JsonElement x : arr(inst, "domain_blocks")) s.domainBlocks.add(x.getAsJsonObject());
        for (JsonElement x : arr(inst, "custom_emojis")) {
            Emoji em = new Emoji();
            em.shortcode = x.getAsJsonObject().get("shortcode").getAsString();
            em.path = str(x.getAsJsonObject(), "path", "/img/emoji-" + em.shortcode + "-64x64.png");
            s.customEmojis.add(em);
        }
        return s;
    }

    private void addMedia(JsonObject o) {
        Media m = new Media();
        m.id = o.get("id").getAsLong();
        seen(m.id);
        m.path = o.get("path").getAsString();
        m.type = str(o, "type", "photo");
        m.alt = str(o, "alt", null);
        Matcher size = Pattern.compile("-(\\d+)x(\\d+)\\.").matcher(m.path);
        if (size.find()) {
            m.width = Integer.parseInt(size.group(1));
            m.height = Integer.parseInt(size.group(2));
        }
        m.ownerId = num(o, "owner", 0);
        media.put(m.id, m);
    }

    private Mark mark(JsonArray a, String notification) {
        Mark m = new Mark();
        m.id = newId();
        m.userId = a.get(0).getAsLong();
        m.postId = a.get(1).getAsLong();
        Post p = posts.get(m.postId);
        m.at = p.createdAt;
        if (notification != null) notify(notification, m.userId, p.userId, p.id, m.at);
        return m;
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
