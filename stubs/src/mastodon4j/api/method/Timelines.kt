// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.Parameter
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

private fun <T> MastodonClient.page(path: String, type: Class<T>, parameter: Parameter) =
    MastodonRequest<Pageable<T>>({ call("GET", path, parameter) }, { getSerializer().fromJson(it, type) }, pageable = true)

class Timelines(private val client: MastodonClient) {
    fun getHome(range: Range = Range()) = client.page("/api/v1/timelines/home", Status::class.java, range.toParameter())

    fun getListTimeline(listId: Long, range: Range = Range()) =
        client.page("/api/v1/timelines/list/$listId", Status::class.java, range.toParameter())
}

class Notifications(private val client: MastodonClient) {
    fun getNotifications(range: Range = Range()) =
        client.page("/api/v1/notifications", Notification::class.java, range.toParameter())
}

class Favourites(private val client: MastodonClient) {
    fun getFavourites(range: Range = Range()) = client.page("/api/v1/favourites", Status::class.java, range.toParameter())
}

class Bookmarks(private val client: MastodonClient) {
    fun getBookmarks(range: Range = Range()) = client.page("/api/v1/bookmarks", Status::class.java, range.toParameter())
}
