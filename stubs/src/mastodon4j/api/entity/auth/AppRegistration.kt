// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.entity.auth

import com.google.gson.annotations.SerializedName

/**
 * Answer of POST /api/v1/apps: the client id and secret of this app on one instance.
 */
class AppRegistration(
    @SerializedName("client_id") val clientId: String = "",
    @SerializedName("client_secret") val clientSecret: String = ""
)
