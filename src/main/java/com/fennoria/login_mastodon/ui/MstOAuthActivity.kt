/*
 * Runs the Mastodon OAuth code flow for one instance. startAuthorization reads or registers the
 * app's client id and secret off the main thread, builds the authorize URL and opens it in a
 * browser. The browser's return reaches onNewIntent, or onCreate when the starting intent carries
 * data, and saveAccount trades the code for a token, verifies it and stores the account before the
 * main screen opens. The view model keeps the state, client info and URL across re-creation, and
 * fail puts the state back to BeforeRequest.
 */
package com.fennoria.login_mastodon.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.login_mastodon.R
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceInfo
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.toast.MyToast
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.Scope
import mastodon4j.api.exception.Mastodon4jRequestException
import mastodon4j.api.method.Accounts
import mastodon4j.api.method.Apps
import org.koin.android.ext.android.inject

/**
 * Mastodon login on one instance: the app's registration (stored per instance, or made now), the
 * instance's authorize page in the browser, which comes back to the callback URL (this activity,
 * singleTask) with a code, then the access token. The account is verified, stored and made the
 * current one, and the main screen is opened.
 */
class MstOAuthActivity : OAuthActivity() {
    private val logger = MyLogger("")
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()
    private val flavorConstants: FlavorConstants by inject()
    private val viewModel: OAuthActivityViewModel by viewModels()

    /**
     * Read from getIntent() on each access. onNewIntent does not call setIntent, so during a
     * callback the name still comes from the intent that created the activity; it is empty when
     * the extra is absent.
     */
    private val instanceName: String
        get() = intent.getStringExtra(EXTRA_INSTANCE_NAME) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mst_oauth)
        findViewById<TextView>(R.id.instance_name_text).text = instanceName
        findViewById<View>(R.id.authorize_button).setOnClickListener(MstOAuthClickListener(this))
        findViewById<View>(R.id.close_button).setOnClickListener(MstOAuthClickListener(this))

        // A callback URI that starts the activity is handled as in onNewIntent, and the return
        // skips starting a new authorization.
        intent.data?.let { onNewIntent(intent); return }
        // The view model outlives a rotation, so only the BeforeRequest state starts over; in
        // WaitingForCallback the app is not registered again and the browser is not reopened.
        if (viewModel.mState.value == MyState.BeforeRequest) {
            startAuthorization()
        }
    }

    private fun startAuthorization() {
        lifecycleScope.launch {
            // Registration runs on the IO dispatcher. Either failure shows the toast, puts the
            // state back to BeforeRequest and leaves the URL unset.
            val clientInfo = try {
                withContext(Dispatchers.IO) { loadClientInfo() }
            } catch (e: Mastodon4jRequestException) {
                fail(e)
                return@launch
            } catch (e: IllegalArgumentException) {
                // an instance name that makes no URL
                fail(e)
                return@launch
            }
            viewModel.mClientInfo = clientInfo
            // A null client id is sent as an empty string. The same callback URL is given again in
            // the token exchange in saveAccount.
            viewModel.mOAuthUrl = Apps(newClient(null))
                .getOAuthUrl(clientInfo.clientId ?: "", Scope(Scope.Name.ALL), flavorConstants.mastodonCallbackUrl)
            viewModel.mState.value = MyState.WaitingForCallback
            openAuthorizePage()
        }
    }

    @Throws(Mastodon4jRequestException::class)
    private fun loadClientInfo(): MstInstanceInfo =
        MstInstanceUtil.loadClientIdSecretFromPreferencesOrRegister(this, instanceName)!!

    private fun openAuthorizePage() {
        // Without a URL, registration runs first and opens the page itself once done. This covers
        // the button pressed before registration finished or after it failed.
        val url = viewModel.mOAuthUrl ?: return startAuthorization()
        logger.dd("authorize in the browser [$instanceName]")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * The callback: code, or error when the user refused.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without a code query parameter the activity ends as canceled, and nothing is stored.
        val code = intent.data?.getQueryParameter("code")
        if (code == null) {
            logger.ww("no code [${intent.data}]")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        lifecycleScope.launch {
            try {
                // On success the main screen starts with NEW_TASK and CLEAR_TASK, so the task
                // holding this screen is cleared. Then this activity finishes with RESULT_OK.
                val screenNameWIN = withContext(Dispatchers.IO) { saveAccount(code) }
                viewModel.mState.value = MyState.Done
                MyToast.show(this@MstOAuthActivity, "@$screenNameWIN")
                startActivity(activityProvider.createMainActivityIntent(this@MstOAuthActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: Mastodon4jRequestException) {
                fail(e)
            }
        }
    }

    @Throws(Mastodon4jRequestException::class)
    private fun saveAccount(code: String): ScreenNameWIN {
        // the registration is not kept across a restart of the process: it is read again (stored)
        val clientInfo = viewModel.mClientInfo ?: loadClientInfo()
        val clientId = clientInfo.clientId ?: ""
        // The callback's code is exchanged with a client that has no token. A second client
        // carrying the new token then fetches the account.
        val accessToken = Apps(newClient(null))
            .getAccessToken(clientId, clientInfo.clientSecret ?: "", flavorConstants.mastodonCallbackUrl, code)
            .execute().accessToken
        // the account's own user, which also checks the token
        val account = Accounts(newClient(accessToken)).getVerifyCredentials().execute()
        logger.ii("authorized [@${account.userName}@$instanceName][${account.id}]")

        val accountId = AccountId(account.id)
        val screenNameWIN = ScreenNameWIN(ScreenName(account.userName), InstanceName(instanceName))
        // The account is stored in the repository and made the current one in preferences, with
        // the same id, name, token and client id.
        accountRepository.addNewAccount(accountId, screenNameWIN.screenName, screenNameWIN.instanceName, accessToken, "", clientId)
        accountProvider.saveCurrentAccountToSharedPreferences(accountId, screenNameWIN, accessToken, "", clientId)
        // a client made with an earlier token of this account must not be reused
        TPConfig.clearMastodonClientsCache()
        return screenNameWIN
    }

    /**
     * Built without a token for the app endpoints and with one for the account's own calls. The
     * instance name goes to the builder unchanged.
     */
    private fun newClient(accessToken: String?): MastodonClient =
        MastodonClient.Builder(instanceName, MstConstants.sOkHttpClientBuilder, MstConstants.sGson)
            .apply { accessToken?.let { accessToken(it) } }
            .build()

    /**
     * Logs the error and shows the not-an-instance message followed by the exception's message, if
     * any. It then returns to BeforeRequest, so a later onCreate starts over.
     */
    private fun fail(e: Exception) {
        logger.ee(e)
        MyToast.show(this, getString(R.string.not_to_be_an_instance_of_mastodon) + "\n" + (e.message ?: ""))
        viewModel.mState.value = MyState.BeforeRequest
    }

    companion object {
        private const val EXTRA_INSTANCE_NAME = "INSTANCE_NAME"

        fun createIntent(context: Context, instanceName: String): Intent =
            Intent(context, MstOAuthActivity::class.java).putExtra(EXTRA_INSTANCE_NAME, instanceName)

        @JvmStatic
        fun onButtonClick(activity: MstOAuthActivity, view: View) {
            // Views with other ids are ignored. The close button ends the activity as canceled
            // without changing the view model's state.
            when (view.id) {
                R.id.authorize_button -> activity.openAuthorizePage()
                R.id.close_button -> {
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.finish()
                }
            }
        }
    }
}
