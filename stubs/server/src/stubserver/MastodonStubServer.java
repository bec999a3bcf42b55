// Stand-in for a Mastodon server, which can't be had here: a small loopback HTTP server answering
// the /api/v1 paths this program calls (and a few neighbours), in Mastodon's JSON shapes (snake_case,
// ids as strings, Link header paging by max_id / since_id / min_id / limit), with the emoji-reaction
// extension of some servers, the OAuth app / authorize / token sign-in stand-in, and the images its
// answers link to. State lives in memory, starts from the seed file and changes with the requests.
// A Bearer token tells the calling user; an unknown token is the first seed user.
//
// Run: java -cp gson-2.10.1.jar:CLASSES stubserver.MastodonStubServer PORT [SEED]
// Client setting: the instance name "127.0.0.1:PORT" (the mastodon4j stand-in uses http for a
// loopback host).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToLongFunction;

import stubserver.StubState.Mark;
import stubserver.StubState.Media;
import stubserver.StubState.Notification;
import stubserver.StubState.Poll;
import stubserver.StubState.Post;
import stubserver.StubState.Reaction;
import stubserver.StubState.Span;
import stubserver.StubState.UList;
import stubserver.StubState.User;

public final class MastodonStubServer extends StubServer {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    static final int MAX_CHARS = 500;

