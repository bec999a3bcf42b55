/*
 * Drives LoginActivity, LoginToMastodonActivity and MstOAuthActivity against MastodonStubServer.
 * It takes the authorize URL from the browser intent, fetches it with OkHttp to get the redirect,
 * and delivers the callback back to the OAuth screen. It then checks the stored account, the
 * current account and the app registration kept in shared preferences under "MastodonClients", and
 * that a second login reuses that registration. An empty instance name must stop the flow with a
 * hint. The file uses its own waitFor, which runs the main looper between checks.
 */
package com.fennoria.login_mastodon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fennoria.FennoRia
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.login.ui.LoginActivity
import com.fennoria.login_mastodon.ui.LoginToMastodonActivity
import com.fennoria.login_mastodon.ui.MstOAuthActivity
import java.nio.file.Path
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.MastodonStubServer

/** Mastodon login through the program's screens against the stand-in Mastodon server. */
@RunWith(RobolectricTestRunner::class)
class MastodonLoginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MastodonStubServer()

    @Before
    fun setUp() {
        server.start(0, Path.of("stubs/seed.json"))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Checks first, so a condition already true returns at once. Otherwise it sleeps 20 ms and
     * runs the main looper on each pass, and fails with "timed out" once 10 s have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Logs in on the instance as the browser would; gives the client id the authorize page was opened with. */
    private fun login(instanceName: String): String {
        // the login screen's Mastodon choice
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        loginScreen.findViewById<View>(R.id.login_to_mastodon_button).performClick()
        val mastodonIntent = shadowOf(loginScreen).nextStartedActivityForResult.intent
        shadowOf(loginScreen).nextStartedActivity
        assertEquals(LoginToMastodonActivity::class.java.name, mastodonIntent.component!!.className)

        val screen = Robolectric.buildActivity(LoginToMastodonActivity::class.java, mastodonIntent).setup().get()
        screen.findViewById<EditText>(R.id.instance_name_edit).setText(instanceName)
        screen.findViewById<View>(R.id.login_button).performClick()
        val oauthIntent = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).nextStartedActivity // the same start, in the list of all starts
        assertEquals(MstOAuthActivity::class.java.name, oauthIntent.component!!.className)

        val controller = Robolectric.buildActivity(MstOAuthActivity::class.java, oauthIntent).setup()
        val oauth = controller.get()
        var browser: Intent? = null
        // The browser intent is captured from inside the lambda, since waitFor returns nothing.
        // MstOAuthActivity starts the browser only after its asynchronous work.
        waitFor { shadowOf(oauth).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        val authorizeUrl = browser!!.dataString!!
        // the browser: the instance's authorize page sends it to the callback URL with a code
        val callback = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(authorizeUrl).build()).execute().use { it.header("Location")!! }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        waitFor { oauth.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(oauth).resultCode)
        assertEquals(FennoRia::class.java.name, shadowOf(oauth).nextStartedActivity.component!!.className)
        // Results are handed back by hand, inner screen first: the OAuth result to the instance
        // screen, then that screen's result to the login screen, and each finishes on RESULT_OK.
        shadowOf(screen).receiveResult(oauthIntent, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)
        shadowOf(loginScreen).receiveResult(mastodonIntent, Activity.RESULT_OK, null)
        assertTrue(loginScreen.isFinishing)
        // The client_id parameter of the authorize URL is the id of the app registration used.
        return Uri.parse(authorizeUrl).getQueryParameter("client_id")!!
    }

    @Test
    fun loginStoresTheAccountAndTheAppRegistrationWhichTheSecondLoginReuses() {
        val instanceName = "127.0.0.1:${server.port}"
        val clientId = login(instanceName)

        val instance = InstanceName(instanceName)
        val account = AccountRepositoryImpl(context).getAccountByAccountId(AccountId(1001).withInstance(instance))!!
        assertEquals("alice", account.screenNameWIN.screenName.rawValue)
        // The account's consumerKey holds the registration's client id.
        assertEquals(clientId, account.consumerKey)
        val current = AccountProviderImpl(context)
        assertEquals(AccountId(1001).withInstance(instance), current.mainAccountIdWIN)
        val registrations = JSONObject(PrefUtil.getSharedPreferences().getString("MastodonClients", null)!!)
        // The registrations are a JSON object keyed by instance name, each with its client id
        // under "id".
        assertEquals(clientId, registrations.getJSONObject(instanceName).getString("id"))

        // no second registration: the stored client id goes to the authorize page again
        assertEquals(clientId, login(instanceName))
        // The second login reuses the registration and leaves a single stored account, not a
        // duplicate.
        assertEquals(1, AccountRepositoryImpl(context).getAccounts().size)
    }

    @Test
    fun anEmptyInstanceNameIsToldAndStartsNoLogin() {
        val screen = Robolectric.buildActivity(LoginToMastodonActivity::class.java).setup().get()
        // A name of only spaces counts as empty.
        screen.findViewById<EditText>(R.id.instance_name_edit).setText("  ")
        screen.findViewById<View>(R.id.login_button).performClick()

        assertNull(shadowOf(screen).nextStartedActivityForResult)
        assertFalse(screen.isFinishing)
        assertTrue(texts(screen.window.decorView).contains(screen.getString(R.string.instance_name_hint)))
    }

    /**
     * EditText is a TextView, so it must be matched first and skipped. The hint found must then
     * come from another TextView, not from the field itself.
     */
    private fun texts(view: View): List<String> = when (view) {
        is EditText -> emptyList()
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
