/*
 * Entry screen for adding an account. Each of three buttons starts a login activity through one
 * shared result launcher, and a companion LiveData drives an optional message banner. The button
 * listeners forward clicks to @JvmStatic functions in the companion, which call back into the
 * activity. The Twitter login intent comes from ActivityProvider, with the callback URL from the
 * launching intent or the flavor's default. Any result code other than RESULT_OK leaves the screen
 * open for another try.
 */
package com.fennoria.login.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.login.databinding.ActivityLoginBinding
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.domain.RemoteMessage
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * The first screen without an account: Twitter login (the kit's button, or the browser with a
 * forced login) and Mastodon login. A login that ends with RESULT_OK has saved the account and
 * opened the main screen, so this screen only closes.
 */
class LoginActivity : AppCompatActivity() {
    private val logger = MyLogger("")
    private val activityProvider: ActivityProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    lateinit var binding: ActivityLoginBinding
    /**
     * The launcher is registered at construction, before onCreate, as the result API requires. The
     * Twitter and Mastodon logins both launch through it.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), LoginActivityResultListener(this))

    /**
     * The URL is read at each login. An intent without the extra, such as one not built by
     * createIntent, falls back to the flavor's callback URL.
     */
    private val callbackUrl: String
        get() = intent.getStringExtra(EXTRA_CALLBACK_URL) ?: flavorConstants.twitterCallbackUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loginButton.setOnClickListener(LoginButtonClickListener(this))
        binding.loginViaBrowserButton.setOnClickListener(LoginViaBrowserButtonClickListener(this))
        binding.loginToMastodonButton.setOnClickListener(LoginToMastodonButtonClickListener(this))

        // The observer is bound to this activity's lifecycle. LiveData passes it the current
        // value, possibly the empty one, once the activity starts, and the banner is set up from
        // that value.
        remoteMessage.observe(this, LoginObserver { message: Any? -> showRemoteMessage(message as RemoteMessage?) })
    }

    private fun startTwitterLogin(forceLogin: Boolean) {
        logger.ii("twitter login, force[$forceLogin]")
        // The force flag and the callback URL both go into the intent that ActivityProvider
        // builds.
        loginLauncher.launch(activityProvider.createOAuthActivityIntent(this, forceLogin, callbackUrl))
    }

    private fun showRemoteMessage(message: RemoteMessage?) {
        // A null message, or one with no entry for this package, hides the banner and skips the
        // rest.
        val entry = message?.getApplicationEntry(flavorConstants.myPackageName)
        binding.remoteMessageArea.visibility = if (entry == null) View.GONE else View.VISIBLE
        if (entry == null) return
        binding.remoteMessageArea.setBackgroundColor(entry.getColorOfLevel())
        binding.remoteMessageTicker.text = entry.ticker
        // The listener is replaced on each change, so the dialog always shows the newest entry's
        // detail.
        binding.remoteMessageDetailButton.setOnClickListener(RemoteMessageClickListener(entry, this))
    }

    companion object {
        private const val EXTRA_CALLBACK_URL = "CallbackUrl"

        /**
         * The message of the app's maker shown above the buttons (none until one is set).
         */
        val remoteMessage = MutableLiveData(RemoteMessage.getEmptyValue())

        fun createIntent(context: Context, callbackUrl: String): Intent =
            Intent(context, LoginActivity::class.java).putExtra(EXTRA_CALLBACK_URL, callbackUrl)

        @JvmStatic
        fun handleActivityResult(activity: LoginActivity, result: ActivityResult) {
            activity.logger.ii("login result[${result.resultCode}]")
            // Cancel or failure keeps this screen, so the user can pick another way to log in.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.finish()
            }
        }

        /**
         * The kit's login button: the login of the app's own key.
         */
        @JvmStatic
        fun onLoginButtonClick(activity: LoginActivity, view: View) {
            activity.startTwitterLogin(false)
        }

        /**
         * Login in the browser, asking for the account even when the browser is logged in.
         */
        @JvmStatic
        fun onLoginViaBrowserButtonClick(activity: LoginActivity, view: View) {
            activity.startTwitterLogin(true)
        }

        @JvmStatic
        fun onLoginToMastodonButtonClick(activity: LoginActivity, view: View) {
            activity.loginLauncher.launch(activity.activityProvider.createLoginToMastodonActivityIntent(activity))
        }

        @JvmStatic
        fun onObservedChanged(callback: Function1<Any?, Unit>, value: Any?) {
            // The observed value is passed straight to the callback given at observe time.
            callback(value)
        }

        @JvmStatic
        fun onRemoteMessageClick(entry: RemoteMessage.RemoteMessageEntry, activity: LoginActivity, view: View) {
            // The dialog shows the entry's detail, and its OK button only dismisses it.
            AlertDialog.Builder(activity)
                .setMessage(entry.detail)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
