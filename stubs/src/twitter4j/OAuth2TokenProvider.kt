// Stand-in for the Twitter API v2 add-on of twitter4j (a library of this program's maker, not used
// here): only the members this program calls. The OAuth 2.0 (PKCE, public client) token refresh:
// a real POST to the v2 token endpoint (see TwitterV2.kt for the base URL).
package twitter4j

import twitter4j.auth.NullAuthorization
import twitter4j.conf.Configuration

class OAuth2TokenProvider(private val conf: Configuration) {
    /**
     * A token answer; expiresIn is in seconds. refreshToken is null when the answer holds none.
     */
    data class Result(
        val tokenType: String,
        val expiresIn: Long,
        val accessToken: String,
        val scope: String,
        val refreshToken: String?,
    )

    /**
     * POST /2/oauth2/token with grant_type=refresh_token.
     */
    fun refreshToken(clientId: String, refreshToken: String): Result = post(
        HttpParameter("grant_type", "refresh_token"),
        HttpParameter("refresh_token", refreshToken),
        HttpParameter("client_id", clientId),
    )

    /**
     * POST /2/oauth2/token with grant_type=authorization_code (PKCE: the verifier of the challenge
     * sent to the authorize page).
     */
    fun getAccessToken(clientId: String, redirectUri: String, codeVerifier: String, code: String): Result = post(
        HttpParameter("grant_type", "authorization_code"),
        HttpParameter("code", code),
        HttpParameter("redirect_uri", redirectUri),
        HttpParameter("code_verifier", codeVerifier),
        HttpParameter("client_id", clientId),
    )

    private fun post(vararg params: HttpParameter): Result {
        val http = HttpClientFactory.getInstance(conf.httpClientConfiguration)
        val json = http.post(v2BaseURL(conf) + "oauth2/token", arrayOf(*params), NullAuthorization.getInstance(), null).asJSONObject()
        return Result(
            json.getString("token_type"),
            json.getLong("expires_in"),
            json.getString("access_token"),
            json.optString("scope"),
            if (json.isNull("refresh_token")) null else json.getString("refresh_token"),
        )
    }
}
