// Stand-in for the Twitter API server, which can't be had here: a small loopback HTTP server
// answering the v1.1 REST paths (under /1.1/, as twitter4j-core 4.0.7 calls them, in the JSON
// shapes it parses), the v2 paths this program calls (under /2/), OAuth 1.0a and OAuth 2.0 sign-in
// stand-ins, and the images its answers link to. State lives in memory, starts from the seed file
// and changes with the requests. Signatures are not checked: the access token of the
// Authorization header (OAuth oauth_token or Bearer) tells the calling user; an unknown token is
// the first seed user.
//
// Run: java -cp gson-2.10.1.jar:CLASSES stubserver.TwitterStubServer PORT [SEED]
// Client settings (twitter4j system properties), with BASE = http://127.0.0.1:PORT:
//   twitter4j.restBaseURL=BASE/1.1/  twitter4j.oauth.requestTokenURL=BASE/oauth/request_token
//   twitter4j.oauth.authorizationURL=BASE/oauth/authorize
//   twitter4j.oauth.authenticationURL=BASE/oauth/authenticate
//   twitter4j.oauth.accessTokenURL=BASE/oauth/access_token  twitter4j.oauth2.tokenURL=BASE/oauth2/token
// and ConfigurationBuilder.setUploadBaseURL(BASE/1.1/) for media uploads (4.0.7 has no property).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubserver.StubState.Dm;
import stubserver.StubState.Mark;
import stubserver.StubState.Media;
import stubserver.StubState.Place;
import stubserver.StubState.Post;
import stubserver.StubState.SavedSearch;
import stubserver.StubState.Span;
import stubserver.StubState.UList;
import stubserver.StubState.User;

/**
 * Each handler reads and changes the shared in-memory state, so a write made by one client shows
 * in every later answer to any client. before runs ahead of each API route to pick the caller.
 * Only the places where this stub differs from Twitter are noted below.
 */
public final class TwitterStubServer extends StubServer {
    private static final DateTimeFormatter TW_DATE =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_SECONDS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    /**
     * A single limit is used for every counted route. Twitter sets its own limit per endpoint, and
     * many v1.1 reads allow only 15 or 75 calls per 15-minute window, not 900.
     */
    static final int RATE_LIMIT = 900;
    static final long RATE_WINDOW_MS = 15 * 60_000L;

    /** OAuth 1.0a request tokens being signed in: token -> {secret, callback, verifier, user id}. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** OAuth 2.0 codes and refresh tokens -> user id. */
    private final Map<String, Long> oauth2Codes = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    /** Calls per "user route" in the current window: {window start, count}. */
    private final Map<String, long[]> calls = new HashMap<>();

    public static void main(String[] args) throws IOException {
        run(new TwitterStubServer(), args);
    }

    // ---- routes ----

    @Override
    protected void addRoutes() {
        route("GET", "/img/:name", this::image);
        // a user's banner in one of its sizes: profile_banner_url + "/mobile_retina", "/1500x500", ...
        route("GET", "/img/:name/:size", this::image);
        route("GET", "/media/:name", this::image);
        route("POST", "/oauth/request_token", this::requestToken);
        route("GET", "/oauth/authorize", this::authorize);
        route("GET", "/oauth/authenticate", this::authorize);
        route("POST", "/oauth/access_token", this::accessToken);
        route("GET", "/i/oauth2/authorize", this::oauth2Authorize);
        route("POST", "/2/oauth2/token", this::oauth2Token);
        route("POST", "/oauth2/token", this::appOnlyToken);

        String v = "/1.1/";
        route("GET", v + "account/verify_credentials.json", r -> user(r.caller, r, true));
        route("POST", v + "account/update_profile.json", this::updateProfile);
        route("POST", v + "account/update_profile_image.json", this::updateProfileImage);
        route("GET", v + "application/rate_limit_status.json", this::rateLimitStatus);
        route("GET", v + "statuses/home_timeline.json", r -> tl(home(r.caller), r));
        route("GET", v + "statuses/mentions_timeline.json", r -> tl(mentions(r.caller), r));
        route("GET", v + "statuses/user_timeline.json", this::userTimeline);
        route("GET", v + "statuses/retweets_of_me.json", this::retweetsOfMe);
        route("GET", v + "statuses/show/:id.json", r -> status(post(r.varLong("id"), r), r));
        route("GET", v + "statuses/show.json", r -> status(post(r.pl("id", -1), r), r));
        route("GET", v + "statuses/lookup.json", this::lookupStatuses);
        route("POST", v + "statuses/lookup.json", this::lookupStatuses);
        route("POST", v + "statuses/update.json", this::update);
        route("POST", v + "statuses/update_with_media.json", this::update);
        route("POST", v + "statuses/destroy/:id.json", this::destroy);
        route("POST", v + "statuses/retweet/:id.json", this::retweet);
        route("POST", v + "statuses/unretweet/:id.json", this::unretweet);
        route("GET", v + "statuses/retweets/:id.json", this::retweets);
        route("GET", v + "statuses/retweeters/ids.json", this::retweeterIds);
        route("POST", v + "favorites/create.json", r -> favorite(r, true));
        route("POST", v + "favorites/destroy.json", r -> favorite(r, false));
        route("GET", v + "favorites/list.json", this::favoritesList);
        route("GET", v + "users/show.json", r -> user(target(r, true), r, true));
        route("GET", v + "users/lookup.json", this::lookupUsers);
        route("POST", v + "users/lookup.json", this::lookupUsers);
        route("GET", v + "users/search.json", this::searchUsers);
        route("POST", v + "users/report_spam.json", this::reportSpam);
        route("POST", v + "friendships/create.json", r -> follow(r, true));
        route("POST", v + "friendships/destroy.json", r -> follow(r, false));
        route("GET", v + "friendships/show.json", this::showFriendship);
        route("POST", v + "friendships/update.json", this::updateFriendship);
        route("GET", v + "friendships/lookup.json", this::lookupFriendships);
        route("GET", v + "friendships/no_retweets/ids.json", r -> J.a(r.caller.noRetweets));
        route("GET", v + "friends/ids.json", r -> ids(new ArrayList<>(target(r, false).following), r, 5000));
        route("GET", v + "followers/ids.json", r -> ids(state.followersOf(target(r, false).id), r, 5000));
        route("GET", v + "friends/list.json", r -> cursoredUsers(new ArrayList<>(target(r, false).following), r));
        route("GET", v + "followers/list.json", r -> cursoredUsers(state.followersOf(target(r, false).id), r));
        route("POST", v + "blocks/create.json", r -> block(r, true));
        route("POST", v + "blocks/destroy.json", r -> block(r, false));
        route("GET", v + "blocks/ids.json", r -> ids(new ArrayList<>(r.caller.blocking), r, 5000));
        route("GET", v + "blocks/list.json", r -> cursoredUsers(new ArrayList<>(r.caller.blocking), r));
        route("POST", v + "mutes/users/create.json", r -> mute(r, true));
        route("POST", v + "mutes/users/destroy.json", r -> mute(r, false));
        route("GET", v + "mutes/users/ids.json", r -> ids(new ArrayList<>(r.caller.muting), r, 5000));
        route("GET", v + "mutes/users/list.json", r -> cursoredUsers(new ArrayList<>(r.caller.muting), r));
        route("GET", v + "lists/list.json", this::listsList);
        route("GET", v + "lists/ownerships.json", this::listsOwnerships);
        route("GET", v + "lists/memberships.json", this::listsMemberships);
        route("GET", v + "lists/subscriptions.json", this::listsSubscriptions);
        route("GET", v + "lists/show.json", r -> list(visibleList(r), r));
        route("GET", v + "lists/statuses.json", this::listStatuses);
        route("GET", v + "lists/members.json", r -> cursoredUsers(new ArrayList<>(visibleList(r).members), r));
        route("GET", v + "lists/members/show.json", r -> listUserShow(visibleList(r).members, r));
        route("POST", v + "lists/members/create.json", r -> listMembers(r, true));
        route("POST", v + "lists/members/create_all.json", r -> listMembers(r, true));
        route("POST", v + "lists/members/destroy.json", r -> listMembers(r, false));
        route("POST", v + "lists/members/destroy_all.json", r -> listMembers(r, false));
        route("GET", v + "lists/subscribers.json", r -> cursoredUsers(new ArrayList<>(visibleList(r).subscribers), r));
        route("GET", v + "lists/subscribers/show.json", r -> listUserShow(visibleList(r).subscribers, r));
        route("POST", v + "lists/subscribers/create.json", r -> subscribe(r, true));
        route("POST", v + "lists/subscribers/destroy.json", r -> subscribe(r, false));
        route("POST", v + "lists/create.json", this::createList);
        route("POST", v + "lists/update.json", this::updateList);
        route("POST", v + "lists/destroy.json", this::destroyList);
        route("GET", v + "saved_searches/list.json", this::savedSearches);
        route("GET", v + "saved_searches/show/:id.json", r -> savedSearch(savedSearchOf(r)));
        route("POST", v + "saved_searches/create.json", this::createSavedSearch);
        route("POST", v + "saved_searches/destroy/:id.json", this::destroySavedSearch);
        route("GET", v + "search/tweets.json", this::search);
        route("GET", v + "direct_messages/events/list.json", this::dmList);
        route("GET", v + "direct_messages/events/show.json", r -> J.o("event", dm(dmOf(r))));
        route("POST", v + "direct_messages/events/new.json", this::dmNew);
        route("DELETE", v + "direct_messages/events/destroy.json", this::dmDestroy);
        route("GET", v + "trends/place.json", this::trendsPlace);
        route("GET", v + "trends/available.json", r -> locations(state.places.values()));
        route("GET", v + "trends/closest.json", this::trendsClosest);
        route("POST", v + "media/upload.json", this::upload);
        route("GET", v + "media/upload.json", this::uploadStatus);

        route("GET", "/2/posts/:id", this::twitLongerPost);
        route("GET", "/2/tweets", this::v2Tweets);
        route("GET", "/2/tweets/:id/liking_users", this::v2LikingUsers);
        route("GET", "/2/tweets/search/recent", this::v2Search);
        route("GET", "/2/tweets/:id", r -> v2One(r));
        route("GET", "/2/tweets/:id/quote_tweets", r -> v2Paged(state.quotesOf(v2Post(r).id), r, 10));
        route("GET", "/2/tweets/:id/retweeted_by", this::v2RetweetedBy);
        route("GET", "/2/users/:id/timelines/reverse_chronological", r -> v2Paged(home(v2Self(r)), r, 100));
        route("GET", "/2/users/:id/liked_tweets", r -> v2TweetList(state.likes, r));
        route("GET", "/2/users/:id/likes", r -> v2TweetList(state.likes, r));
        route("POST", "/2/users/:id/likes", r -> v2Mark(state.likes, "liked", true, r));
        route("DELETE", "/2/users/:id/likes/:tweet_id", r -> v2Mark(state.likes, "liked", false, r));
        route("GET", "/2/users/:id/bookmarks", r -> v2TweetList(state.bookmarks, r));
        route("POST", "/2/users/:id/bookmarks", r -> v2Mark(state.bookmarks, "bookmarked", true, r));
        route("DELETE", "/2/users/:id/bookmarks/:tweet_id", r -> v2Mark(state.bookmarks, "bookmarked", false, r));
    }