    /** Registered apps: client_id -> {client_secret, redirect_uri, name, website}. */
    private final Map<String, String[]> apps = new HashMap<>();
    private final Map<String, Long> codes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        run(new MastodonStubServer(), args);
    }

    @Override
    protected void addRoutes() {
        route("GET", "/img/:name", this::image);
        route("GET", "/media/:name", this::image);
        route("POST", "/api/v1/apps", this::createApp);
        route("GET", "/oauth/authorize", this::authorize);
        route("POST", "/oauth/token", this::token);
        route("POST", "/oauth/revoke", r -> {
            state.tokens.remove(r.p("token", ""));
            return new JsonObject();
        });

        String v = "/api/v1/";
        route("GET", v + "instance", this::instance);
        route("GET", v + "instance/domain_blocks", r -> J.a(domainBlocks()));
        route("GET", v + "custom_emojis", r -> customEmojis());
        route("GET", v + "accounts/verify_credentials", this::verifyCredentials);
        route("GET", v + "accounts/lookup", this::lookup);
        route("GET", v + "accounts/relationships", this::relationships);
        route("GET", v + "accounts/:id", r -> account(accountOf(r)));
        route("GET", v + "accounts/:id/statuses", this::accountStatuses);
        route("GET", v + "accounts/:id/followers", r -> accounts(state.followersOf(accountOf(r).id), r));
        route("GET", v + "accounts/:id/following", r -> accounts(new ArrayList<>(accountOf(r).following), r));
        route("GET", v + "accounts/:id/lists", this::accountLists);
        route("POST", v + "accounts/:id/follow", r -> relate(r, "follow"));
        route("POST", v + "accounts/:id/unfollow", r -> relate(r, "unfollow"));
        route("POST", v + "accounts/:id/block", r -> relate(r, "block"));
        route("POST", v + "accounts/:id/unblock", r -> relate(r, "unblock"));
        route("POST", v + "accounts/:id/mute", r -> relate(r, "mute"));
        route("POST", v + "accounts/:id/unmute", r -> relate(r, "unmute"));
        route("GET", v + "timelines/home", r -> statusPage(home(me(r)), r));
        route("GET", v + "timelines/public", this::publicTimeline);
        route("GET", v + "timelines/tag/:tag", this::tagTimeline);
        route("GET", v + "timelines/list/:id", this::listTimeline);
        route("GET", v + "notifications", this::notifications);
        route("GET", v + "notifications/:id", r -> notification(notificationOf(r)));
        route("POST", v + "notifications/clear", r -> {
            long me = me(r).id;
            state.notifications.removeIf(n -> n.toId == me);
            return new JsonObject();
        });
        route("POST", v + "notifications/:id/dismiss", r -> {
            state.notifications.remove(notificationOf(r));
            return new JsonObject();
        });
        route("POST", v + "statuses", this::postStatus);
        route("GET", v + "statuses/:id", r -> status(visiblePost(r), r.caller));
        route("DELETE", v + "statuses/:id", this::deleteStatus);
        route("GET", v + "statuses/:id/context", this::context);
        route("POST", v + "statuses/:id/favourite", r -> mark(r, state.likes, true));
        route("POST", v + "statuses/:id/unfavourite", r -> mark(r, state.likes, false));
        route("POST", v + "statuses/:id/bookmark", r -> mark(r, state.bookmarks, true));
        route("POST", v + "statuses/:id/unbookmark", r -> mark(r, state.bookmarks, false));
        route("POST", v + "statuses/:id/reblog", this::reblog);
        route("POST", v + "statuses/:id/unreblog", this::unreblog);
        route("GET", v + "statuses/:id/reblogged_by", this::rebloggedBy);
        route("GET", v + "statuses/:id/favourited_by", this::favouritedBy);
        route("PUT", v + "statuses/:id/emoji_reactions/:name", r -> react(r, true));
        route("DELETE", v + "statuses/:id/emoji_reactions/:name", r -> react(r, false));
        route("GET", v + "statuses/:id/emoji_reactioned_by", this::reactionedBy);
        route("GET", v + "favourites", r -> markPage(state.likes, r));
        route("GET", v + "bookmarks", r -> markPage(state.bookmarks, r));
        route("GET", v + "lists", this::lists);
        route("POST", v + "lists", this::createList);
        route("GET", v + "lists/:id", r -> list(ownList(r)));
        route("PUT", v + "lists/:id", this::updateList);
        route("DELETE", v + "lists/:id", r -> {
            state.lists.remove(ownList(r).id);
            return new JsonObject();
        });
        route("GET", v + "lists/:id/accounts", r -> accounts(new ArrayList<>(ownList(r).members), r));
        route("POST", v + "lists/:id/accounts", r -> listAccounts(r, true));
        route("DELETE", v + "lists/:id/accounts", r -> listAccounts(r, false));
        route("GET", v + "polls/:id", r -> poll(pollOf(r), r.caller));
        route("POST", v + "polls/:id/votes", this::vote);
        route("POST", v + "media", this::upload);
        route("POST", "/api/v2/media", this::upload);
        route("GET", "/api/v2/search", this::search);
    }

    /** The caller from a Bearer token (an unknown one is the first seed user); none without one. */
    @Override
    protected void before(Req r, Route route) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return;
        r.token = auth.substring(7).trim();
        Long id = state.tokens.get(r.token);
        r.caller = id == null ? state.firstUser() : state.user(id);
    }

    @Override
    protected HttpError notFound(Req r) {
        return fail(404, "Record not found");
    }

    static HttpError fail(int status, String message) {
        return new HttpError(status, J.o("error", message));
    }

    private static User me(Req r) {
        if (r.caller == null) throw fail(401, "The access token is invalid");
        return r.caller;
    }

    // ---- sign-in ----

    private Object createApp(Req r) {
        String name = r.p("client_name");
        String redirect = r.p("redirect_uris", "urn:ietf:wg:oauth:2.0:oob");
        if (name == null || name.isBlank()) throw fail(422, "Validation failed: Application name can't be blank");
        String id = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        apps.put(id, new String[]{secret, redirect, name, r.p("website")});
        return J.o("id", String.valueOf(state.newId()), "name", name, "website", r.p("website"), "redirect_uri", redirect,
                "client_id", id, "client_secret", secret, "vapid_key", "");
    }

    /** Signs in the first seed user (or the one named by username) and goes to redirect_uri. */
    private Object authorize(Req r) {
        String[] app = apps.get(r.p("client_id", ""));
        if (app == null) return Resp.text(400, "text/html; charset=utf-8", "<p>Client authentication failed due to unknown client.</p>");
        User u = r.p("username") != null && state.userByName(r.p("username")) != null ? state.userByName(r.p("username")) : state.firstUser();
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, u.id);
        String redirect = r.p("redirect_uri", app[1]);
        if (redirect.equals("urn:ietf:wg:oauth:2.0:oob")) {
            return Resp.text(200, "text/html; charset=utf-8", "<p>Authorization code: <code>" + code + "</code></p>");
        }
        String sep = redirect.contains("?") ? "&" : "?";
        return Resp.redirect(redirect + sep + "code=" + code + (r.p("state") != null ? "&state=" + encode(r.p("state")) : ""));
    }

    private Object token(Req r) {
        String grant = r.p("grant_type", "");
        Long userId;
        if (grant.equals("authorization_code")) {
            String[] app = apps.get(r.p("client_id", ""));
            // This stub checks only client_secret and ignores any redirect_uri sent to the token
            // request. Mastodon rejects a token request whose redirect_uri differs from the one
            // used at authorization.
            if (app == null || !app[0].equals(r.p("client_secret"))) {
                throw new HttpError(401, J.o("error", "invalid_client", "error_description", "Client authentication failed due to unknown client."));
            }
            userId = codes.remove(r.p("code", ""));
            if (userId == null) {
                throw new HttpError(400, J.o("error", "invalid_grant", "error_description", "The provided authorization grant is invalid."));
            }
        } else if (grant.equals("client_credentials")) {
            userId = null;
        } else {
            throw new HttpError(400, J.o("error", "unsupported_grant_type"));
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        // A client_credentials token is never stored, so before() later takes it for the first
        // seed user. On Mastodon such a token belongs to the app alone, and methods that need a
        // user, such as verify_credentials, refuse it.
        if (userId != null) state.tokens.put(access, userId);
        return J.o("access_token", access, "token_type", "Bearer", "scope", r.p("scope", "read write follow"),
                "created_at", System.currentTimeMillis() / 1000);
    }

    // ---- JSON of the state ----

    static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    private String url(String path) {
        return path == null ? null : path.startsWith("http") ? path : base + path;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The text as Mastodon's HTML: paragraphs, line breaks, links for mentions, tags and URLs. */
    private String content(String text) {
        StringBuilder sb = new StringBuilder("<p>");
        int at = 0;
        for (Span s : StubState.spans(text)) {
            sb.append(lines(text.substring(at, s.start)));
            String raw = text.substring(s.start, s.end);
            if (s.kind == Span.URL) {
                sb.append("<a href=\"").append(html(s.value)).append("\" rel=\"nofollow noopener noreferrer\" target=\"_blank\">")
                        .append(html(s.value)).append("</a>");
            } else if (s.kind == Span.HASHTAG) {
                sb.append("<a href=\"").append(base).append("/tags/").append(encode(StubState.lower(s.value)))
                        .append("\" class=\"mention hashtag\" rel=\"tag\">#<span>").append(html(s.value)).append("</span></a>");
            } else {
                User u = state.userByName(s.value);
                if (u == null) sb.append(html(raw));
                else sb.append("<span class=\"h-card\"><a href=\"").append(base).append("/@").append(u.screenName)
                        .append("\" class=\"u-url mention\">@<span>").append(html(u.screenName)).append("</span></a></span>");
            }
            at = s.end;
        }
        sb.append(lines(text.substring(at)));
        return sb.append("</p>").toString();
    }

    private static String lines(String s) {
        return html(s).replace("\n\n", "</p><p>").replace("\n", "<br />");
    }

    private JsonObject account(User u) {
        Post last = state.lastPostOf(u.id);
        // In this stub "bot" and "group" are always false, and "emojis" is always empty even when
        // the display name or note holds custom :shortcodes:. Mastodon reports the account's real
        // flags and the emoji it uses.
        return J.o("id", String.valueOf(u.id), "username", u.screenName, "acct", u.screenName, "display_name", u.name,
                "locked", u.locked, "bot", false, "discoverable", true, "group", false, "created_at", iso(u.createdAt),
                "note", u.description.isEmpty() ? "" : content(u.description), "url", base + "/@" + u.screenName,
                "uri", base + "/users/" + u.screenName, "avatar", url(u.avatar), "avatar_static", url(u.avatar),
                "header", url(u.header), "header_static", url(u.header), "followers_count", state.followersOf(u.id).size(),
                "following_count", u.following.size(), "statuses_count", state.postCount(u.id),
                "last_status_at", last == null ? null : iso(last.createdAt).substring(0, 10), "emojis", J.a(),
                "fields", u.url == null ? J.a() : J.a(J.o("name", "Website", "value",
                        "<a href=\"" + html(u.url) + "\" rel=\"me nofollow noopener noreferrer\" target=\"_blank\">" + html(u.url) + "</a>",
                        "verified_at", null)));
    }

    private JsonArray accountsJson(List<User> users) {
        JsonArray a = new JsonArray();
        for (User u : users) a.add(account(u));
        return a;
    }

    private JsonObject attachment(Media m) {
        String type = m.type.equals("photo") ? "image" : m.type.equals("animated_gif") ? "gifv" : m.type;
        String u = m.path != null ? url(m.path) : base + "/media/" + m.id + TwitterStubServer.extension(m.contentType);
        JsonObject size = J.o("width", m.width, "height", m.height, "size", m.width + "x" + m.height,
                "aspect", m.height == 0 ? 1.0 : (double) m.width / m.height);
        return J.o("id", String.valueOf(m.id), "type", type, "url", u, "preview_url", u, "remote_url", null,
                "preview_remote_url", null, "text_url", null, "meta", J.o("original", size, "small", size),
                "description", m.alt, "blurhash", null);
    }

    private JsonObject poll(Poll p, User me) {
        JsonArray options = new JsonArray();
        int total = 0;
        for (int i = 0; i < p.options.size(); i++) {
            options.add(J.o("title", p.options.get(i), "votes_count", p.votes[i]));
            total += p.votes[i];
        }
        List<Integer> mine = me == null ? null : p.voters.get(me.id);
        return J.o("id", String.valueOf(p.id), "expires_at", iso(p.expiresAt), "expired", p.expiresAt <= System.currentTimeMillis(),
                "multiple", p.multiple, "votes_count", total, "voters_count", p.voters.size(), "voted", mine != null,
                "own_votes", mine == null ? J.a() : J.a(mine), "options", options, "emojis", J.a());
    }

    private JsonArray reactions(Post p, User me) {
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (Reaction x : state.reactions) {
            if (x.postId != p.id) continue;
            JsonObject o = byName.get(x.name);
            if (o == null) {
                o = J.o("name", x.name, "count", 0, "account_ids", J.a(), "me", false);
                StubState.Emoji custom = customEmoji(x.name);
                if (custom != null) {
                    o.addProperty("url", url(custom.path));
                    o.addProperty("static_url", url(custom.path));
                    o.add("domain", null);
                }
                byName.put(x.name, o);
            }
            o.addProperty("count", o.get("count").getAsInt() + 1);
            o.getAsJsonArray("account_ids").add(String.valueOf(x.userId));
            if (me != null && x.userId == me.id) o.addProperty("me", true);
        }
        return J.a(byName.values());
    }

    private StubState.Emoji customEmoji(String name) {
        for (StubState.Emoji e : state.customEmojis) if (e.shortcode.equals(name)) return e;
        return null;
    }

    private JsonObject status(Post p, User me) {
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        User author = state.user(p.userId);
        boolean reblog = p.repostOf != null;
        JsonArray mentions = new JsonArray(), tags = new JsonArray(), media = new JsonArray();
        if (!reblog) {
            for (Span s : StubState.spans(p.text)) {
                if (s.kind == Span.MENTION && state.userByName(s.value) != null) {
                    User m = state.userByName(s.value);
                    mentions.add(J.o("id", String.valueOf(m.id), "username", m.screenName, "url", base + "/@" + m.screenName, "acct", m.screenName));
                } else if (s.kind == Span.HASHTAG) {
                    tags.add(J.o("name", StubState.lower(s.value), "url", base + "/tags/" + encode(StubState.lower(s.value))));
                }
            }
            for (long id : p.mediaIds) if (state.media.containsKey(id)) media.add(attachment(state.media.get(id)));
        }
        Post Mine = me == null ? null : state.repostBy(me.id, orig.id);
        // In this stub "muted" and "pinned" are always false, and "edited_at" and "card" are
        // always null. Mastodon reports the caller's conversation mute, the pinned state, the last
        // edit time and the link preview card.
        JsonObject o = J.o("id", String.valueOf(p.id), "created_at", iso(p.createdAt),
                "in_reply_to_id", p.replyTo == null ? null : String.valueOf(p.replyTo),
                "in_reply_to_account_id", p.replyToUser == null ? null : String.valueOf(p.replyToUser),
                "sensitive", p.sensitive, "spoiler_text", p.spoiler, "visibility", p.visibility, "language", reblog ? null : p.lang,
                "uri", base + "/users/" + author.screenName + "/statuses/" + p.id,
                "url", reblog ? null : base + "/@" + author.screenName + "/" + p.id,
                "replies_count", reblog ? 0 : state.replyCount(p.id),
                "reblogs_count", reblog ? 0 : state.repostsOf(p.id).size(),
                "favourites_count", reblog ? 0 : state.likeCount(p.id),
                "edited_at", null,
                "favourited", me != null && state.liked(me.id, orig.id), "reblogged", Mine != null, "muted", false,
                "bookmarked", me != null && state.bookmarked(me.id, orig.id), "pinned", false,
                "content", reblog ? "" : content(p.text),
                "reblog", reblog ? status(orig, me) : null,
                "application", reblog ? null : J.o("name", p.source, "website", null),
                "account", account(author), "media_attachments", media, "mentions", mentions, "tags", tags,
                "emojis", reblog ? J.a() : emojisIn(p.text), "card", null, "poll", reblog || p.poll == null ? null : poll(p.poll, me),
                "emoji_reactions", reblog ? J.a() : reactions(p, me));
        return o;
    }

    private JsonObject relationship(User me, User u) {
        // Here "requested" is always false and "muting_notifications" just mirrors "muting". On
        // Mastodon, "requested" is true while a follow request to a locked account is pending, and
        // "muting_notifications" follows the notifications choice made with the mute.
        return J.o("id", String.valueOf(u.id), "following", me.following.contains(u.id), "showing_reblogs", !me.noRetweets.contains(u.id),
                "notifying", me.notifying.contains(u.id), "languages", null, "followed_by", u.following.contains(me.id),
                "blocking", me.blocking.contains(u.id), "blocked_by", u.blocking.contains(me.id), "muting", me.muting.contains(u.id),
                "muting_notifications", me.muting.contains(u.id), "requested", false, "requested_by", false,
                "domain_blocking", false, "endorsed", false, "note", "");
    }

    private JsonObject list(UList l) {
        return J.o("id", String.valueOf(l.id), "title", l.name, "replies_policy", "list", "exclusive", false);
    }

    private JsonObject notification(Notification n) {
        JsonObject o = J.o("id", String.valueOf(n.id), "type", n.type, "created_at", iso(n.at), "account", account(state.user(n.fromId)));
        if (n.postId != null && state.posts.containsKey(n.postId)) o.add("status", status(state.posts.get(n.postId), state.user(n.toId)));
        return o;
    }

    // ---- paging ----

    /** A page by max_id / since_id / min_id / limit, with its Link header. */
    private <T> List<T> paged(List<T> items, ToLongFunction<T> key, Req r, int defaultLimit, int maxLimit) {
        int limit = r.pi("limit", defaultLimit, maxLimit);
        List<T> got = page(items, key, r.pl("since_id"), r.pl("max_id"), r.pl("min_id"), limit);
        if (!got.isEmpty()) {
            StringBuilder extra = new StringBuilder();
            for (String k : new String[]{"local", "only_media", "exclude_replies", "exclude_reblogs", "pinned"}) {
                if (r.p(k) != null) extra.append(k).append('=').append(encode(r.p(k))).append('&');
            }
            String self = base + r.path + "?" + extra + (r.p("limit") != null ? "limit=" + limit + "&" : "");
            r.outHeader("Link", "<" + self + "max_id=" + key.applyAsLong(got.get(got.size() - 1)) + ">; rel=\"next\", <"
                    + self + "min_id=" + key.applyAsLong(got.get(0)) + ">; rel=\"prev\"");
        }
        return got;
    }

    private JsonArray statusPage(List<Post> posts, Req r) {
        JsonArray a = new JsonArray();
        for (Post p : paged(posts, x -> x.id, r, 20, 40)) a.add(status(p, r.caller));
        return a;
    }

    private JsonArray accounts(List<Long> ids, Req r) {
        List<User> users = new ArrayList<>();
        for (long id : ids) if (state.user(id) != null) users.add(state.user(id));
        return accountsJson(paged(users, u -> u.id, r, 40, 80));
    }

    // ---- visibility ----

    private boolean canSee(User me, Post p) {
        User author = state.user(p.userId);
        if (me != null && me.id == author.id) return true;
        if (me != null && author.blocking.contains(me.id)) return false;
        switch (p.visibility) {
            case "private":
                return me != null && me.following.contains(author.id);
            case "direct":
                return me != null && TwitterStubServer.mentionsUser(p, me);
            default:
                if (p.repostOf != null) {
                    Post o = state.posts.get(p.repostOf);
                    return o != null && canSee(me, o);
                }
                return true;
        }
    }

    private boolean filtered(User me, Post p) {
        if (me == null) return false;
        User author = state.user(p.userId);
        if (me.id == author.id) return false;
        if (me.blocking.contains(author.id) || me.muting.contains(author.id)) return true;
        if (p.repostOf != null) {
            Post o = state.posts.get(p.repostOf);
            return o == null || me.noRetweets.contains(author.id) || filtered(me, o);
        }
        return false;
    }

    private Post visiblePost(Req r) {
        Post p = state.posts.get(r.varLong("id"));
        if (p == null || !canSee(r.caller, p)) throw notFound(r);
        return p;
    }

    private List<Post> home(User me) {
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            boolean mine = p.userId == me.id, followed = me.following.contains(p.userId);
            boolean directToMe = "direct".equals(p.visibility) && TwitterStubServer.mentionsUser(p, me);
            if ((mine || followed || directToMe) && canSee(me, p) && !filtered(me, p)) out.add(p);
        }
        return out;
    }

    // ---- handlers ----

    private Object instance(Req r) {
        int statuses = 0;
        for (Post p : state.posts.values()) if (p.repostOf == null) statuses++;
        JsonObject o = J.o("uri", base.substring("http://".length()), "title", state.instanceTitle,
                "short_description", state.instanceDescription, "description", state.instanceDescription,
                "email", state.instanceEmail, "version", state.instanceVersion,
                "urls", J.o("streaming_api", "ws://" + base.substring("http://".length())),
                "stats", J.o("user_count", state.users.size(), "status_count", statuses, "domain_count", 1),
                "thumbnail", base + "/img/instance-thumbnail-400x200.png", "languages", J.a("en", "ja"),
                "registrations", false, "approval_required", false, "invites_enabled", false,
                "configuration", J.o("statuses", J.o("max_characters", MAX_CHARS, "max_media_attachments", 4, "characters_reserved_per_url", 23),
                        "polls", J.o("max_options", 4, "max_characters_per_option", 50, "min_expiration", 300, "max_expiration", 2629746)),
                "contact_account", account(state.firstUser()), "rules", J.a());
        if (!state.capabilities.isEmpty()) o.add("fedibird_capabilities", J.a(state.capabilities));
        return o;
    }

    private List<JsonObject> domainBlocks() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : state.domainBlocks) {
            String domain = b.get("domain").getAsString();
            out.add(J.o("domain", domain, "digest", sha256(domain), "severity", StubState.str(b, "severity", "suspend"),
                    "comment", StubState.str(b, "comment", null)));
        }
        return out;
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonArray customEmojis() {
        JsonArray a = new JsonArray();
        for (StubState.Emoji e : state.customEmojis) {
            a.add(J.o("shortcode", e.shortcode, "url", url(e.path), "static_url", url(e.path), "visible_in_picker", true));
        }
        return a;
    }

    /** The custom emoji whose :shortcode: the text holds. */
    private JsonArray emojisIn(String text) {
        JsonArray a = new JsonArray();
        for (JsonElement e : customEmojis()) {
            if (text.contains(":" + e.getAsJsonObject().get("shortcode").getAsString() + ":")) a.add(e);
        }
        return a;
    }

    private Object verifyCredentials(Req r) {
        User me = me(r);
        JsonObject o = account(me);
        // The source block always says public, not sensitive, no language and 0 follow requests.
        // Mastodon returns the user's own posting defaults and the number of pending follow
        // requests.
        o.add("source", J.o("privacy", "public", "sensitive", false, "language", "", "note", me.description, "fields", J.a(),
                "follow_requests_count", 0));
        return o;
    }

    private User accountOf(Req r) {
        User u = state.user(r.varLong("id"));
        if (u == null) throw notFound(r);
        return u;
    }

    private Object lookup(Req r) {
        String acct = r.p("acct", "").replaceFirst("^@", "");
        int at = acct.indexOf('@');
        if (at >= 0) {
            String host = acct.substring(at + 1);
            if (!host.equals(base.substring("http://".length())) && !host.equals("127.0.0.1") && !host.equals("localhost")) throw notFound(r);
            acct = acct.substring(0, at);
        }
        User u = state.userByName(acct);
        if (u == null) throw notFound(r);
        return account(u);
    }

    private Object relationships(Req r) {
        User me = me(r);
        JsonArray a = new JsonArray();
        for (String id : r.ps("id")) {
            User u = state.user(Long.parseLong(id));
            if (u != null) a.add(relationship(me, u));
        }
        return a;
    }

    private Object accountStatuses(Req r) {
        User u = accountOf(r);
        boolean noReplies = r.pb("exclude_replies"), noReblogs = r.pb("exclude_reblogs"), onlyMedia = r.pb("only_media");
        // pinned=true always gives an empty array here, while Mastodon returns the account's
        // pinned statuses.
        if (r.pb("pinned")) return new JsonArray();
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            if (p.userId != u.id || !canSee(r.caller, p)) continue;
            if (noReplies && p.replyTo != null && (p.replyToUser == null || p.replyToUser != u.id)) continue;
            if ((noReblogs || onlyMedia) && p.repostOf != null) continue;
            if (onlyMedia && p.mediaIds.isEmpty()) continue;
            out.add(p);
        }
        return statusPage(out, r);
    }

    private Object accountLists(Req r) {
        User me = me(r);
        User u = accountOf(r);
        JsonArray a = new JsonArray();
        for (UList l : state.lists.values()) if (l.ownerId == me.id && l.members.contains(u.id)) a.add(list(l));
        return a;
    }

    private Object relate(Req r, String action) {
        User me = me(r);
        User u = accountOf(r);
        if (u.id == me.id) throw fail(403, "This action is not allowed");
        switch (action) {
            case "follow":
                if (u.blocking.contains(me.id) || me.blocking.contains(u.id)) throw fail(403, "This action is not allowed");
                // This stub follows a locked user at once and sends a follow notification.
                // Mastodon instead creates a follow request, which the locked user must accept,
                // and answers with "requested" set to true.
                if (me.following.add(u.id)) state.notify("follow", me.id, u.id, null);
                if (r.p("reblogs") != null) {
                    if (r.pb("reblogs")) me.noRetweets.remove(u.id);
                    else me.noRetweets.add(u.id);
                }
                if (r.p("notify") != null) {
                    if (r.pb("notify")) me.notifying.add(u.id);
                    else me.notifying.remove(u.id);
                }
                break;
            case "unfollow":
                if (me.following.remove(u.id)) state.unnotify("follow", me.id, u.id, null);
                for (UList l : state.lists.values()) if (l.ownerId == me.id) l.members.remove(u.id);
                break;
            case "block":
                me.blocking.add(u.id);
                me.following.remove(u.id);
                u.following.remove(me.id);
                break;
            case "unblock":
                me.blocking.remove(u.id);
                break;
            case "mute":
                // This stub ignores the notifications and duration parameters of a mute. Mastodon
                // uses them to decide whether notifications are muted too and to end the mute
                // after the given number of seconds.
                me.muting.add(u.id);
                break;
            default:
                me.muting.remove(u.id);
        }
        return relationship(me, u);
    }

    private Object publicTimeline(Req r) {
        boolean onlyMedia = r.pb("only_media");
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            // every account here is local, so local=true and remote=false change nothing
            if (p.repostOf != null || !"public".equals(p.visibility) || r.pb("remote")) continue;
            if (onlyMedia && p.mediaIds.isEmpty()) continue;
            if (!filtered(r.caller, p) && canSee(r.caller, p)) out.add(p);
        }
        return statusPage(out, r);
    }

    private Object tagTimeline(Req r) {
        String tag = StubState.lower(r.var("tag"));
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            // This stub ignores the only_media, local and any/all/none parameters of the tag
            // timeline, all of which filter the results on Mastodon.
            if (p.repostOf != null || !"public".equals(p.visibility) || filtered(r.caller, p)) continue;
            for (Span s : StubState.spans(p.text)) {
                if (s.kind == Span.HASHTAG && StubState.lower(s.value).equals(tag)) {
                    out.add(p);
                    break;
                }
            }
        }
        return statusPage(out, r);
    }

    private UList ownList(Req r) {
        User me = me(r);
        UList l = state.lists.get(r.varLong("id"));
        if (l == null || l.ownerId != me.id) throw notFound(r);
        return l;
    }

    private Object listTimeline(Req r) {
        UList l = ownList(r);
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            if (l.members.contains(p.userId) && canSee(r.caller, p) && !filtered(r.caller, p) && !"direct".equals(p.visibility)) out.add(p);
        }
        return statusPage(out, r);
    }

    private Notification notificationOf(Req r) {
        User me = me(r);
        for (Notification n : state.notifications) if (n.id == r.varLong("id") && n.toId == me.id) return n;
        throw notFound(r);
    }

    private Object notifications(Req r) {
        User me = me(r);
        List<String> types = r.ps("types"), exclude = r.ps("exclude_types");
        List<Notification> mine = new ArrayList<>();
        for (Notification n : state.notifications) {
            if (n.toId != me.id || me.blocking.contains(n.fromId) || me.muting.contains(n.fromId)) continue;
            if (!types.isEmpty() && !types.contains(n.type) || exclude.contains(n.type)) continue;
            if (n.postId != null && !state.posts.containsKey(n.postId)) continue;
            if (r.p("account_id") != null && n.fromId != r.pl("account_id", -1)) continue;
            mine.add(n);
        }
        JsonArray a = new JsonArray();
        for (Notification n : paged(mine, n -> n.id, r, 15, 30)) a.add(notification(n));
        return a;
    }

    private Object postStatus(Req r) {
        User me = me(r);
        String text = r.p("status", "");
        List<String> mediaIds = r.ps("media_ids");
        List<String> pollOptions = r.ps("poll[options]");
        if (text.isBlank() && mediaIds.isEmpty()) throw fail(422, "Validation failed: Text can't be blank");
        // This stub counts every code point, so a link counts at full length. Mastodon counts each
        // URL as 23 characters, as characters_reserved_per_url in the instance answer says.
        if (text.codePointCount(0, text.length()) > MAX_CHARS) throw fail(422, "Validation failed: Text character limit of " + MAX_CHARS + " exceeded");
        Post p = new Post();
        p.id = state.newId();
        p.userId = me.id;
        p.text = text;
        p.createdAt = System.currentTimeMillis();
        p.visibility = r.p("visibility", "public");
        if (!List.of("public", "unlisted", "private", "direct").contains(p.visibility)) throw fail(422, "Validation failed: Visibility is invalid");
        p.sensitive = r.pb("sensitive");
        p.spoiler = r.p("spoiler_text", "");
        p.lang = r.p("language", "en");
        Long replyTo = r.pl("in_reply_to_id");
        if (replyTo != null) {
            Post parent = state.posts.get(replyTo);
            if (parent == null || !canSee(me, parent)) throw notFound(r);
            p.replyTo = parent.id;
            p.replyToUser = parent.userId;
        }
        // This stub puts no cap on the number of media ids, although the instance answer
        // advertises max_media_attachments 4. Mastodon rejects a status with more than four
        // attachments.
        for (String id : mediaIds) {
            Media m = state.media.get(Long.parseLong(id));
            if (m == null || m.ownerId != me.id) throw fail(422, "Validation failed: Media attachments are invalid");
            p.mediaIds.add(m.id);
        }
        if (!pollOptions.isEmpty()) {
            if (!mediaIds.isEmpty()) throw fail(422, "Cannot attach files to a post that has a poll");
            Poll poll = new Poll();
            poll.id = state.newId();
            poll.options.addAll(pollOptions);
            poll.votes = new int[pollOptions.size()];
            poll.multiple = r.pb("poll[multiple]");
            // This stub checks no option count, option length or expiry range against the poll
            // limits it advertises (4 options, 50 characters, 300 to 2629746 seconds). It also
            // gives a day when expires_in is missing, where Mastodon requires that parameter and
            // validates all of these.
            poll.expiresAt = p.createdAt + 1000L * r.pl("poll[expires_in]", 86_400);
            p.poll = poll;
        }
        state.addPost(p);
        return status(p, me);
    }

    private Object deleteStatus(Req r) {
        User me = me(r);
        Post p = visiblePost(r);
        if (p.userId != me.id) throw fail(403, "This action is not allowed");
        JsonObject out = status(p, me);
        out.addProperty("text", p.text);
        state.posts.remove(p.id);
        state.posts.values().removeIf(x -> x.repostOf != null && x.repostOf == p.id);
        return out;
    }

    private Object context(Req r) {
        Post p = visiblePost(r);
        List<Post> ancestors = new ArrayList<>();
        Post cur = p;
        while (cur.replyTo != null && state.posts.containsKey(cur.replyTo) && ancestors.size() < 100) {
            cur = state.posts.get(cur.replyTo);
            if (canSee(r.caller, cur)) ancestors.add(0, cur);
        }
        List<Post> descendants = new ArrayList<>();
        List<Long> frontier = new ArrayList<>(List.of(p.id));
        while (!frontier.isEmpty() && descendants.size() < 200) {
            long parent = frontier.remove(0);
            for (Post x : state.posts.values()) {
                if (x.replyTo != null && x.replyTo == parent && canSee(r.caller, x)) {
                    descendants.add(x);
                    frontier.add(x.id);
                }
            }
        }
        JsonArray a = new JsonArray(), d = new JsonArray();
        for (Post x : ancestors) a.add(status(x, r.caller));
        for (Post x : descendants) d.add(status(x, r.caller));
        return J.o("ancestors", a, "descendants", d);
    }

    private Object mark(Req r, List<Mark> marks, boolean add) {
        User me = me(r);
        Post p = visiblePost(r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        Mark m = StubState.find(marks, me.id, orig.id);
        if (add && m == null) {
            m = new Mark();
            m.id = state.newId();
            m.userId = me.id;
            m.postId = orig.id;
            m.at = System.currentTimeMillis();
            marks.add(m);
            if (marks == state.likes) state.notify("favourite", me.id, orig.userId, orig.id);
        } else if (!add && m != null) {
            marks.remove(m);
            if (marks == state.likes) state.unnotify("favourite", me.id, orig.userId, orig.id);
        }
        return status(orig, me);
    }

    private Object reblog(Req r) {
        User me = me(r);
        Post p = visiblePost(r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        if (!orig.visibility.equals("public") && !orig.visibility.equals("unlisted")) throw fail(422, "Validation failed: Reblog of status is not permitted");
        Post rt = state.repostBy(me.id, orig.id);
        if (rt == null) {
            rt = new Post();
            rt.id = state.newId();
            rt.userId = me.id;
            rt.repostOf = orig.id;
            rt.createdAt = System.currentTimeMillis();
            rt.visibility = r.p("visibility", "public");
            state.addPost(rt);
        }
        return status(rt, me);
    }

    private Object unreblog(Req r) {
        User me = me(r);
        Post p = visiblePost(r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        Post rt = state.repostBy(me.id, orig.id);
        if (rt != null) {
            state.posts.remove(rt.id);
            state.unnotify("reblog", me.id, orig.userId, orig.id);
        }
        return status(orig, me);
    }

    private Object rebloggedBy(Req r) {
        Post p = visiblePost(r);
        List<Post> rts = state.repostsOf(p.repostOf == null ? p.id : p.repostOf);
        JsonArray a = new JsonArray();
        for (Post x : paged(rts, x -> x.id, r, 40, 80)) a.add(account(state.user(x.userId)));
        return a;
    }

    private Object favouritedBy(Req r) {
        Post p = visiblePost(r);
        List<Mark> ms = new ArrayList<>();
        for (Mark m : state.likes) if (m.postId == p.id) ms.add(m);
        JsonArray a = new JsonArray();
        for (Mark m : paged(ms, m -> m.id, r, 40, 80)) a.add(account(state.user(m.userId)));
        return a;
    }

    private Object markPage(List<Mark> marks, Req r) {
        User me = me(r);
        List<Mark> mine = new ArrayList<>();
        for (Mark m : marks) if (m.userId == me.id && state.posts.containsKey(m.postId) && canSee(me, state.posts.get(m.postId))) mine.add(m);
        JsonArray a = new JsonArray();
        for (Mark m : paged(mine, m -> m.id, r, 20, 40)) a.add(status(state.posts.get(m.postId), me));
        return a;
    }

    private Object react(Req r, boolean add) {
        User me = me(r);
        Post p = visiblePost(r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        String name = r.var("name");
        boolean known = customEmoji(name) != null || name.contains("@") || name.codePoints().anyMatch(c -> c > 0x7f);
        if (name.isBlank() || !known) throw fail(422, "Validation failed: Name is invalid");
        Reaction found = null;
        for (Reaction x : state.reactions) if (x.postId == orig.id && x.userId == me.id && x.name.equals(name)) found = x;
        if (add && found == null) {
            Reaction x = new Reaction();
            x.userId = me.id;
            x.postId = orig.id;
            x.name = name;
            x.at = System.currentTimeMillis();
            state.reactions.add(x);
            state.notify("emoji_reaction", me.id, orig.userId, orig.id);
        } else if (!add && found != null) {
            state.reactions.remove(found);
            state.unnotify("emoji_reaction", me.id, orig.userId, orig.id);
        }
        return status(orig, me);
    }

    private Object reactionedBy(Req r) {
        Post p = visiblePost(r);
        JsonArray a = new JsonArray();
        for (Reaction x : state.reactions) {
            if (x.postId == p.id) a.add(J.o("name", x.name, "account", account(state.user(x.userId))));
        }
        return a;
    }

    private Object lists(Req r) {
        User me = me(r);
        JsonArray a = new JsonArray();
        for (UList l : state.lists.values()) if (l.ownerId == me.id) a.add(list(l));
        return a;
    }

    private Object createList(Req r) {
        User me = me(r);
        String title = r.p("title");
        if (title == null || title.isBlank()) throw fail(422, "Validation failed: Title can't be blank");
        UList l = new UList();
        l.id = state.newId();
        l.ownerId = me.id;
        l.name = title;
        l.isPrivate = true;
        l.createdAt = System.currentTimeMillis();
        state.lists.put(l.id, l);
        return list(l);
    }

    private Object updateList(Req r) {
        UList l = ownList(r);
        String title = r.p("title");
        if (title != null && title.isBlank()) throw fail(422, "Validation failed: Title can't be blank");
        // Create and update ignore the replies_policy and exclusive parameters, so every list
        // answers "list" and false. Mastodon stores and returns both.
        if (title != null) l.name = title;
        return list(l);
    }

    private Object listAccounts(Req r, boolean add) {
        UList l = ownList(r);
        User me = r.caller;
        List<String> ids = r.ps("account_ids");
        for (String id : ids) {
            User u = state.user(Long.parseLong(id));
            if (u == null) throw notFound(r);
            if (add && !me.following.contains(u.id)) throw fail(422, "Validation failed: Account has not been followed");
        }
        for (String id : ids) {
            if (add) l.members.add(Long.parseLong(id));
            else l.members.remove(Long.parseLong(id));
        }
        return new JsonObject();
    }

    private Poll pollOf(Req r) {
        long id = r.varLong("id");
        for (Post p : state.posts.values()) if (p.poll != null && p.poll.id == id && canSee(r.caller, p)) return p.poll;
        throw notFound(r);
    }

    private Object vote(Req r) {
        User me = me(r);
        Poll poll = pollOf(r);
        if (poll.expiresAt <= System.currentTimeMillis()) throw fail(422, "Validation failed: The poll has already ended");
        if (poll.voters.containsKey(me.id)) throw fail(422, "Validation failed: You have already voted on this poll");
        List<Integer> choices = new ArrayList<>();
        for (String c : r.ps("choices")) {
            int i = Integer.parseInt(c);
            if (i < 0 || i >= poll.options.size() || choices.contains(i)) throw fail(422, "Validation failed: Choice is invalid");
            choices.add(i);
        }
        if (choices.isEmpty() || (!poll.multiple && choices.size() > 1)) throw fail(422, "Validation failed: Choice is invalid");
        for (int i : choices) poll.votes[i]++;
        poll.voters.put(me.id, choices);
        return poll(poll, me);
    }

    private Object upload(Req r) {
        User me = me(r);
        Part file = r.parts.get("file");
        if (file == null) throw fail(422, "Validation failed: File can't be blank");
        Media m = new Media();
        m.id = state.newId();
        m.ownerId = me.id;
        m.data = file.data;
        m.contentType = sniff(file.data, file.contentType);
        m.type = m.contentType.startsWith("video/") ? "video" : m.contentType.equals("image/gif") ? "animated_gif" : "photo";
        int[] wh = dimensions(m.data, m.contentType);
        m.width = wh[0] > 0 ? wh[0] : 640;
        m.height = wh[1] > 0 ? wh[1] : 360;
        m.alt = r.p("description");
        state.media.put(m.id, m);
        // This stub always answers at once with the media URL filled in. Mastodon's v2 media
        // endpoint can instead answer 202 with a null url while it still processes the file, for
        // example a video.
        return attachment(m);
    }

    private Object search(Req r) {
        String q = r.p("q", "").trim();
        String type = r.p("type", "");
        int limit = r.pi("limit", 20, 40);
        JsonArray accounts = new JsonArray(), statuses = new JsonArray(), hashtags = new JsonArray();
        if (!q.isEmpty()) {
            String lq = StubState.lower(q).replaceFirst("^[@#]", "");
            if (type.isEmpty() || type.equals("accounts")) {
                for (User u : state.users) {
                    if (accounts.size() < limit && (StubState.lower(u.screenName).contains(lq) || StubState.lower(u.name).contains(lq))) accounts.add(account(u));
                }
            }
            if (type.isEmpty() || type.equals("statuses")) {
                List<Post> hits = new ArrayList<>();
                for (Post p : state.posts.values()) {
                    if ("public".equals(p.visibility) && canSee(r.caller, p) && !filtered(r.caller, p) && TwitterStubServer.matches(state, p, q)) hits.add(p);
                }
                for (Post p : page(hits, x -> x.id, null, r.pl("max_id"), r.pl("min_id"), limit)) statuses.add(status(p, r.caller));
            }
            if (type.isEmpty() || type.equals("hashtags")) {
                List<String> seen = new ArrayList<>();
                for (Post p : state.posts.values()) {
                    for (Span s : StubState.spans(p.text)) {
                        String tag = StubState.lower(s.value);
                        if (s.kind == Span.HASHTAG && tag.contains(lq) && !seen.contains(tag) && seen.size() < limit) seen.add(tag);
                    }
                }
                for (String tag : seen) hashtags.add(J.o("name", tag, "url", base + "/tags/" + encode(tag), "history", J.a()));
            }
        }
        // Hashtags here always carry an empty history, and the resolve and offset parameters are
        // ignored. Mastodon fills history with recent daily use and pages results by offset.
        return J.o("accounts", accounts, "statuses", statuses, "hashtags", hashtags);
    }
}
