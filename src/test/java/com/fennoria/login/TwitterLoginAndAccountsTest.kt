/*
 * Runs the Twitter OAuth login end to end, switching and deleting accounts, and adding a Mastodon
 * account beside a Twitter one. setUp points Twitter4J's REST and OAuth endpoints at
 * TwitterStubServer through system properties, and tearDown clears them. Tests that start already
 * logged in save accounts straight into AccountRepository and set the current one through
 * AccountProvider, both taken from Koin. Every account change ends by starting RestartActivity,
 * which the tests read from the application's queue of started intents.
 */
package com.fennoria.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.login.ui.LoginActivity
import com.fennoria.login.ui.OAuthActivity
import com.fennoria.login_mastodon.ui.LoginToMastodonActivity
import com.fennoria.login_mastodon.ui.MstOAuthActivity
import com.fennoria.main.ui.RestartActivity
import com.fennoria.main_usecase_impl.usecase.DeleteAccountUseCase
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.MastodonStubServer
import stubserver.TwitterStubServer

/** Twitter login from the start through the stand-in server, and switching and deleting accounts. */
@RunWith(RobolectricTestRunner::class)
class TwitterLoginAndAccountsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * The order of these names must match the order of the values built in setUp, because
     * forEachIndexed pairs them by index. Both lists must keep the same length and order.
     */
    private val properties = listOf(
        "twitter4j.restBaseURL", "twitter4j.oauth.requestTokenURL", "twitter4j.oauth.authorizationURL",
        "twitter4j.oauth.authenticationURL", "twitter4j.oauth.accessTokenURL",
    )
    private val accountProvider get() = GlobalContext.get().get<AccountProvider>()
    private val accountRepository get() = GlobalContext.get().get<AccountRepository>()
    /**
     * Stays null unless the Mastodon test starts a server, and tearDown stops it only when set.
     */
    private var mastodonServer: MastodonStubServer? = null

    @Before
    fun setUp() {
        server.start(0, Path.of("stubs/seed.json"))
        val base = server.baseUrl
        // The REST base ends in "/1.1/", and each OAuth step gets its own path on the same server.
        listOf("$base/1.1/", "$base/oauth/request_token", "$base/oauth/authorize", "$base/oauth/authenticate", "$base/oauth/access_token")
            .forEachIndexed { i, value -> System.setProperty(properties[i], value) }
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        // Clearing the properties keeps this server's URLs out of any Twitter4J use after the
        // test.
        properties.forEach { System.clearProperty(it) }
        server.stop()
        mastodonServer?.stop()
    }

    /** Clicks the row with this text in the menu dialog shown. */
    private fun clickRow(text: String) {
        // Builds each row from the adapter and needs an exact text match, so an account row and a
        // menu item with longer text do not mix.
        fun rowOf(dialog: AlertDialog): View? =
            (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getView(it, null, dialog.listView) }
                .firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString() == text }
        val row = MainScreen.waitFor("a menu with $text") {
            // Takes the newest showing list dialog that has the row, then rebuilds the row from it
            // to click. rowOf gives null for dialogs without the text.
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null && rowOf(it) != null }?.let(::rowOf)
        }
        row.findViewById<View>(android.R.id.text1).performClick()
        // Runs the main looper, so the dialog or action the click posts is in place before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save(id: Long, name: String) {
        accountRepository.addNewAccount(AccountId(id), ScreenName(name), InstanceName.twitter, "$id-$name-token", "$name-secret", "")
    }

    /** alice and bob saved, alice the current account: the main screen. */
    private fun startOnAliceWithBob(): FennoRia {
        save(1001, "alice")
        save(1002, "bob")
        // Index 0 is expected to be the first account saved. The tests that take [1] as the second
        // account rely on the same order.
        accountProvider.saveCurrentAccountToSharedPreferences(accountRepository.getAccounts()[0])
        return MainScreen.start().get()
    }

    /** The screen the program starts next (the restart after an account change). */
    private fun nextStarted(): Intent = MainScreen.waitFor("the next screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    @Test
    fun withoutAnAccountTheLoginGoesThroughTheServerAndEndsOnTheMainScreen() {
        val start = MainScreen.start().get()
        // With no saved account, the main screen starts LoginActivity, and that intent is taken
        // from its queue.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()

        login.binding.loginViaBrowserButton.performClick()
        val oauthIntent = shadowOf(login).nextStartedActivity
        assertEquals(OAuthActivity::class.java.name, oauthIntent.component!!.className)
        val controller = Robolectric.buildActivity(OAuthActivity::class.java, oauthIntent).setup()
        val oauth = controller.get()

        // the browser is sent to the server's authorize page with the request token
        val browser = MainScreen.waitFor("the browser") { shadowOf(oauth).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // With redirects off, the response keeps its Location header, which is the custom-scheme
        // callback carrying the token and verifier. Following it would fail, since the scheme is
        // not HTTP.
        page.instanceFollowRedirects = false
        val callback = page.getHeaderField("Location")
        assertTrue(callback, callback.startsWith("twitpanekindlefree://callback?oauth_token="))

        // the callback comes back to the activity with the verifier
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        MainScreen.waitFor("the finished login") { oauth.isFinishing.takeIf { it } }

        assertEquals(AccountId(1001), accountProvider.mainAccountId)
        assertEquals("alice", accountProvider.mainAccountScreenName!!.rawValue)
        val stored = accountRepository.getAccounts().single()
        assertEquals(ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), stored.screenNameWIN)
        // The stored token begins with the user id 1001 issued by the server.
        assertTrue(stored.token.startsWith("1001-"))
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).resultCode)

        // the login screen closes, and the main screen shows the tabs of alice's deck
        shadowOf(login).receiveResult(oauthIntent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        // OAuthActivity itself starts the main screen, and the test builds that screen from the
        // intent.
        val mainIntent = shadowOf(oauth).nextStartedActivity
        assertEquals(FennoRia::class.java.name, mainIntent.component!!.className)
        val main = MainScreen.start(mainIntent).get()
        assertTrue(main.binding.pager.adapter!!.count > 0)
    }

    @Test
    fun theAccountPickedOnTheMainScreenBecomesTheCurrentOneAndTheProgramRestarts() {
        val main = startOnAliceWithBob()

        // Setting this value is what the main screen reacts to, and idling the looper lets it save
        // the account and start the restart.
        main.viewModel.changeAccountAndReboot.value = accountRepository.getAccounts()[1]
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(AccountId(1002), accountProvider.mainAccountId)
        assertEquals("bob", accountProvider.mainAccountScreenName!!.rawValue)
        assertEquals(RestartActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDeletedAccountIsGoneAndTheProgramRestarts() {
        val main = startOnAliceWithBob()
        val bob = accountRepository.getAccounts()[1]

        // The use case gets the activity, its lifecycleScope and its stores, and runs
        // asynchronously, so nextStarted waits for the restart.
        DeleteAccountUseCase(bob, main, main.lifecycleScope, main.tabDataStore, main.accountRepository).start()
        val restart = nextStarted()

        assertEquals(RestartActivity::class.java.name, restart.component!!.className)
        assertEquals(listOf("alice"), accountRepository.getAccounts().map { it.screenName.rawValue })
        assertNull(accountRepository.getAccountByAccountId(bob.accountIdWIN))
        // Only the deleted account's lookup gives null, while the other account's record stays.
        assertNotNull(accountRepository.getAccountByAccountId(AccountId(1001).withTwitterInstance))
    }

    @Test
    fun aMastodonAccountAddedFromTheAccountListJoinsTheTwitterOneAndTheAccountsSwitch() {
        val mastodon = MastodonStubServer().also { mastodonServer = it }
        mastodon.start(0, Path.of("stubs/seed.json"))
        save(1001, "alice")
        accountProvider.saveCurrentAccountToSharedPreferences(accountRepository.getAccounts()[0])
        val main = MainScreen.start().get()

        // the side menu's account name opens the account list; its "Account add" opens the login screen
        main.findViewById<View>(R.id.profileScreenName).performClick()
        clickRow(main.getString(R.string.account_add))
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.binding.loginToMastodonButton.performClick()
        // LoginActivity starts the Mastodon screen for a result, so the intent is in the
        // for-result queue.
        val screen = Robolectric.buildActivity(LoginToMastodonActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        // The instance name is host and port of the local Mastodon server.
        screen.findViewById<EditText>(R.id.instance_name_edit).setText("127.0.0.1:${mastodon.port}")
        screen.findViewById<View>(R.id.login_button).performClick()
        val controller = Robolectric.buildActivity(MstOAuthActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup()
        // takeIf skips any other started intent until the ACTION_VIEW one that opens the browser.
        val browser = MainScreen.waitFor("the browser") { shadowOf(controller.get()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        // bob signs in on the instance's authorize page, which sends the browser back with a code
        val page = URL(browser.dataString + "&username=bob").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // The Location header is the callback with the code, delivered to the running
        // MstOAuthActivity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        MainScreen.waitFor("the finished login") { controller.get().isFinishing.takeIf { it } }

        // the main screen opens on bob, with both accounts in the toolbar's picker
        val added = MainScreen.start(shadowOf(controller.get()).nextStartedActivity).get()
        val picker = added.supportActionBar!!.customView.findViewById<Spinner>(R.id.accounts_spinner)
        assertEquals(View.VISIBLE, picker.visibility)
        // The picker shows the Twitter account by screen name alone and the Mastodon one with its
        // instance.
        assertEquals(listOf("@alice", "@bob@127.0.0.1:${mastodon.port}"), (0 until picker.count).map { picker.getItemAtPosition(it).toString() })

        // the account list switches back to alice
        added.findViewById<View>(R.id.profileScreenName).performClick()
        clickRow("@alice")
        // Choosing the account row opens that account's menu, and its change item switches to it.
        clickRow(added.getString(R.string.change_account))
        assertEquals(AccountId(1001).withTwitterInstance, accountProvider.mainAccountIdWIN)
        assertEquals(RestartActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingTheCurrentAccountFromTheAccountListGoesOnWithAnother() {
        val main = startOnAliceWithBob()

        main.findViewById<View>(R.id.profileScreenName).performClick()
        clickRow("@alice")
        clickRow(main.getString(R.string.account_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val restart = nextStarted()
        assertEquals(RestartActivity::class.java.name, restart.component!!.className)

        // the program starts again on bob
        assertEquals(listOf("bob"), accountRepository.getAccounts().map { it.screenName.rawValue })
        val again = MainScreen.start().get()
        // The side menu's header shows the screen name with the Twitter instance added, unlike the
        // picker.
        assertEquals("@bob@twitter.com", again.findViewById<TextView>(R.id.profileScreenName).text.toString())
    }
}