    /** Finds the caller from the Authorization header; counts the call for the rate limit. */
    @Override
    protected void before(Req r, Route route) {
        boolean api = r.path.startsWith("/1.1/") || (r.path.startsWith("/2/") && !r.path.startsWith("/2/oauth2/") && !r.path.startsWith("/2/posts/"));
        if (!api) return;
        String auth = r.header("Authorization");
        if (auth == null || auth.isBlank()) throw fail(400, 215, "Bad Authentication data.");
        String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : oauthParams(auth).get("oauth_token");
        r.token = token;
        Long id = token == null ? null : state.tokens.get(token);
        r.caller = id == null ? state.firstUser() : state.user(id);
        // Only v1.1 GET calls are counted here. Twitter also limits POST calls and v2 calls.
        if (r.path.startsWith("/1.1/") && route.method.equals("GET")) {
            long now = System.currentTimeMillis();
            long[] c = calls.computeIfAbsent(r.caller.id + " " + route.pattern, k -> new long[]{now, 0});
            if (now - c[0] >= RATE_WINDOW_MS) {
                c[0] = now;
                c[1] = 0;
            }
            // Counting never refuses a call. When the limit is spent, Twitter answers 429 with
            // error code 88, but this stub keeps answering and only holds x-rate-limit-remaining
            // at 0.
            c[1]++;
            r.outHeader("x-rate-limit-limit", String.valueOf(RATE_LIMIT));
            r.outHeader("x-rate-limit-remaining", String.valueOf(Math.max(0, RATE_LIMIT - c[1])));
            r.outHeader("x-rate-limit-reset", String.valueOf((c[0] + RATE_WINDOW_MS) / 1000));
        }
    }

    @Override
    protected HttpError notFound(Req r) {
        return fail(404, 34, "Sorry, that page does not exist.");
    }

    static HttpError fail(int status, int code, String message) {
        return new HttpError(status, J.o("errors", J.a(J.o("code", code, "message", message))));
    }

