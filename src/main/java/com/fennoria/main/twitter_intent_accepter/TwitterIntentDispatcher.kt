/*
 * Classifies an Android Uri that points at Twitter into a Result. dispatch first tests the path
 * against intent and share prefixes. It follows /i/redirect by recursing on its url query
 * parameter. Then it inspects path segments, then hash-bang forms matched on the whole URL string,
 * and finally photo or video status links. A single name that is in a reserved word list becomes a
 * Failure rather than a user timeline.
 */
package com.fennoria.main.twitter_intent_accepter

import android.net.Uri

import com.fennoria.domain.ScreenName

import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil

/**
 * Intentに渡されたTwitterのURLを種類ごとに分類する
 */
class TwitterIntentDispatcher {
    private val logger = MyLogger("")

    /**
     * Reserved top-level words are site pages, not accounts; e.g. "jack" yields
     * UserTimeline(jack), while "help" yields Failure.
     */
    private fun asUserTimelineOrFailure(s: String): Result {
        return if (s in arrayOf("about", "help", "tos", "privacy", "download", "jobs", "following", "followers", "favorites", "search")) {
            Result.Failure("サポート外のURL")
        } else Result.UserTimeline(ScreenName(s))

    }

    // 渡されたintentのuri情報から種別ごとに種別と値を返す
    fun dispatch(uri: Uri): Result {
        // An opaque URI such as mailto:x has no path, so it returns Failure here.
        val path = uri.path
        if (path == null) {
            return Result.Failure("path is null")
        } else {
            val s = uri.toString()
            logger.dd("url[$s], path[$path]")
            // These are prefix tests on the path alone, so the query is ignored; e.g.
            // /intent/tweet?text=hi yields Tweet.
            if (path.startsWith("/intent/tweet")) {
                return Result.Tweet
            } else if (path.startsWith("/intent/retweet")) {
                return Result.Retweet
            } else if (path.startsWith("/intent/favorite") || path.startsWith("/intent/like")) {
                return Result.Like
            } else if (path.startsWith("/intent/user")) {
                return Result.User
            } else if (path == "/share") {
                return Result.Share
            } else if (path == "/i/redirect") {
                // The redirect target is parsed and dispatched again, so any case above can
                // result; a missing url parameter yields Failure.
                val redirectedUrl = uri.getQueryParameter("url")
                logger.dd(" => redirect[$redirectedUrl]")
                return redirectedUrl?.let {
                    val redirectedUri = Uri.parse(it)
                    dispatch(redirectedUri)
                } ?: Result.Failure("invalid url")
            } else {
                val segments = uri.pathSegments
                segments.forEach {
                    logger.dd("segment [$it]")
                }
                if (segments.size == 1) {
                    val segment0 = segments[0]
                    // A /search without a q parameter falls through to asUserTimelineOrFailure,
                    // which rejects "search" as Failure.
                    if ("search" == segment0) {
                        val query = uri.getQueryParameter("q")
                        if (query != null) {
                            return Result.Search(query)
                        }
                    }
                    return asUserTimelineOrFailure(segment0)
                } else if (segments.size == 3) {
                    val segment0 = segments[0]
                    val segment1 = segments[1]
                    // e.g. /jack/status/20 yields Status(jack, "20"); the id is kept as a string.
                    if (segment1 == "status" || segment1 == "statuses") {
                        return Result.Status(ScreenName(segment0), segments[2])
                    } else if (segment1 == "lists") {
                        return Result.List(ScreenName(segment0), segments[2])
                    } else if (segment0 == "i" && (segment1 == "moments" || segment1 == "events")) {
                        return Result.OtherTwitterUrl
                    }
                }
                // For /i/web/status/<id> links, segments[3] is the status id.
                if (segments.size == 4 && segments[0] == "i" && segments[1] == "web" && segments[2] == "status") {
                    return Result.Status(ScreenName(segments[1]), segments[3])
                }

                // https://twitter.com/#!/username
                val path1 = StringUtil.extractMatchString("://twitter\\.com/#\\!/([^/]+)$", s, null)
                if (path1 != null) {
                    return asUserTimelineOrFailure(path1)
                }

                // https://twitter.com/#!/search/%23twitter
                val path2 = StringUtil.extractMatchString("://twitter\\.com/#\\!/search/([^/]+)$", s, null)
                if (path2 != null) {
                    // The captured query is percent-decoded, e.g. %23twitter becomes #twitter.
                    return Result.Search(StringUtil.urlDecode(path2)!!)
                }

                // 写真や動画は対応する
                // https://twitter.com/username/status/12345/video/1
                // https://mobile.twitter.com/username/status/12345/photo/1
                val regex = Regex("^https?://(mobile\\.)?twitter\\.com/.*/(photo|video)/[0-9]$")
                if (regex.matches(s)) {
                    return Result.Status(ScreenName(segments[0]), segments[2])
                }
                // Anything unmatched, such as a bare host with an empty path, returns Failure with
                // the full URL appended.
                return Result.Failure("not supported yet...\n[$s]")
            }
        }
    }
}
