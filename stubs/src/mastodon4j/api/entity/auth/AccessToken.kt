// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.entity.auth

import com.google.gson.annotations.SerializedName

/**
 * Answer of POST /oauth/token: the user's access token for this app.
 */
class AccessToken(
    @SerializedName("access_token") val accessToken: String = ""
)
