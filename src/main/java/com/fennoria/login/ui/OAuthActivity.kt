/*
 * Runs an OAuth 1.0a login with the flavor's consumer key. onCreate gets a request token on the IO
 * dispatcher and opens the authorize page in a browser, and the verifier comes back in the
 * callback URL's query. saveAccount exchanges the verifier for an access token, reads the
 * account's own user, adds the account and makes it current, and the main screen then starts in a
 * cleared task. The request token survives recreation through the saved state. A TwitterException
 * in either coroutine goes to fail, which shows a toast and finishes cancelled.
 */
package com.fennoria.login.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.toast.MyToast
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.auth.RequestToken
import twitter4j.conf.ConfigurationBuilder

/**
 * Twitter login (OAuth 1.0a) in the browser: request token, the authorize page in the browser,
 * which comes back to the callback URL (this activity, singleTask) with the verifier, then the
 * access token. The account is verified, stored and made the current one, and the main screen
 * is opened. Also the re-authorisation of an account whose token no longer works.
 */
class OAuthActivity : AppCompatActivity() {
    private val logger = MyLogger("")
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * The token must outlive the browser round trip, because onNewIntent needs the same token and
     * secret to get the access token.
     */
    private var requestToken: RequestToken? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))

        val token = savedInstanceState?.getString(KEY_REQUEST_TOKEN)
        if (token != null) {
            // A restored token means the authorize page is already open, so no new request token
            // is asked for.
            requestToken = RequestToken(token, savedInstanceState.getString(KEY_REQUEST_TOKEN_SECRET))
            return
        }
        // When the launching intent already carries data, it is handled as a callback.
        // requestToken is still null at this point, so onNewIntent takes its cancel branch.
        intent.data?.let { onNewIntent(intent); return }

        // These keys match the values LoginActivity uses. FORCE_LOGIN defaults to false.
        val forceLogin = intent.getBooleanExtra("FORCE_LOGIN", false)
        val callbackUrl = intent.getStringExtra("CallbackUrl") ?: flavorConstants.twitterCallbackUrl
        lifecycleScope.launch {
            try {
                val twitter = newTwitter()
                // Only the token request runs on IO. The coroutine then resumes on the main thread
                // to start the browser.
                val token = withContext(Dispatchers.IO) { twitter.getOAuthRequestToken(callbackUrl) }
                requestToken = token
                // the page of this client's configuration (RequestToken.authorizationURL reads the
                // process-wide one)
                val url = twitter.configuration.oAuthAuthorizationURL + "?oauth_token=" + token.token +
                    if (forceLogin) "&force_login=true" else ""
                logger.dd("authorize in the browser")
                // The browser is started plainly, not for a result. The flow carries on when the
                // callback intent arrives.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: TwitterException) {
                fail(e)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved before the token arrives, so a recreation before that point requests a
        // new token.
        requestToken?.let {
            outState.putString(KEY_REQUEST_TOKEN, it.token)
            outState.putString(KEY_REQUEST_TOKEN_SECRET, it.tokenSecret)
        }
    }

    /**
     * The callback: oauth_verifier, or denied when the user refused.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data ?: return
        val verifier = uri.getQueryParameter("oauth_verifier")
        val token = requestToken
        // A refused login has no oauth_verifier. A token lost along with the process also ends
        // here.
        if (verifier == null || token == null) {
            logger.ww("no verifier [$uri]")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        lifecycleScope.launch {
            try {
                // saveAccount blocks on network calls and preference commits, so it runs on IO.
                withContext(Dispatchers.IO) { saveAccount(token, verifier) }
                // When the screen name is null, the toast shows "@null".
                MyToast.show(this@OAuthActivity, "@" + accountProvider.mainAccountScreenName?.rawValue)
                startActivity(activityProvider.createMainActivityIntent(this@OAuthActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: TwitterException) {
                fail(e)
            }
        }
    }

    /**
     * Blocking: it makes network calls and synchronous commits, and is called from the IO context.
     */
    private fun saveAccount(requestToken: RequestToken, verifier: String) {
        val twitter = newTwitter()
        // In twitter4j the exchange also sets the access token on this client, so
        // verifyCredentials runs as the new account.
        val accessToken = twitter.getOAuthAccessToken(requestToken, verifier)
        // the account's own user, which also checks the token
        val user = twitter.verifyCredentials()
        logger.ii("authorized [@${user.screenName}][${user.id}]")

        val accountId = AccountId(user.id)
        val screenName = ScreenName(user.screenName)
        accountRepository.addNewAccount(accountId, screenName, InstanceName.twitter, accessToken.token, accessToken.tokenSecret, "")
        accountProvider.saveCurrentAccountToSharedPreferences(
            accountId, ScreenNameWIN(screenName, InstanceName.twitter), accessToken.token, accessToken.tokenSecret, consumerKey
        )
        // The temporary key is removed only after both stores succeed. An exception earlier leaves
        // it set.
        PrefUtil.getSharedPreferences().edit().remove(Pref.KEY_TWITTER_TEMPORARY_CONSUMER_KEY).commit()
    }

    private fun fail(e: TwitterException) {
        logger.ee(e)
        // The toast text falls back from errorMessage to the exception message, then to an empty
        // text.
        MyToast.show(this, e.errorMessage ?: e.message ?: "")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * A client of the app's key; the key is kept during the authorization, so the stored account
     * gets it.
     */
    private fun newTwitter(): Twitter {
        // commit writes synchronously, before the client is built. Each new client writes the key
        // again.
        PrefUtil.getSharedPreferences().edit().putString(Pref.KEY_TWITTER_TEMPORARY_CONSUMER_KEY, consumerKey).commit()
        val conf = ConfigurationBuilder()
            .setOAuthConsumerKey(consumerKey)
            .setOAuthConsumerSecret(flavorConstants.getConsumerSecret(consumerKey))
            .build()
        return TwitterFactory(conf).instance
    }

    private val consumerKey: String
        get() = flavorConstants.twitterConsumerKey

    companion object {
        private const val KEY_REQUEST_TOKEN = "RequestToken"
        private const val KEY_REQUEST_TOKEN_SECRET = "RequestTokenSecret"
    }
}
