// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j

import com.google.gson.Gson
import com.google.gson.JsonParser
import mastodon4j.api.Link
import mastodon4j.api.Pageable
import mastodon4j.api.exception.Mastodon4jRequestException
import mastodon4j.api.method.Accounts
import mastodon4j.api.method.Lists
import mastodon4j.api.method.Public
import mastodon4j.api.method.Statuses
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Client of one Mastodon instance, with the user's access token when one is given.
 */
class MastodonClient private constructor(
    private val instanceName: String,
    private val client: OkHttpClient,
    private val gson: Gson,
    private val accessToken: String?
) {
    class Builder(
        private val instanceName: String,
        private val okHttpClientBuilder: OkHttpClient.Builder,
        private val gson: Gson
    ) {
        private var accessToken: String? = null

        fun accessToken(accessToken: String) = apply { this.accessToken = accessToken }

        fun build() = MastodonClient(instanceName, okHttpClientBuilder.build(), gson, accessToken)
    }

    fun getSerializer(): Gson = gson

    fun getInstanceName(): String = instanceName

    val statuses: Statuses
        get() = Statuses(this)

    val accounts: Accounts
        get() = Accounts(this)

    @get:JvmName("lists")
    val lists: Lists
        get() = Lists(this)

    fun getLists(): Lists = lists

    @get:JvmName("publicMethod")
    val public: Public
        get() = Public(this)

    fun getPublic(): Public = public

    /**
     * https, except for a loopback host (localhost:PORT, 127.0.0.1:PORT, [::1]:PORT), which is
     * reached over plain http so that a local server can stand in for an instance.
     */
    internal fun baseUrl(): String {
        val host = if (instanceName.startsWith("[")) {
            instanceName.substring(1).substringBefore(']')
        } else {
            instanceName.substringBefore(':')
        }
        val loopback = host == "localhost" || host.startsWith("127.") || host == "::1"
        return (if (loopback) "http://" else "https://") + instanceName
    }

    /**
     * GET sends the parameters as the query; the other methods send them as a form body, or send
     * the body given (a multipart upload).
     */
    @Throws(Mastodon4jRequestException::class)
    internal fun call(method: String, path: String, parameter: Parameter? = null, requestBody: RequestBody? = null): Response {
        val query = if (method == "GET" && parameter != null) "?" + parameter.build() else ""
        val body = if (method == "GET") null else requestBody ?: (parameter?.build() ?: "").toRequestBody(FORM)
        val request = Request.Builder()
            .url(baseUrl() + path + query)
            .method(method, body)
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        return try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw Mastodon4jRequestException(e)
        }
    }

    /**
     * Runs at once for the calls that hand back no request object; an error answer throws.
     */
    @Throws(Mastodon4jRequestException::class)
    internal fun <T> perform(method: String, path: String, parameter: Parameter?, type: Class<T>): T =
        MastodonRequest<T>({ call(method, path, parameter) }, { gson.fromJson(it, type) }).execute()

    private companion object {
        val FORM = "application/x-www-form-urlencoded".toMediaType()
    }
}

/**
 * Form or query parameters, joined as they are: callers encode values that need it.
 */
internal class Parameter {
    private val entries = ArrayList<Pair<String, String>>()

    fun append(key: String, value: Any) = apply { entries.add(key to value.toString()) }

    fun append(key: String, values: List<Any>) = apply { values.forEach { append("$key[]", it) } }

    fun build() = entries.joinToString("&") { "${it.first}=${it.second}" }
}

/**
 * One API call, made when [execute] runs. A JSON array answer gives a [Pageable] paged by the Link
 * header; [doOnJson] sees the raw JSON of each object (each array element, or the whole answer).
 */
class MastodonRequest<T> internal constructor(
    private val executor: () -> Response,
    private val mapper: (String) -> Any?,
    private val pageable: Boolean = false
) {
    private var action: (json: String, element: Any?) -> Unit = { _, _ -> }

    fun doOnJson(action: (json: String, element: Any?) -> Unit): MastodonRequest<T> {
        this.action = action
        return this
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(Mastodon4jRequestException::class)
    fun execute(): T {
        executor().use { response ->
            if (!response.isSuccessful) {
                throw Mastodon4jRequestException(response)
            }
            try {
                val body = response.body?.string() ?: ""
                if (!pageable) {
                    return mapper(body).also { action(body, it) } as T
                }
                val part = JsonParser.parseString(body).asJsonArray.map { element ->
                    val json = element.toString()
                    mapper(json).also { action(json, it) }
                }
                return Pageable(part, Link.parse(response.header("Link"))) as T
            } catch (e: IOException) {
                throw Mastodon4jRequestException(e)
            } catch (e: RuntimeException) {
                // JsonParseException, IllegalStateException of a wrong JSON shape, ...
                throw Mastodon4jRequestException(e)
            }
        }
    }
}
