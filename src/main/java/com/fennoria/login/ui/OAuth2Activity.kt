/*
 * Runs one OAuth 2.0 authorisation-code exchange with PKCE. onCreate makes a random verifier and
 * state, sends the SHA-256 challenge to the authorize page in a browser, and then waits.
 * onNewIntent checks the state, exchanges the code and verifier for a token on the IO dispatcher,
 * and stores it for the main account. Verifier and state survive recreation through the saved
 * state, and a restored verifier stops onCreate from opening the page again. The browser
 * launcher's result finishes the activity only when no callback arrived.
 */
package com.fennoria.login.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.OAuth2TokenProvider
import twitter4j.conf.ConfigurationBuilder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * OAuth 2.0 (PKCE, public client) authorisation of the current Twitter account, for the v2 calls
 * that need it (bookmarks). The authorize page comes back to the OAuth2 callback URL (this
 * activity, singleTask) with the code; the token is stored with the account.
 */
class OAuth2Activity : AppCompatActivity() {
    private val logger = MyLogger("")
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Both are set once per flow in onCreate. state is compared in onNewIntent to reject callbacks
     * this flow did not start.
     */
    private var codeVerifier: String? = null
    private var state: String? = null
    /**
     * Set on any callback that has data, valid or not, so the later browser result does not finish
     * the activity again.
     */
    private var callbackReceived = false
    private val browserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), OAuth2ActivityResultListener(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        codeVerifier = savedInstanceState?.getString(KEY_CODE_VERIFIER)
        state = savedInstanceState?.getString(KEY_STATE)
        // After recreation the flow is already under way. Making a new verifier here would no
        // longer match the challenge on the open page.
        if (codeVerifier != null) return

        val verifier = randomString().also { codeVerifier = it }
        // The challenge is the unpadded base64url of the SHA-256 of the verifier's bytes, sent
        // with the method S256.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        state = randomString()
        // A twitter4j.oauth2.authorizationURL system property, when set, replaces the built-in
        // authorize page.
        val url = Uri.parse(System.getProperty("twitter4j.oauth2.authorizationURL") ?: AUTHORIZATION_URL).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", flavorConstants.twitterOAuth2ClientId)
            .appendQueryParameter("redirect_uri", flavorConstants.twitterOAuth2CallbackUrl)
            .appendQueryParameter("scope", SCOPES)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        // The browser is launched for a result only to learn when it returns. The code itself
        // arrives as a new intent.
        browserLauncher.launch(Intent(Intent.ACTION_VIEW, url))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CODE_VERIFIER, codeVerifier)
        outState.putString(KEY_STATE, state)
    }

    /**
     * The callback: code and the state sent, or error when the user refused.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data ?: return
        callbackReceived = true
        val code = uri.getQueryParameter("code")
        val verifier = codeVerifier
        // Each of these cancels the flow: a missing code, as when the user refuses, a verifier
        // lost with the process, or a state that differs from the one sent.
        if (code == null || verifier == null || uri.getQueryParameter("state") != state) {
            logger.ww("not authorized [$uri]")
            finishWith(Activity.RESULT_CANCELED)
            return
        }
        lifecycleScope.launch {
            val saved = try {
                withContext(Dispatchers.IO) {
                    // The code is exchanged together with the verifier. Under PKCE, the server
                    // checks the verifier against the challenge it received earlier.
                    val result = OAuth2TokenProvider(ConfigurationBuilder().build()).getAccessToken(
                        flavorConstants.twitterOAuth2ClientId, flavorConstants.twitterOAuth2CallbackUrl, verifier, code
                    )
                    // The Boolean from updateAccountOAuth2Info becomes saved. The token is stored
                    // for mainAccountId as it stands when the callback arrives.
                    accountRepository.updateAccountOAuth2Info(accountProvider.mainAccountId, result)
                }
            } catch (e: Exception) {
                logger.ee(e)
                // Any exception in the exchange or the save counts as not saved, so the result is
                // RESULT_CANCELED.
                false
            }
            // lifecycleScope is cancelled when the activity is destroyed, so no result is set if
            // that happens before the exchange ends.
            finishWith(if (saved) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        }
    }

    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    companion object {
        private const val AUTHORIZATION_URL = "https://twitter.com/i/oauth2/authorize"
        private const val SCOPES = "tweet.read tweet.write users.read like.read like.write bookmark.read bookmark.write offline.access"
        private const val KEY_CODE_VERIFIER = "CodeVerifier"
        private const val KEY_STATE = "State"

        /**
         * 32 random bytes encode to 43 characters, the lowest length PKCE allows for a verifier.
         */
        private fun randomString(): String = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })

        /**
         * URL_SAFE uses - and _ in place of + and /, NO_PADDING drops the = signs and NO_WRAP
         * drops line breaks. Together they give the base64url form PKCE needs.
         */
        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * The browser came back without the callback (closed by the user): nothing was authorized.
         */
        @JvmStatic
        fun handleActivityResult(activity: OAuth2Activity, result: ActivityResult) {
            activity.logger.dd("browser result[${result.resultCode}]")
            // isFinishing stops a second result when onNewIntent has already finished the
            // activity.
            if (!activity.callbackReceived && !activity.isFinishing) {
                activity.finishWith(Activity.RESULT_CANCELED)
            }
        }
    }
}
