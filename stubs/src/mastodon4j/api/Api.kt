// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api

import mastodon4j.Parameter

/**
 * Paging window of a list call: older than maxId, newer than sinceId, at most limit items.
 */
data class Range(val maxId: Long? = null, val sinceId: Long? = null, val limit: Int = 20) {
    internal fun toParameter() = Parameter().apply {
        maxId?.let { append("max_id", it) }
        sinceId?.let { append("since_id", it) }
        append("limit", limit)
    }
}

/**
 * One page of a list answer, with the ids of the Link header for the pages beside it.
 */
class Pageable<T>(val part: List<T>, val link: Link?) {
    fun nextRange(limit: Int = 20) = Range(maxId = link?.maxId, limit = limit)

    fun prevRange(limit: Int = 20) = Range(sinceId = link?.sinceId, limit = limit)
}

/**
 * The Link header: `<...?max_id=1>; rel="next", <...?since_id=9>; rel="prev"`.
 */
class Link(val maxId: Long?, val sinceId: Long?) {
    companion object {
        internal fun parse(header: String?): Link? {
            header ?: return null
            fun idOf(rel: String, key: String): Long? = header.split(",")
                .firstOrNull { it.contains("rel=\"$rel\"") }
                ?.let { Regex("[?&]$key=(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() }
            return Link(idOf("next", "max_id"), idOf("prev", "since_id") ?: idOf("prev", "min_id"))
        }
    }
}

/**
 * OAuth scopes asked for by an app registration.
 */
class Scope(private vararg val names: Name) {
    enum class Name(val scopeName: String) {
        READ("read"), WRITE("write"), FOLLOW("follow"), ALL("read write follow")
    }

    override fun toString() = names.joinToString(" ") { it.scopeName }
}