    static Map<String, String> oauthParams(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null) return out;
        String s = header.replaceFirst("(?i)^OAuth\\s+", "");
        for (String part : s.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String v = part.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
            out.put(part.substring(0, eq).trim(), decode(v));
        }
        return out;
    }

    /** A TwitLonger post of the seed, as its posts API answers; an unknown id is 404. */
    private Object twitLongerPost(Req r) {
        JsonObject p = state.longPosts.get(r.var("id"));
        if (p == null) throw new HttpError(404, J.o("error", "Post not found"));
        return J.o("id", p.get("id").getAsString(), "twitter_username", state.user(p.get("user").getAsLong()).screenName,
                "content", p.get("content").getAsString(), "time_posted", p.get("created_at").getAsString());
    }

    // ---- sign-in ----

    private Object requestToken(Req r) {
        Map<String, String> oauth = oauthParams(r.header("Authorization"));
        String callback = oauth.getOrDefault("oauth_callback", r.p("oauth_callback", "oob"));
        String token = "req-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        requestTokens.put(token, new String[]{secret, callback, null, null});
        return Resp.text(200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /** Signs in the first seed user (or the one named by screen_name) and goes to the callback. */
    private Object authorize(Req r) {
        String token = r.p("oauth_token");
        String[] rt = token == null ? null : requestTokens.get(token);
        if (rt == null) return Resp.text(401, "text/html; charset=utf-8", "<p>Unknown request token.</p>");
        // No login or approval page is shown, and the user is signed in at once. On Twitter,
        // screen_name only prefills the username box of the login form. Here it picks the user
        // outright.
        User u = r.p("screen_name") != null && state.userByName(r.p("screen_name")) != null
                ? state.userByName(r.p("screen_name")) : state.firstUser();
        rt[2] = UUID.randomUUID().toString().substring(0, 8);
        rt[3] = String.valueOf(u.id);
        if (rt[1] == null || rt[1].equals("oob")) {
            return Resp.text(200, "text/html; charset=utf-8", "<p>PIN: <code>" + rt[2] + "</code></p>");
        }
        String sep = rt[1].contains("?") ? "&" : "?";
        return Resp.redirect(rt[1] + sep + "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(rt[2]));
    }

    private Object accessToken(Req r) {
        Map<String, String> oauth = oauthParams(r.header("Authorization"));
        String token = oauth.getOrDefault("oauth_token", r.p("oauth_token"));
        String verifier = oauth.getOrDefault("oauth_verifier", r.p("oauth_verifier"));
        String[] rt = token == null ? null : requestTokens.get(token);
        if (rt == null || rt[2] == null || !rt[2].equals(verifier)) throw fail(401, 32, "Invalid request token.");
        requestTokens.remove(token);
        User u = state.user(Long.parseLong(rt[3]));
        String access = u.id + "-" + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(access, u.id);
        state.tokenSecrets.put(access, secret);
        return Resp.text(200, "application/x-www-form-urlencoded", "oauth_token=" + access + "&oauth_token_secret=" + secret
                + "&user_id=" + u.id + "&screen_name=" + encode(u.screenName));
    }

    /**
     * client_id, scope and the PKCE code_challenge are all ignored, and the code is issued without
     * a consent page. Twitter requires the code_challenge in this flow.
     */
    private Object oauth2Authorize(Req r) {
        String redirect = r.p("redirect_uri");
        if (redirect == null) throw new HttpError(400, J.o("error", "invalid_request", "error_description", "redirect_uri is missing"));
        User u = r.p("screen_name") != null && state.userByName(r.p("screen_name")) != null
                ? state.userByName(r.p("screen_name")) : state.firstUser();
        String code = UUID.randomUUID().toString().replace("-", "");
        oauth2Codes.put(code, u.id);
        String sep = redirect.contains("?") ? "&" : "?";
        return Resp.redirect(redirect + sep + (r.p("state") != null ? "state=" + encode(r.p("state")) + "&" : "") + "code=" + code);
    }

    /**
     * Twitter's token endpoint also checks client_id, redirect_uri and the PKCE code_verifier
     * against the authorize call. Here only the code or refresh token is checked. The scope
     * answered is the one sent to this call, not the one granted at authorize.
     */
    private Object oauth2Token(Req r) {
        String grant = r.p("grant_type", "");
        Long userId = grant.equals("authorization_code") ? oauth2Codes.remove(r.p("code", ""))
                : grant.equals("refresh_token") ? refreshTokens.remove(r.p("refresh_token", "")) : null;
        if (userId == null) {
            throw new HttpError(400, J.o("error", "invalid_request", "error_description", "Value passed for the token was invalid."));
        }
        String access = "o2-" + UUID.randomUUID().toString().replace("-", "");
        String refresh = "r2-" + UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return J.o("token_type", "bearer", "expires_in", 7200, "access_token", access,
                "scope", r.p("scope", "tweet.read tweet.write users.read like.read like.write bookmark.read bookmark.write offline.access"),
                "refresh_token", refresh);
    }

    /** Application-only bearer token (client credentials); it calls as the first seed user. */
    private Object appOnlyToken(Req r) {
        // No client credentials are checked. Twitter requires HTTP Basic auth with the consumer
        // key and secret, plus grant_type=client_credentials.
        String access = "app-" + UUID.randomUUID().toString().replace("-", "");
        return J.o("token_type", "bearer", "access_token", access);
    }

    // ---- JSON of the state ----

    static String tdate(long ms) {
        return TW_DATE.format(Instant.ofEpochMilli(ms));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private String img(String path, String suffix) {
        if (path == null) return null;
        if (path.startsWith("http")) return path;
        int dot = path.lastIndexOf('.');
        return base + (suffix == null || dot < 0 ? path : path.substring(0, dot) + suffix + path.substring(dot));
    }

    private JsonObject user(User u, Req r, boolean withStatus) {
        User me = r.caller;
        String avatar = img(u.avatar, "_normal");
        JsonObject urlEntities = J.o("urls", u.url == null ? J.a() : J.a(urlEntity(u.url, 0, u.url.length())));
        JsonObject o = J.o(
                "id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
                "location", u.location, "description", u.description, "url", u.url,
                "entities", J.o("url", urlEntities, "description", J.o("urls", J.a())),
                "protected", u.locked, "followers_count", state.followersOf(u.id).size(),
                "friends_count", u.following.size(), "listed_count", state.listedCount(u.id),
                "created_at", tdate(u.createdAt), "favourites_count", countLikesBy(u.id), "utc_offset", null,
                "time_zone", null, "geo_enabled", false, "verified", false, "statuses_count", state.postCount(u.id),
                "lang", null, "contributors_enabled", false, "is_translator", false, "is_translation_enabled", false,
                "profile_background_color", "F5F8FA", "profile_background_image_url", null,
                "profile_background_image_url_https", null, "profile_background_tile", false,
                "profile_image_url", avatar, "profile_image_url_https", avatar,
                "profile_banner_url", img(u.header, null), "profile_link_color", "1DA1F2",
                "profile_sidebar_border_color", "C0DEED", "profile_sidebar_fill_color", "DDEEF6",
                "profile_text_color", "333333", "profile_use_background_image", true, "has_extended_profile", false,
                "default_profile", true, "default_profile_image", false,
                "following", me.following.contains(u.id), "follow_request_sent", false,
                "notifications", me.notifying.contains(u.id), "blocking", me.blocking.contains(u.id),
                "muting", me.muting.contains(u.id), "translator_type", "none");
        if (withStatus) {
            Post last = state.lastPostOf(u.id);
            if (last != null && canSee(me, u)) o.add("status", status(last, r, false));
        }
        return o;
    }

    private int countLikesBy(long userId) {
        int n = 0;
        for (Mark m : state.likes) if (m.userId == userId) n++;
        return n;
    }

    private static int cp(String s, int charIndex) {
        return s.codePointCount(0, charIndex);
    }

    private JsonObject urlEntity(String url, int start, int end) {
        String display = url.replaceFirst("^https?://", "");
        if (display.length() > 26) display = display.substring(0, 25) + "…";
        return J.o("url", url, "expanded_url", url, "display_url", display, "indices", J.a(start, end));
    }

    private List<Media> mediaOf(Post p) {
        List<Media> out = new ArrayList<>();
        for (long id : p.mediaIds) if (state.media.containsKey(id)) out.add(state.media.get(id));
        return out;
    }

    private String mediaPageUrl(Media m) {
        return base + "/p/" + m.id;
    }

    private JsonObject mediaEntity(Media m, String expandedUrl, int start, int end) {
        String url = mediaPageUrl(m);
        String mediaUrl = m.path != null ? img(m.path, null) : base + "/media/" + m.id + extension(m.contentType);
        JsonObject size = J.o("w", m.width, "h", m.height, "resize", "fit");
        JsonObject o = J.o("id", m.id, "id_str", String.valueOf(m.id), "indices", J.a(start, end),
                "media_url", mediaUrl, "media_url_https", mediaUrl, "url", url,
                "display_url", url.replaceFirst("^https?://", ""), "expanded_url", expandedUrl,
                "type", m.type, "ext_alt_text", m.alt,
                "sizes", J.o("thumb", J.o("w", Math.min(150, m.width), "h", Math.min(150, m.height), "resize", "crop"),
                        "small", size, "medium", size, "large", size));
        if (!m.type.equals("photo")) {
            // duration_millis and bitrate are fixed, and there is a single variant. Twitter
            // reports the video's real duration and gives several encoded variants.
            o.add("video_info", J.o("aspect_ratio", J.a(m.width, m.height), "duration_millis", 1000,
                    "variants", J.a(J.o("bitrate", 832000, "content_type", m.contentType, "url", mediaUrl))));
        }
        return o;
    }

    static String extension(String contentType) {
        switch (contentType == null ? "" : contentType) {
            case "image/jpeg": return ".jpg";
            case "image/gif": return ".gif";
            case "video/mp4": return ".mp4";
            default: return ".png";
        }
    }

    /**
     * Entities of a text (already HTML-escaped), with code point indices of that text (twitter4j
     * slides them as it unescapes the text); links are carried as written. Media come after the
     * text as " URL", which the display range leaves out.
     */
    private JsonObject entities(String text, List<Media> media, String expandedUrl) {
        JsonArray mentions = new JsonArray(), tags = new JsonArray(), urls = new JsonArray();
        for (Span s : StubState.spans(text)) {
            int a = cp(text, s.start), b = cp(text, s.end);
            if (s.kind == Span.URL) {
                urls.add(urlEntity(unescape(s.value), a, b));
            } else if (s.kind == Span.HASHTAG) {
                tags.add(J.o("text", s.value, "indices", J.a(a, b)));
            } else {
                User m = state.userByName(s.value);
                if (m != null) {
                    mentions.add(J.o("screen_name", m.screenName, "name", m.name, "id", m.id, "id_str", String.valueOf(m.id), "indices", J.a(a, b)));
                }
            }
        }
        JsonObject o = J.o("hashtags", tags, "symbols", J.a(), "user_mentions", mentions, "urls", urls);
        if (!media.isEmpty()) {
            int start = text.codePointCount(0, text.length()) + 1;
            int end = start + mediaPageUrl(media.get(0)).length();
            JsonArray ms = new JsonArray();
            for (Media m : media) ms.add(mediaEntity(m, expandedUrl, start, end));
            o.add("media", ms);
        }
        return o;
    }

    private JsonObject status(Post p, Req r) {
        return status(p, r, true);
    }

    private JsonObject status(Post p, Req r, boolean withUser) {
        return status(p, r, withUser, true);
    }

    /** A status; the tweet it quotes is nested one level deep only, as the API does. */
    private JsonObject status(Post p, Req r, boolean withUser, boolean withQuote) {
        User me = r.caller;
        User author = state.user(p.userId);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        JsonObject retweeted = null;
        String text;
        if (p.repostOf != null && orig != null) {
            retweeted = status(orig, r, true);
            text = escape("RT @" + state.user(orig.userId).screenName + ": " + orig.text);
        } else {
            orig = p;
            text = escape(p.text);
        }
        List<Media> media = mediaOf(orig);
        String expanded = base + "/" + state.user(orig.userId).screenName + "/status/" + orig.id + "/photo/1";
        String full = media.isEmpty() ? text : text + " " + mediaPageUrl(media.get(0));
        JsonObject entities = entities(text, media, expanded);
        boolean extended = "extended".equals(r.p("tweet_mode"));
        JsonObject o = J.o("created_at", tdate(p.createdAt), "id", p.id, "id_str", String.valueOf(p.id));
        // Without tweet_mode=extended, Twitter's compatibility mode cuts text longer than 140
        // characters and sets truncated to true. Here the whole text always goes into text, and
        // truncated stays false.
        o.addProperty(extended ? "full_text" : "text", full);
        o.addProperty("truncated", false);
        o.add("display_text_range", J.a(0, text.codePointCount(0, text.length())));
        o.add("entities", entities);
        if (entities.has("media")) o.add("extended_entities", J.o("media", entities.get("media")));
        o.addProperty("source", "<a href=\"" + base + "/\" rel=\"nofollow\">" + escape(p.source) + "</a>");
        User replyUser = p.replyToUser == null ? null : state.user(p.replyToUser);
        o.add("in_reply_to_status_id", J.v(p.replyTo));
        o.add("in_reply_to_status_id_str", J.v(p.replyTo == null ? null : String.valueOf(p.replyTo)));
        o.add("in_reply_to_user_id", J.v(p.replyToUser));
        o.add("in_reply_to_user_id_str", J.v(p.replyToUser == null ? null : String.valueOf(p.replyToUser)));
        o.add("in_reply_to_screen_name", J.v(replyUser == null ? null : replyUser.screenName));
        if (withUser) o.add("user", user(author, r, false));
        // geo, coordinates and place are always null. Twitter fills them for tweets that carry a
        // location.
        o.add("geo", null);
        o.add("coordinates", null);
        o.add("place", null);
        o.add("contributors", null);
        if (retweeted != null) o.add("retweeted_status", retweeted);
        Post quoted = orig.quoteOf == null ? null : state.posts.get(orig.quoteOf);
        o.addProperty("is_quote_status", orig.quoteOf != null);
        if (quoted != null) {
            o.addProperty("quoted_status_id", quoted.id);
            o.addProperty("quoted_status_id_str", String.valueOf(quoted.id));
            String link = permalink(quoted);
            o.add("quoted_status_permalink", J.o("url", link, "expanded", link, "display", link.replaceFirst("^https?://", "")));
            if (withQuote && !hidden(me, quoted)) o.add("quoted_status", status(quoted, r, true, false));
        }
        o.addProperty("retweet_count", state.repostsOf(orig.id).size());
        o.addProperty("favorite_count", state.likeCount(orig.id));
        o.addProperty("favorited", state.liked(me.id, orig.id));
        Post mine = state.repostBy(me.id, orig.id);
        o.addProperty("retweeted", mine != null);
        if (mine != null) o.add("current_user_retweet", J.o("id", mine.id, "id_str", String.valueOf(mine.id)));
        if (!media.isEmpty()) o.addProperty("possibly_sensitive", orig.sensitive);
        o.addProperty("lang", orig.lang);
        JsonArray edits = new JsonArray();
        for (long id : state.editIds(p)) edits.add(String.valueOf(id));
        o.add("edit_history", J.o("initial_tweet_id", edits.get(0), "edit_tweet_ids", edits));
        o.add("edit_controls", J.o("edit_tweet_ids", edits, "editable_until_msecs", String.valueOf(p.createdAt + 30 * 60_000L),
                "is_edit_eligible", p.repostOf == null, "edits_remaining", String.valueOf(Math.max(0, 6 - edits.size()))));
        return o;
    }

    private String permalink(Post p) {
        return base + "/" + state.user(p.userId).screenName + "/status/" + p.id;
    }

    private JsonArray statuses(List<Post> posts, Req r) {
        JsonArray a = new JsonArray();
        for (Post p : posts) a.add(status(p, r));
        return a;
    }

    private JsonObject list(UList l, Req r) {
        User owner = state.user(l.ownerId);
        String slug = slug(l.name);
        return J.o("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "uri", "/" + owner.screenName + "/lists/" + slug,
                "subscriber_count", l.subscribers.size(), "member_count", l.members.size(),
                "mode", l.isPrivate ? "private" : "public", "description", l.description, "slug", slug,
                "full_name", "@" + owner.screenName + "/" + slug, "created_at", tdate(l.createdAt),
                "following", l.subscribers.contains(r.caller.id), "user", user(owner, r, false));
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}_]+", "-").replaceAll("^-|-$", "");
    }

    private JsonObject dm(Dm d) {
        JsonObject data = J.o("text", d.text, "entities", entities(d.text, List.of(), null));
        if (d.mediaId != null && state.media.containsKey(d.mediaId)) {
            Media m = state.media.get(d.mediaId);
            data.add("attachment", J.o("type", "media", "media", mediaEntity(m, base + "/messages/media/" + d.id, 0, 0)));
        }
        return J.o("type", "message_create", "id", String.valueOf(d.id), "created_timestamp", String.valueOf(d.createdAt),
                "message_create", J.o("target", J.o("recipient_id", String.valueOf(d.recipientId)),
                        "sender_id", String.valueOf(d.senderId), "message_data", data));
    }

    private JsonObject savedSearch(SavedSearch s) {
        return J.o("id", s.id, "id_str", String.valueOf(s.id), "query", s.query, "name", s.query, "position", null,
                "created_at", tdate(s.createdAt));
    }

    // ---- lookups ----

    private boolean canSee(User me, User author) {
        return !author.locked || author.id == me.id || me.following.contains(author.id);
    }

    /** A post the caller may see, else 404 (144). */
    private Post post(long id, Req r) {
        Post p = state.posts.get(id);
        if (p == null || !canSee(r.caller, state.user(p.userId)) || "direct".equals(p.visibility)) {
            throw fail(404, 144, "No status found with that ID.");
        }
        return p;
    }

    /** The user named by user_id / screen_name (or id), else the caller unless required. */
    private User target(Req r, boolean required) {
        String id = r.p("user_id", r.p("id"));
        String name = r.p("screen_name");
        User u = null;
        if (id != null) {
            try {
                u = state.user(Long.parseLong(id));
            } catch (NumberFormatException e) {
                u = state.userByName(id);
            }
        } else if (name != null) {
            u = state.userByName(name);
        } else if (!required) {
            return r.caller;
        }
        if (u == null) throw fail(404, 50, "User not found.");
        return u;
    }

    private boolean hidden(User me, Post p) {
        User author = state.user(p.userId);
        if (me.blocking.contains(author.id) || me.muting.contains(author.id) || author.blocking.contains(me.id)) return true;
        if (!canSee(me, author) || "direct".equals(p.visibility)) return true;
        if (p.repostOf != null) {
            Post o = state.posts.get(p.repostOf);
            if (o == null || me.noRetweets.contains(author.id)) return true;
            return hidden(me, o);
        }
        return false;
    }

    private List<Post> home(User me) {
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            if ((p.userId == me.id || me.following.contains(p.userId)) && (p.userId == me.id || !hidden(me, p))) out.add(p);
        }
        return out;
    }

    private List<Post> mentions(User me) {
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) if (p.repostOf == null && mentionsUser(p, me) && !hidden(me, p)) out.add(p);
        return out;
    }

    static boolean mentionsUser(Post p, User u) {
        for (Span s : StubState.spans(p.text)) if (s.kind == Span.MENTION && s.value.equalsIgnoreCase(u.screenName)) return true;
        return false;
    }

    /** A timeline page, newest first: since_id, max_id (inclusive), count, page. */
    private JsonArray tl(List<Post> posts, Req r) {
        posts.sort((a, b) -> Long.compare(b.id, a.id));
        return tlInOrder(posts, r);
    }

    /** A page of posts kept in the given order. */
    private JsonArray tlInOrder(List<Post> posts, Req r) {
        Long since = r.pl("since_id"), max = r.pl("max_id");
        posts.removeIf(p -> state.editedBy(p.id) != null || since != null && p.id <= since || max != null && p.id > max);
        int count = r.pi("count", 20, 200), from = (r.pi("page", 1, 100000) - 1) * count;
        return statuses(posts.subList(Math.min(from, posts.size()), Math.min(posts.size(), from + count)), r);
    }

    // ---- timelines and statuses ----

    private Object userTimeline(Req r) {
        User u = target(r, false);
        if (!canSee(r.caller, u)) throw fail(401, 179, "Sorry, you are not authorized to see this status.");
        boolean rts = !"false".equals(r.p("include_rts"));
        boolean replies = !r.pb("exclude_replies");
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            if (p.userId != u.id || "direct".equals(p.visibility)) continue;
            if (!rts && p.repostOf != null) continue;
            if (!replies && p.replyTo != null) continue;
            out.add(p);
        }
        return tl(out, r);
    }

    private Object retweetsOfMe(Req r) {
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) if (p.userId == r.caller.id && p.repostOf == null && !state.repostsOf(p.id).isEmpty()) out.add(p);
        return tl(out, r);
    }

    private Object lookupStatuses(Req r) {
        JsonArray a = new JsonArray();
        for (String id : r.ps("id")) {
            Post p = state.posts.get(Long.parseLong(id));
            if (p != null && !hidden(r.caller, p) || p != null && p.userId == r.caller.id) a.add(status(p, r));
        }
        return a;
    }

    private Object update(Req r) {
        String text = r.p("status");
        if (text == null || text.isBlank()) throw fail(403, 170, "Missing required parameter: status.");
        // Length is counted here in code points. Twitter weighs the text instead: every link
        // counts as 23 characters, and many CJK characters and emoji count as 2.
        if (text.codePointCount(0, text.length()) > 280) throw fail(403, 186, "Tweet needs to be a bit shorter.");
        for (Post p : state.posts.values()) {
            if (p.userId == r.caller.id && p.repostOf == null && p.text.equals(text)) throw fail(403, 187, "Status is a duplicate.");
        }
        Post p = new Post();
        p.id = state.newId();
        p.userId = r.caller.id;
        p.text = text;
        p.createdAt = System.currentTimeMillis();
        Long replyTo = r.pl("in_reply_to_status_id");
        if (replyTo != null && state.posts.containsKey(replyTo)) {
            p.replyTo = replyTo;
            p.replyToUser = state.posts.get(replyTo).userId;
        }
        for (String id : r.ps("media_ids")) {
            Media m = state.media.get(Long.parseLong(id));
            if (m == null) throw fail(400, 324, "The validation of media ids failed.");
            p.mediaIds.add(m.id);
        }
        for (Part part : r.parts.values()) {
            if (part.name.startsWith("media") && part.filename != null) p.mediaIds.add(newMedia(part.data, part.contentType, r.caller.id).id);
        }
        java.util.regex.Matcher quote = java.util.regex.Pattern.compile("/status(?:es)?/(\\d+)").matcher(r.p("attachment_url", ""));
        if (quote.find() && state.posts.containsKey(Long.parseLong(quote.group(1)))) p.quoteOf = Long.parseLong(quote.group(1));
        p.sensitive = r.pb("possibly_sensitive");
        state.addPost(p);
        return status(p, r);
    }

    private Object destroy(Req r) {
        Post p = post(r.varLong("id"), r);
        if (p.userId != r.caller.id) throw fail(403, 183, "You may not delete another user's status.");
        JsonObject out = status(p, r);
        state.posts.remove(p.id);
        if (p.repostOf != null && state.posts.containsKey(p.repostOf)) {
            state.unnotify("reblog", p.userId, state.posts.get(p.repostOf).userId, p.repostOf);
        }
        state.posts.values().removeIf(x -> x.repostOf != null && x.repostOf == p.id);
        state.likes.removeIf(m -> m.postId == p.id);
        state.bookmarks.removeIf(m -> m.postId == p.id);
        return out;
    }

    private Object retweet(Req r) {
        Post p = post(r.varLong("id"), r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        if (state.user(orig.userId).locked && orig.userId != r.caller.id) throw fail(403, 328, "Retweet is not permissible for this status.");
        if (state.repostBy(r.caller.id, orig.id) != null) throw fail(403, 327, "You have already retweeted this Tweet.");
        Post rt = new Post();
        rt.id = state.newId();
        rt.userId = r.caller.id;
        rt.repostOf = orig.id;
        rt.createdAt = System.currentTimeMillis();
        state.addPost(rt);
        return status(rt, r);
    }

    private Object unretweet(Req r) {
        Post p = post(r.varLong("id"), r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        Post mine = state.repostBy(r.caller.id, orig.id);
        if (mine != null) {
            state.posts.remove(mine.id);
            state.unnotify("reblog", r.caller.id, orig.userId, orig.id);
        }
        return status(orig, r);
    }

    private Object retweets(Req r) {
        Post p = post(r.varLong("id"), r);
        List<Post> rts = state.repostsOf(p.repostOf == null ? p.id : p.repostOf);
        rts.removeIf(x -> hidden(r.caller, x));
        return statuses(page(rts, x -> x.id, null, null, null, r.pi("count", 100, 100)), r);
    }

    private Object retweeterIds(Req r) {
        Post p = post(r.pl("id", -1), r);
        List<Long> ids = new ArrayList<>();
        for (Post x : state.repostsOf(p.repostOf == null ? p.id : p.repostOf)) ids.add(0, x.userId);
        return ids(ids, r, 100);
    }

    private Object favorite(Req r, boolean create) {
        Post p = post(r.pl("id", -1), r);
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        Mark m = StubState.find(state.likes, r.caller.id, orig.id);
        if (create) {
            if (m != null) throw fail(403, 139, "You have already favorited this status.");
            m = new Mark();
            m.id = state.newId();
            m.userId = r.caller.id;
            m.postId = orig.id;
            m.at = System.currentTimeMillis();
            state.likes.add(m);
            state.notify("favourite", r.caller.id, orig.userId, orig.id);
        } else {
            if (m == null) throw fail(404, 144, "No status found with that ID.");
            state.likes.remove(m);
            state.unnotify("favourite", r.caller.id, orig.userId, orig.id);
        }
        return status(p, r);
    }

    /** Likes in the order they were made, the latest first. */
    private Object favoritesList(Req r) {
        User u = target(r, false);
        List<Post> out = new ArrayList<>();
        for (Mark m : state.likes) {
            Post p = state.posts.get(m.postId);
            if (m.userId == u.id && p != null && (p.userId == r.caller.id || !hidden(r.caller, p))) out.add(0, p);
        }
        return tlInOrder(out, r);
    }

    // ---- users and friendships ----

    private Object lookupUsers(Req r) {
        JsonArray a = new JsonArray();
        for (String id : r.ps("user_id")) {
            User u = state.user(Long.parseLong(id));
            if (u != null) a.add(user(u, r, true));
        }
        for (String name : r.ps("screen_name")) {
            User u = state.userByName(name);
            if (u != null) a.add(user(u, r, true));
        }
        if (a.size() == 0) throw fail(404, 17, "No user matches for specified terms.");
        return a;
    }

    private Object searchUsers(Req r) {
        String q = StubState.lower(r.p("q", "")).replaceFirst("^@", "");
        int count = r.pi("count", 20, 20), pageNo = r.pi("page", 1, 1000);
        List<User> hits = new ArrayList<>();
        for (User u : state.users) {
            if (StubState.lower(u.screenName).contains(q) || StubState.lower(u.name).contains(q)) hits.add(u);
        }
        JsonArray a = new JsonArray();
        for (int i = (pageNo - 1) * count; i < Math.min(hits.size(), pageNo * count); i++) a.add(user(hits.get(i), r, true));
        return a;
    }

    private Object follow(Req r, boolean create) {
        User u = target(r, true);
        if (create) {
            if (u.blocking.contains(r.caller.id)) throw fail(403, 162, "You have been blocked from following this account at the request of the user.");
            // A protected account is followed at once. Twitter instead sends a follow request,
            // leaving following false and follow_request_sent true until the account owner
            // accepts.
            if (u.id != r.caller.id && r.caller.following.add(u.id)) state.notify("follow", r.caller.id, u.id, null);
        } else if (r.caller.following.remove(u.id)) {
            state.unnotify("follow", r.caller.id, u.id, null);
        }
        return user(u, r, false);
    }

    private JsonObject relationship(User src, User tgt) {
        return J.o("relationship", J.o(
                "source", J.o("id", src.id, "id_str", String.valueOf(src.id), "screen_name", src.screenName,
                        "following", src.following.contains(tgt.id), "followed_by", tgt.following.contains(src.id),
                        "live_following", false, "following_received", null, "following_requested", false,
                        "notifications_enabled", src.notifying.contains(tgt.id), "can_dm", tgt.following.contains(src.id),
                        "blocking", src.blocking.contains(tgt.id), "blocked_by", tgt.blocking.contains(src.id),
                        "muting", src.muting.contains(tgt.id), "want_retweets", !src.noRetweets.contains(tgt.id),
                        "all_replies", false, "marked_spam", src.reportedSpam.contains(tgt.id)),
                "target", J.o("id", tgt.id, "id_str", String.valueOf(tgt.id), "screen_name", tgt.screenName,
                        "following", tgt.following.contains(src.id), "followed_by", src.following.contains(tgt.id),
                        "following_received", null, "following_requested", false)));
    }

    private User userParam(String idKey, String nameKey, Req r) {
        Long id = r.pl(idKey);
        User u = id != null ? state.user(id) : r.p(nameKey) != null ? state.userByName(r.p(nameKey)) : null;
        if (u == null && id == null && r.p(nameKey) == null) return null;
        if (u == null) throw fail(404, 50, "User not found.");
        return u;
    }

    private Object showFriendship(Req r) {
        User src = userParam("source_id", "source_screen_name", r);
        User tgt = userParam("target_id", "target_screen_name", r);
        if (tgt == null) throw fail(403, 163, "You must specify a target user.");
        return relationship(src == null ? r.caller : src, tgt);
    }

    private Object updateFriendship(Req r) {
        User u = target(r, true);
        if (r.p("device") != null) {
            if (r.pb("device")) r.caller.notifying.add(u.id);
            else r.caller.notifying.remove(u.id);
        }
        if (r.p("retweets") != null) {
            if (r.pb("retweets")) r.caller.noRetweets.remove(u.id);
            else r.caller.noRetweets.add(u.id);
        }
        return relationship(r.caller, u);
    }

    private Object lookupFriendships(Req r) {
        List<User> us = new ArrayList<>();
        for (String id : r.ps("user_id")) if (state.user(Long.parseLong(id)) != null) us.add(state.user(Long.parseLong(id)));
        for (String n : r.ps("screen_name")) if (state.userByName(n) != null) us.add(state.userByName(n));
        JsonArray a = new JsonArray();
        for (User u : us) {
            JsonArray c = new JsonArray();
            if (r.caller.following.contains(u.id)) c.add("following");
            if (u.following.contains(r.caller.id)) c.add("followed_by");
            if (r.caller.blocking.contains(u.id)) c.add("blocking");
            if (r.caller.muting.contains(u.id)) c.add("muting");
            if (c.size() == 0) c.add("none");
            a.add(J.o("name", u.name, "screen_name", u.screenName, "id", u.id, "id_str", String.valueOf(u.id), "connections", c));
        }
        return a;
    }

    private Object block(Req r, boolean create) {
        User u = target(r, true);
        if (create) {
            r.caller.blocking.add(u.id);
            r.caller.following.remove(u.id);
            u.following.remove(r.caller.id);
        } else {
            r.caller.blocking.remove(u.id);
        }
        return user(u, r, false);
    }

    private Object mute(Req r, boolean create) {
        User u = target(r, true);
        if (create) r.caller.muting.add(u.id);
        else r.caller.muting.remove(u.id);
        return user(u, r, false);
    }

    private Object reportSpam(Req r) {
        User u = target(r, true);
        r.caller.reportedSpam.add(u.id);
        if (!"false".equals(r.p("perform_block"))) {
            r.caller.blocking.add(u.id);
            r.caller.following.remove(u.id);
            u.following.remove(r.caller.id);
        }
        return user(u, r, false);
    }

    // ---- cursors: -1 = first page, n >= 0 = offset n, -(n+1) = back to offset n ----

    static int offset(long cursor) {
        return (int) (cursor >= 0 ? cursor : -cursor - 1);
    }

    private JsonObject cursors(JsonObject o, int offset, int count, int total) {
        long next = offset + count < total ? offset + count : 0;
        long prev = offset > 0 ? -(Math.max(0, offset - count) + 1) : 0;
        o.addProperty("next_cursor", next);
        o.addProperty("next_cursor_str", String.valueOf(next));
        o.addProperty("previous_cursor", prev);
        o.addProperty("previous_cursor_str", String.valueOf(prev));
        return o;
    }

    /** Newest first: ids are kept in the order they were added. */
    private Object ids(List<Long> ids, Req r, int max) {
        List<Long> newest = new ArrayList<>(ids);
        java.util.Collections.reverse(newest);
        int off = offset(r.pl("cursor", -1)), count = r.pi("count", max, max);
        List<Long> page = newest.subList(Math.min(off, newest.size()), Math.min(newest.size(), off + count));
        return cursors(J.o("ids", page), off, count, newest.size());
    }

    private Object cursoredUsers(List<Long> ids, Req r) {
        List<Long> newest = new ArrayList<>(ids);
        java.util.Collections.reverse(newest);
        int off = offset(r.pl("cursor", -1)), count = r.pi("count", 20, 200);
        JsonArray users = new JsonArray();
        for (int i = off; i < Math.min(newest.size(), off + count); i++) {
            User u = state.user(newest.get(i));
            if (u != null) users.add(user(u, r, !r.pb("skip_status")));
        }
        return cursors(J.o("users", users), off, count, newest.size());
    }

    private Object cursoredLists(List<UList> lists, Req r) {
        int off = offset(r.pl("cursor", -1)), count = r.pi("count", 20, 1000);
        JsonArray a = new JsonArray();
        for (int i = off; i < Math.min(lists.size(), off + count); i++) a.add(list(lists.get(i), r));
        return cursors(J.o("lists", a), off, count, lists.size());
    }

    // ---- lists ----

    private boolean visible(UList l, User me) {
        return !l.isPrivate || l.ownerId == me.id;
    }

    private UList visibleList(Req r) {
        Long id = r.pl("list_id");
        UList l = null;
        if (id != null) {
            l = state.lists.get(id);
        } else if (r.p("slug") != null) {
            User owner = userParam("owner_id", "owner_screen_name", r);
            for (UList x : state.lists.values()) {
                if (owner != null && x.ownerId == owner.id && slug(x.name).equals(r.p("slug"))) l = x;
            }
        }
        if (l == null || !visible(l, r.caller)) throw fail(404, 34, "Sorry, that page does not exist.");
        return l;
    }

    private UList ownList(Req r) {
        UList l = visibleList(r);
        if (l.ownerId != r.caller.id) throw fail(403, 220, "Your credentials do not allow access to this resource.");
        return l;
    }

    private Object listsList(Req r) {
        User u = target(r, false);
        List<UList> owned = new ArrayList<>(), subscribed = new ArrayList<>();
        for (UList l : state.lists.values()) {
            if (!visible(l, r.caller)) continue;
            if (l.ownerId == u.id) owned.add(l);
            else if (l.subscribers.contains(u.id)) subscribed.add(l);
        }
        List<UList> all = new ArrayList<>();
        if (r.pb("reverse")) {
            all.addAll(owned);
            all.addAll(subscribed);
        } else {
            all.addAll(subscribed);
            all.addAll(owned);
        }
        JsonArray a = new JsonArray();
        for (UList l : all) a.add(list(l, r));
        return a;
    }

    private Object listsOwnerships(Req r) {
        User u = target(r, false);
        List<UList> out = new ArrayList<>();
        for (UList l : state.lists.values()) if (l.ownerId == u.id && visible(l, r.caller)) out.add(l);
        return cursoredLists(out, r);
    }

    private Object listsMemberships(Req r) {
        User u = target(r, false);
        boolean owned = r.pb("filter_to_owned_lists");
        List<UList> out = new ArrayList<>();
        for (UList l : state.lists.values()) {
            if (l.members.contains(u.id) && visible(l, r.caller) && (!owned || l.ownerId == r.caller.id)) out.add(l);
        }
        return cursoredLists(out, r);
    }

    private Object listsSubscriptions(Req r) {
        User u = target(r, false);
        List<UList> out = new ArrayList<>();
        for (UList l : state.lists.values()) if (l.subscribers.contains(u.id) && visible(l, r.caller)) out.add(l);
        return cursoredLists(out, r);
    }

    private Object listStatuses(Req r) {
        UList l = visibleList(r);
        boolean rts = !"false".equals(r.p("include_rts"));
        List<Post> out = new ArrayList<>();
        for (Post p : state.posts.values()) {
            if (l.members.contains(p.userId) && (rts || p.repostOf == null) && !hidden(r.caller, p)) out.add(p);
        }
        return tl(out, r);
    }

    private Object listUserShow(Collection<Long> ids, Req r) {
        User u = target(r, true);
        if (!ids.contains(u.id)) throw fail(404, 109, "The specified user is not a member of this list.");
        return user(u, r, false);
    }

    private Object listMembers(Req r, boolean add) {
        UList l = ownList(r);
        List<User> us = new ArrayList<>();
        for (String id : r.ps("user_id")) {
            User u = state.user(Long.parseLong(id));
            if (u == null) throw fail(404, 50, "User not found.");
            us.add(u);
        }
        for (String n : r.ps("screen_name")) {
            User u = state.userByName(n);
            if (u == null) throw fail(404, 50, "User not found.");
            us.add(u);
        }
        if (us.isEmpty()) throw fail(400, 38, "user_id parameter is missing.");
        for (User u : us) {
            if (add) l.members.add(u.id);
            else l.members.remove(u.id);
        }
        return list(l, r);
    }

    private Object subscribe(Req r, boolean add) {
        UList l = visibleList(r);
        if (add) l.subscribers.add(r.caller.id);
        else l.subscribers.remove(r.caller.id);
        return list(l, r);
    }

    private Object createList(Req r) {
        String name = r.p("name");
        if (name == null || name.isBlank()) throw fail(403, 38, "name parameter is missing.");
        UList l = new UList();
        l.id = state.newId();
        l.ownerId = r.caller.id;
        l.name = name;
        l.isPrivate = "private".equals(r.p("mode"));
        l.description = r.p("description", "");
        l.createdAt = System.currentTimeMillis();
        state.lists.put(l.id, l);
        return list(l, r);
    }

    private Object updateList(Req r) {
        UList l = ownList(r);
        if (r.p("name") != null) l.name = r.p("name");
        if (r.p("mode") != null) l.isPrivate = "private".equals(r.p("mode"));
        if (r.p("description") != null) l.description = r.p("description");
        return list(l, r);
    }

    private Object destroyList(Req r) {
        UList l = ownList(r);
        JsonObject out = list(l, r);
        state.lists.remove(l.id);
        return out;
    }

    // ---- saved searches, search ----

    private Object savedSearches(Req r) {
        JsonArray a = new JsonArray();
        for (SavedSearch s : state.savedSearches.values()) if (s.userId == r.caller.id) a.add(savedSearch(s));
        return a;
    }

    private SavedSearch savedSearchOf(Req r) {
        SavedSearch s = state.savedSearches.get(r.varLong("id"));
        if (s == null || s.userId != r.caller.id) throw fail(404, 34, "Sorry, that page does not exist.");
        return s;
    }

    private Object createSavedSearch(Req r) {
        String q = r.p("query");
        if (q == null || q.isBlank()) throw fail(403, 38, "query parameter is missing.");
        for (SavedSearch s : state.savedSearches.values()) {
            if (s.userId == r.caller.id && s.query.equals(q)) throw fail(403, 172, "You have already saved this search.");
        }
        SavedSearch s = new SavedSearch();
        s.id = state.newId();
        s.userId = r.caller.id;
        s.query = q;
        s.createdAt = System.currentTimeMillis();
        state.savedSearches.put(s.id, s);
        return savedSearch(s);
    }

    private Object destroySavedSearch(Req r) {
        SavedSearch s = savedSearchOf(r);
        state.savedSearches.remove(s.id);
        return savedSearch(s);
    }

    /**
     * Terms: words (in the text), #tag, @name, from:name, to:name, -term, filter:media|links|replies|
     * retweets, exclude:replies|retweets, since:/until: (yyyy-MM-dd[_HH:mm:ss_GMT]), since_id:,
     * max_id:, conversation_id:, quoted_tweet_id:, quoted_user_id:, lang:.
     */
    static boolean matches(StubState st, Post p, String q) {
        if (p.repostOf != null) return false;
        String text = StubState.lower(p.text);
        User author = st.user(p.userId);
        for (String term : q.trim().split("\\s+")) {
            if (term.isEmpty()) continue;
            boolean neg = term.startsWith("-") && term.length() > 1;
            String t = StubState.lower(neg ? term.substring(1) : term);
            boolean hit;
            if (t.startsWith("from:")) hit = author.screenName.equalsIgnoreCase(t.substring(5).replaceFirst("^@", ""));
            else if (t.startsWith("to:")) {
                User to = p.replyToUser == null ? null : st.user(p.replyToUser);
                hit = to != null && to.screenName.equalsIgnoreCase(t.substring(3).replaceFirst("^@", ""));
            } else if (t.startsWith("since:") || t.startsWith("until:")) {
                hit = t.startsWith("since:") == (p.createdAt >= searchTime(t.substring(6)));
            } else if (t.startsWith("since_id:")) hit = p.id > Long.parseLong(t.substring(9));
            else if (t.startsWith("max_id:")) hit = p.id <= Long.parseLong(t.substring(7));
            else if (t.startsWith("conversation_id:")) {
                Post cur = p;
                for (int i = 0; i < 100 && cur.replyTo != null && st.posts.containsKey(cur.replyTo); i++) cur = st.posts.get(cur.replyTo);
                hit = cur.id == Long.parseLong(t.substring(16));
            } else if (t.startsWith("quoted_tweet_id:")) hit = p.quoteOf != null && p.quoteOf == Long.parseLong(t.substring(16));
            else if (t.startsWith("quoted_user_id:")) {
                Post quoted = p.quoteOf == null ? null : st.posts.get(p.quoteOf);
                hit = quoted != null && quoted.userId == Long.parseLong(t.substring(15));
            }
            else if (t.startsWith("lang:")) hit = t.substring(5).equals(p.lang);
            else if (t.startsWith("include:")) hit = true;
            else if (t.equals("filter:replies") || t.equals("exclude:replies")) hit = (p.replyTo != null) == t.startsWith("filter");
            else if (t.matches("filter:(native)?retweets") || t.equals("exclude:retweets")) hit = t.startsWith("exclude");
            else if (t.equals("filter:media")) hit = !p.mediaIds.isEmpty();
            else if (t.equals("filter:links")) hit = text.contains("http://") || text.contains("https://");
            else if (t.startsWith("#") || t.startsWith("@")) {
                hit = false;
                for (Span s : StubState.spans(p.text)) {
                    if (s.kind == (t.startsWith("#") ? Span.HASHTAG : Span.MENTION) && StubState.lower(s.value).equals(t.substring(1))) hit = true;
                }
            } else hit = text.contains(t) || StubState.lower(author.screenName).equals(t);
            if (hit == neg) return false;
        }
        return true;
    }

    /** Epoch ms of a search date: yyyy-MM-dd (UTC) or yyyy-MM-dd_HH:mm:ss_ZONE. */
    static long searchTime(String s) {
        String[] a = s.split("_");
        String zone = a.length > 2 ? a[2] : "UTC";
        return java.time.LocalDateTime.parse(a[0] + "T" + (a.length > 1 ? a[1] : "00:00:00"))
                .atZone(java.time.ZoneId.of(zone.toUpperCase(Locale.ROOT))).toInstant().toEpochMilli();
    }

    private Object search(Req r) {
        String q = r.p("q", "");
        if (q.isBlank()) throw fail(400, 25, "Query parameters are missing.");
        List<Post> hits = new ArrayList<>();
        // Every stored post is searched, however old. Twitter's standard search covers only about
        // the last seven days.
        for (Post p : state.posts.values()) {
            if (!hidden(r.caller, p) && matches(state, p, q) && state.editedBy(p.id) == null) hits.add(p);
        }
        Long max = r.pl("max_id");
        int count = r.pi("count", 15, 100);
        Long since = r.pl("since_id");
        List<Post> got = page(hits, p -> p.id, since, max == null ? null : max + 1, null, count);
        long maxId = got.isEmpty() ? (max == null ? 0 : max) : got.get(0).id;
        String eq = encode(q);
        JsonObject meta = J.o("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
                "query", eq, "refresh_url", "?since_id=" + maxId + "&q=" + eq + "&include_entities=1",
                "count", count, "since_id", since == null ? 0 : since, "since_id_str", String.valueOf(since == null ? 0 : since));
        if (got.size() == count) {
            meta.addProperty("next_results", "?max_id=" + (got.get(got.size() - 1).id - 1) + "&q=" + eq + "&count=" + count + "&include_entities=1");
        }
        return J.o("statuses", statuses(got, r), "search_metadata", meta);
    }

    // ---- direct messages ----

    private Dm dmOf(Req r) {
        Dm d = state.dms.get(r.pl("id", -1));
        if (d == null || (d.senderId != r.caller.id && d.recipientId != r.caller.id)) throw fail(404, 34, "Sorry, that page does not exist.");
        return d;
    }

    private Object dmList(Req r) {
        List<Dm> mine = new ArrayList<>();
        for (Dm d : state.dms.values()) if (d.senderId == r.caller.id || d.recipientId == r.caller.id) mine.add(d);
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        int off = r.p("cursor") == null ? 0 : offset(r.pl("cursor", 0));
        int count = r.pi("count", 20, 50);
        JsonArray events = new JsonArray();
        for (int i = off; i < Math.min(mine.size(), off + count); i++) events.add(dm(mine.get(i)));
        JsonObject o = J.o("events", events);
        if (off + count < mine.size()) o.addProperty("next_cursor", String.valueOf(off + count));
        return o;
    }

    private Object dmNew(Req r) {
        JsonObject ev = r.json != null && r.json.isJsonObject() && r.json.getAsJsonObject().has("event")
                ? r.json.getAsJsonObject().getAsJsonObject("event") : null;
        if (ev == null || !ev.has("message_create")) throw fail(400, 214, "event parameter is missing.");
        JsonObject mc = ev.getAsJsonObject("message_create");
        long to = mc.getAsJsonObject("target").get("recipient_id").getAsLong();
        JsonObject data = mc.getAsJsonObject("message_data");
        User recipient = state.user(to);
        if (recipient == null) throw fail(404, 50, "User not found.");
        if (recipient.blocking.contains(r.caller.id)) throw fail(403, 349, "You cannot send messages to this user.");
        Dm d = new Dm();
        d.id = state.newId();
        d.senderId = r.caller.id;
        d.recipientId = to;
        d.text = data.has("text") ? data.get("text").getAsString() : "";
        d.createdAt = System.currentTimeMillis();
        if (data.has("attachment")) {
            long mediaId = data.getAsJsonObject("attachment").getAsJsonObject("media").get("id").getAsLong();
            if (!state.media.containsKey(mediaId)) throw fail(400, 324, "The validation of media ids failed.");
            d.mediaId = mediaId;
        }
        state.dms.put(d.id, d);
        return J.o("event", dm(d));
    }

    private Object dmDestroy(Req r) {
        state.dms.remove(dmOf(r).id);
        return null;
    }

    // ---- trends ----

    private JsonArray locations(Collection<Place> places) {
        JsonArray a = new JsonArray();
        for (Place p : places) {
            a.add(J.o("name", p.name, "placeType", J.o("code", p.placeCode, "name", p.placeName),
                    "url", base + "/trends/" + p.woeid, "parentid", p.parentId, "country", p.country,
                    "woeid", p.woeid, "countryCode", p.countryCode));
        }
        return a;
    }

    private Object trendsPlace(Req r) {
        Place p = state.places.get(r.pl("id", -1));
        if (p == null) throw fail(404, 34, "Sorry, that page does not exist.");
        JsonArray trends = new JsonArray();
        for (StubState.Trend t : p.trends) {
            trends.add(J.o("name", t.name, "url", base + "/search?q=" + encode(t.name), "promoted_content", null,
                    "query", encode(t.name), "tweet_volume", t.volume));
        }
        String asOf = ISO_SECONDS.format(Instant.ofEpochMilli(p.asOf));
        return J.a(J.o("trends", trends, "as_of", asOf, "created_at", asOf,
                "locations", J.a(J.o("name", p.name, "woeid", p.woeid))));
    }

    private Object trendsClosest(Req r) {
        double lat = Double.parseDouble(r.p("lat", "0")), lon = Double.parseDouble(r.p("long", "0"));
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : state.places.values()) {
            if (p.lat == null || p.lon == null) continue;
            double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best == null) best = state.places.get(1L);
        return locations(best == null ? List.of() : List.of(best));
    }

    // ---- media and profile ----

    private Media newMedia(byte[] data, String declaredType, long owner) {
        Media m = new Media();
        m.id = state.newId();
        m.data = data;
        m.ownerId = owner;
        finishMedia(m, declaredType);
        state.media.put(m.id, m);
        return m;
    }

    private void finishMedia(Media m, String declaredType) {
        m.contentType = sniff(m.data, declaredType);
        m.type = m.contentType.startsWith("video/") ? "video" : m.contentType.equals("image/gif") ? "animated_gif" : "photo";
        int[] wh = dimensions(m.data, m.contentType);
        m.width = wh[0] > 0 ? wh[0] : 640;
        m.height = wh[1] > 0 ? wh[1] : 360;
    }

    private JsonObject uploaded(Media m) {
        JsonObject o = J.o("media_id", m.id, "media_id_string", String.valueOf(m.id), "size", m.data.length,
                "expires_after_secs", 86400);
        if (m.type.equals("video")) {
            o.add("video", J.o("video_type", m.contentType));
            // Video is reported as succeeded at once. For video uploaded with a media_category,
            // Twitter processes it after FINALIZE and reports pending or in_progress until a
            // STATUS call shows it done.
            o.add("processing_info", J.o("state", "succeeded", "progress_percent", 100));
        } else {
            o.add("image", J.o("image_type", m.contentType, "w", m.width, "h", m.height));
        }
        return o;
    }

    private Object upload(Req r) {
        String command = r.p("command");
        if ("INIT".equals(command)) {
            Media m = new Media();
            m.id = state.newId();
            m.ownerId = r.caller.id;
            m.data = new byte[0];
            m.contentType = r.p("media_type", "application/octet-stream");
            state.media.put(m.id, m);
            return J.o("media_id", m.id, "media_id_string", String.valueOf(m.id), "expires_after_secs", 86400);
        }
        if ("APPEND".equals(command) || "FINALIZE".equals(command)) {
            Media m = state.media.get(r.pl("media_id", -1));
            if (m == null || m.ownerId != r.caller.id) throw fail(400, 324, "The validation of media ids failed.");
            if ("FINALIZE".equals(command)) {
                finishMedia(m, m.contentType);
                return uploaded(m);
            }
            // segment_index is ignored, and chunks are joined in the order they arrive. Twitter
            // requires segment_index on each APPEND.
            byte[] chunk = chunk(r);
            if (m.data.length + chunk.length > MAX_BODY) throw fail(400, 324, "File is too large.");
            byte[] all = java.util.Arrays.copyOf(m.data, m.data.length + chunk.length);
            System.arraycopy(chunk, 0, all, m.data.length, chunk.length);
            m.data = all;
            return null;
        }
        Part part = r.parts.get("media");
        return uploaded(newMedia(chunk(r), part == null ? null : part.contentType, r.caller.id));
    }

    private static byte[] chunk(Req r) {
        Part part = r.parts.get("media");
        if (part != null) return part.data;
        if (r.p("media_data") != null) return Base64.getMimeDecoder().decode(r.p("media_data"));
        throw fail(400, 38, "media parameter is missing.");
    }

    private Object uploadStatus(Req r) {
        Media m = state.media.get(r.pl("media_id", -1));
        if (m == null || m.ownerId != r.caller.id) throw fail(404, 34, "Sorry, that page does not exist.");
        return uploaded(m);
    }

    private Object updateProfile(Req r) {
        User me = r.caller;
        if (r.p("name") != null) me.name = r.p("name");
        if (r.p("url") != null) me.url = r.p("url").isEmpty() ? null : r.p("url");
        if (r.p("location") != null) me.location = r.p("location");
        if (r.p("description") != null) me.description = r.p("description");
        return user(me, r, true);
    }

    private Object updateProfileImage(Req r) {
        Part part = r.parts.get("image");
        byte[] data = part != null ? part.data : r.p("image") != null ? Base64.getMimeDecoder().decode(r.p("image")) : null;
        if (data == null) throw fail(400, 38, "image parameter is missing.");
        Media m = newMedia(data, part == null ? null : part.contentType, r.caller.id);
        r.caller.avatar = "/media/" + m.id + extension(m.contentType);
        return user(r.caller, r, true);
    }

    private Object rateLimitStatus(Req r) {
        JsonObject resources = new JsonObject();
        long now = System.currentTimeMillis();
        List<String> wanted = r.ps("resources");
        for (Route route : routes()) {
            if (!route.method.equals("GET") || !route.pattern.startsWith("/1.1/")) continue;
            String key = route.pattern.substring(4).replaceAll("\\.json$", "");
            String family = key.split("/")[1];
            if (!wanted.isEmpty() && !wanted.contains(family)) continue;
            long[] c = calls.get(r.caller.id + " " + route.pattern);
            boolean live = c != null && now - c[0] < RATE_WINDOW_MS;
            long used = live ? c[1] : 0;
            long reset = (live ? c[0] + RATE_WINDOW_MS : now + RATE_WINDOW_MS) / 1000;
            if (!resources.has(family)) resources.add(family, new JsonObject());
            resources.getAsJsonObject(family).add(key, J.o("limit", RATE_LIMIT, "remaining", Math.max(0, RATE_LIMIT - used), "reset", reset));
        }
        return J.o("rate_limit_context", J.o("access_token", r.token), "resources", resources);
    }

    // ---- API v2 ----

    private static LinkedHashSet<String> fields(Req r, String name) {
        return new LinkedHashSet<>(r.ps(name));
    }

    private String iso(long ms) {
        return ISO_MILLIS.format(Instant.ofEpochMilli(ms));
    }

    private long conversationId(Post p) {
        Post cur = p;
        for (int i = 0; i < 100 && cur.replyTo != null && state.posts.containsKey(cur.replyTo); i++) cur = state.posts.get(cur.replyTo);
        return cur.id;
    }

    private JsonObject v2Tweet(Post p, Req r, Map<String, JsonObject> media, Map<String, JsonObject> polls, Map<String, JsonObject> users) {
        LinkedHashSet<String> f = fields(r, "tweet.fields"), ex = fields(r, "expansions");
        Post orig = p.repostOf == null ? p : state.posts.get(p.repostOf);
        String text = p.repostOf == null ? p.text : "RT @" + state.user(orig.userId).screenName + ": " + orig.text;
        List<Media> ms = mediaOf(orig);
        if (!ms.isEmpty()) text = text + " " + mediaPageUrl(ms.get(0));
        JsonArray edits = new JsonArray();
        for (long id : state.editIds(p)) edits.add(String.valueOf(id));
        JsonObject o = J.o("id", String.valueOf(p.id), "text", text, "edit_history_tweet_ids", edits);
        if (f.contains("created_at")) o.addProperty("created_at", iso(p.createdAt));
        if (f.contains("author_id")) o.addProperty("author_id", String.valueOf(p.userId));
        if (f.contains("conversation_id")) o.addProperty("conversation_id", String.valueOf(conversationId(p)));
        if (f.contains("lang")) o.addProperty("lang", orig.lang);
        if (f.contains("possibly_sensitive")) o.addProperty("possibly_sensitive", orig.sensitive);
        if (f.contains("in_reply_to_user_id") && p.replyToUser != null) o.addProperty("in_reply_to_user_id", String.valueOf(p.replyToUser));
        if (f.contains("public_metrics")) {
            // impression_count is always 0. Twitter reports the tweet's real view count.
            o.add("public_metrics", J.o("retweet_count", state.repostsOf(orig.id).size(), "reply_count", state.replyCount(orig.id),
                    "like_count", state.likeCount(orig.id), "quote_count", state.quotesOf(orig.id).size(), "bookmark_count", countMarks(state.bookmarks, orig.id),
                    "impression_count", 0));
        }
        if (f.contains("referenced_tweets")) {
            JsonArray refs = new JsonArray();
            if (p.repostOf != null) refs.add(J.o("type", "retweeted", "id", String.valueOf(p.repostOf)));
            if (p.quoteOf != null) refs.add(J.o("type", "quoted", "id", String.valueOf(p.quoteOf)));
            if (p.replyTo != null) refs.add(J.o("type", "replied_to", "id", String.valueOf(p.replyTo)));
            if (refs.size() > 0) o.add("referenced_tweets", refs);
        }
        if (f.contains("entities")) {
            // the links of the text, with the preview of the seed's entry for a link
            JsonArray urls = new JsonArray();
            for (Span s : StubState.spans(text)) {
                if (s.kind != Span.URL) continue;
                JsonObject u = J.o("start", cp(text, s.start), "end", cp(text, s.end), "url", s.value, "expanded_url", s.value,
                        "display_url", s.value.replaceFirst("^https?://", ""));
                JsonObject link = state.links.get(s.value);
                if (link != null) {
                    u.addProperty("unwound_url", s.value);
                    u.addProperty("title", StubState.str(link, "title", null));
                    u.addProperty("description", StubState.str(link, "description", null));
                    String image = StubState.str(link, "image", null);
                    if (image != null) u.add("images", J.a(J.o("url", img(image, null))));
                }
                urls.add(u);
            }
            if (urls.size() > 0) o.add("entities", J.o("urls", urls));
        }
        JsonObject attachments = new JsonObject();
        if (!ms.isEmpty()) {
            JsonArray keys = new JsonArray();
            for (Media m : ms) {
                String key = "3_" + m.id;
                keys.add(key);
                String url = m.path != null ? img(m.path, null) : base + "/media/" + m.id + extension(m.contentType);
                JsonObject mo = J.o("media_key", key, "type", m.type, "width", m.width, "height", m.height, "alt_text", m.alt);
                if (m.type.equals("photo")) mo.addProperty("url", url);
                else {
                    mo.addProperty("preview_image_url", url);
                    mo.add("variants", J.a(J.o("bit_rate", 832000, "content_type", m.contentType, "url", url)));
                }
                media.put(key, mo);
            }
            attachments.add("media_keys", keys);
        }
        if (orig.poll != null) {
            StubState.Poll poll = orig.poll;
            attachments.add("poll_ids", J.a(String.valueOf(poll.id)));
            JsonArray opts = new JsonArray();
            for (int i = 0; i < poll.options.size(); i++) opts.add(J.o("position", i + 1, "label", poll.options.get(i), "votes", poll.votes[i]));
            polls.put(String.valueOf(poll.id), J.o("id", String.valueOf(poll.id), "options", opts,
                    "voting_status", poll.expiresAt > System.currentTimeMillis() ? "open" : "closed",
                    "end_datetime", iso(poll.expiresAt),
                    "duration_minutes", Math.max(5, (poll.expiresAt - orig.createdAt) / 60_000)));
        }
        if (attachments.size() > 0 && (f.contains("attachments") || ex.contains("attachments.media_keys") || ex.contains("attachments.poll_ids"))) {
            o.add("attachments", attachments);
        }
        if (ex.contains("author_id")) users.put(String.valueOf(p.userId), v2User(state.user(p.userId), r));
        return o;
    }

    private static int countMarks(List<Mark> marks, long postId) {
        int n = 0;
        for (Mark m : marks) if (m.postId == postId) n++;
        return n;
    }

    private JsonObject v2User(User u, Req r) {
        LinkedHashSet<String> f = fields(r, "user.fields");
        JsonObject o = J.o("id", String.valueOf(u.id), "name", u.name, "username", u.screenName);
        if (f.contains("profile_image_url")) o.addProperty("profile_image_url", img(u.avatar, "_normal"));
        if (f.contains("description")) o.addProperty("description", u.description);
        if (f.contains("created_at")) o.addProperty("created_at", iso(u.createdAt));
        if (f.contains("protected")) o.addProperty("protected", u.locked);
        if (f.contains("location")) o.addProperty("location", u.location);
        if (f.contains("url")) o.addProperty("url", u.url == null ? "" : u.url);
        if (f.contains("verified")) o.addProperty("verified", false);
        if (f.contains("public_metrics")) {
            o.add("public_metrics", J.o("followers_count", state.followersOf(u.id).size(), "following_count", u.following.size(),
                    "tweet_count", state.postCount(u.id), "listed_count", state.listedCount(u.id)));
        }
        return o;
    }

    private JsonObject v2Answer(List<Post> posts, Req r, List<String> missing) {
        Map<String, JsonObject> media = new java.util.LinkedHashMap<>(), polls = new java.util.LinkedHashMap<>(), users = new java.util.LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (Post p : posts) data.add(v2Tweet(p, r, media, polls, users));
        JsonObject o = new JsonObject();
        if (data.size() > 0) o.add("data", data);
        JsonObject includes = new JsonObject();
        LinkedHashSet<String> ex = fields(r, "expansions");
        if (ex.contains("attachments.media_keys") && !media.isEmpty()) includes.add("media", J.a(media.values()));
        if (ex.contains("attachments.poll_ids") && !polls.isEmpty()) includes.add("polls", J.a(polls.values()));
        if (ex.contains("author_id") && !users.isEmpty()) includes.add("users", J.a(users.values()));
        if (includes.size() > 0) o.add("includes", includes);
        if (!missing.isEmpty()) {
            JsonArray errors = new JsonArray();
            for (String id : missing) {
                errors.add(J.o("value", id, "detail", "Could not find tweet with ids: [" + id + "].", "title", "Not Found Error",
                        "resource_type", "tweet", "parameter", "ids", "resource_id", id,
                        "type", "https://api.twitter.com/2/problems/resource-not-found"));
            }
            o.add("errors", errors);
        }
        return o;
    }

    static HttpError v2Fail(int status, String title, String detail) {
        return new HttpError(status, J.o("title", title, "detail", detail, "type", "about:blank", "status", status));
    }

    private Object v2Tweets(Req r) {
        List<String> ids = r.ps("ids");
        if (ids.isEmpty() || ids.size() > 100) throw v2Fail(400, "Invalid Request", "The `ids` query parameter value must hold 1 to 100 ids.");
        List<Post> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            Post p;
            try {
                p = state.posts.get(Long.parseLong(id));
            } catch (NumberFormatException e) {
                p = null;
            }
            if (p == null || (p.userId != r.caller.id && hidden(r.caller, p))) missing.add(id);
            else found.add(p);
        }
        return v2Answer(found, r, missing);
    }

    private Post v2Post(Req r) {
        Post p = state.posts.get(r.varLong("id"));
        if (p == null || hidden(r.caller, p) && p.userId != r.caller.id) {
            throw v2Fail(404, "Not Found Error", "Could not find tweet with id: [" + r.var("id") + "].");
        }
        return p;
    }

    private Object v2One(Req r) {
        JsonObject o = v2Answer(List.of(v2Post(r)), r, List.of());
        o.add("data", o.getAsJsonArray("data").get(0));
        return o;
    }

    /**
     * A page of tweets, newest first: since_id / until_id (exclusive), then pagination_token (the
     * offset) and max_results (10 to 100).
     */
    private JsonObject v2Paged(List<Post> posts, Req r, int defaultMax) {
        Long until = r.pl("until_id");
        List<Post> all = page(posts, p -> p.id, r.pl("since_id"), until, null, Integer.MAX_VALUE);
        all.removeIf(p -> p.userId != r.caller.id && hidden(r.caller, p) || state.editedBy(p.id) != null);
        // Pagination tokens here are plain offsets. Twitter's tokens are opaque strings that a
        // client cannot build itself.
        int off = (int) Math.max(0, r.pl("pagination_token", 0));
        int max = Math.max(1, r.pi("max_results", defaultMax, 100));
        List<Post> got = new ArrayList<>(all.subList(Math.min(off, all.size()), Math.min(all.size(), off + max)));
        JsonObject o = v2Answer(got, r, List.of());
        JsonObject meta = J.o("result_count", got.size());
        if (!got.isEmpty()) {
            meta.addProperty("newest_id", String.valueOf(got.get(0).id));
            meta.addProperty("oldest_id", String.valueOf(got.get(got.size() - 1).id));
        }
        if (off + max < all.size()) meta.addProperty("next_token", String.valueOf(off + max));
        if (off > 0) meta.addProperty("previous_token", String.valueOf(Math.max(0, off - max)));
        o.add("meta", meta);
        return o;
    }

    private Object v2Search(Req r) {
        String q = r.p("query", "");
        if (q.isBlank()) throw v2Fail(400, "Invalid Request", "The `query` query parameter can not be empty.");
        List<Post> hits = new ArrayList<>();
        // As with search/tweets, all posts are searched. Twitter's recent search covers only the
        // last seven days.
        for (Post p : state.posts.values()) if (matches(state, p, q)) hits.add(p);
        return v2Paged(hits, r, 10);
    }

    private Object v2RetweetedBy(Req r) {
        Post p = v2Post(r);
        JsonArray data = new JsonArray();
        List<Post> rts = state.repostsOf(p.repostOf == null ? p.id : p.repostOf);
        java.util.Collections.reverse(rts);
        for (Post x : rts) if (!hidden(r.caller, x)) data.add(v2User(state.user(x.userId), r));
        JsonObject o = new JsonObject();
        if (data.size() > 0) o.add("data", data);
        o.add("meta", J.o("result_count", data.size()));
        return o;
    }

    private Object v2LikingUsers(Req r) {
        Post p = state.posts.get(r.varLong("id"));
        if (p == null) throw v2Fail(404, "Not Found Error", "Could not find tweet with id: [" + r.var("id") + "].");
        JsonArray data = new JsonArray();
        List<Mark> marks = new ArrayList<>(state.likes);
        java.util.Collections.reverse(marks);
        for (Mark m : marks) if (m.postId == p.id) data.add(v2User(state.user(m.userId), r));
        JsonObject o = new JsonObject();
        if (data.size() > 0) o.add("data", data);
        o.add("meta", J.o("result_count", data.size()));
        return o;
    }

    private User v2Self(Req r) {
        long id = r.varLong("id");
        if (id != r.caller.id) throw v2Fail(403, "Forbidden", "You are not permitted to perform this action.");
        return r.caller;
    }

    private Object v2TweetList(List<Mark> marks, Req r) {
        User me = marks == state.bookmarks ? v2Self(r) : state.user(r.varLong("id"));
        if (me == null) throw v2Fail(404, "Not Found Error", "Could not find user with id: [" + r.var("id") + "].");
        List<Mark> mine = new ArrayList<>();
        for (Mark m : marks) if (m.userId == me.id && state.posts.containsKey(m.postId)) mine.add(m);
        java.util.Collections.reverse(mine);
        int off = r.p("pagination_token") == null ? 0 : (int) Math.max(0, r.pl("pagination_token", 0));
        int max = r.pi("max_results", 100, 100);
        List<Post> posts = new ArrayList<>();
        for (int i = off; i < Math.min(mine.size(), off + max); i++) posts.add(state.posts.get(mine.get(i).postId));
        JsonObject o = v2Answer(posts, r, List.of());
        JsonObject meta = J.o("result_count", posts.size());
        if (off + max < mine.size()) meta.addProperty("next_token", String.valueOf(off + max));
        if (off > 0) meta.addProperty("previous_token", String.valueOf(Math.max(0, off - max)));
        o.add("meta", meta);
        return o;
    }

    private Object v2Mark(List<Mark> marks, String key, boolean add, Req r) {
        User me = v2Self(r);
        long postId = add ? jsonTweetId(r) : Long.parseLong(r.var("tweet_id"));
        Post p = state.posts.get(postId);
        if (p == null) throw v2Fail(404, "Not Found Error", "Could not find tweet with id: [" + postId + "].");
        Mark m = StubState.find(marks, me.id, postId);
        // a second like is refused, as favorites/create refuses it
        if (add && m != null && marks == state.likes) throw v2Fail(403, "Forbidden", "You have already liked this Tweet.");
        if (add && m == null) {
            m = new Mark();
            m.id = state.newId();
            m.userId = me.id;
            m.postId = postId;
            m.at = System.currentTimeMillis();
            marks.add(m);
            if (marks == state.likes) state.notify("favourite", me.id, p.userId, p.id);
        } else if (!add && m != null) {
            marks.remove(m);
            if (marks == state.likes) state.unnotify("favourite", me.id, p.userId, p.id);
        }
        return J.o("data", J.o(key, add));
    }

    private static long jsonTweetId(Req r) {
        JsonElement id = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject().get("tweet_id") : null;
        if (id == null && r.p("tweet_id") != null) return Long.parseLong(r.p("tweet_id"));
        if (id == null) throw v2Fail(400, "Invalid Request", "The `tweet_id` field is missing.");
        return Long.parseLong(id.getAsString());
    }
}
