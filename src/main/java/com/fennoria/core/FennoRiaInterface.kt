package com.fennoria.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.SavedStateViewModelFactory
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.main.FennoRiaAdDelegate
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.util.isNotMainAccountId
import com.fennoria.timeline_fragment_api.PagerFragment
import com.google.android.material.snackbar.Snackbar
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * The main screen as its pages and presenters see it.
 */
abstract class FennoRiaInterface : AppCompatActivity() {
    abstract val logger: MyLogger

    /**
     * The same instance that the pages get with activityViewModels.
     */
    val viewModel: MainActivityViewModelImpl by viewModels { SavedStateViewModelFactory(application, this) }

    val activityProvider: ActivityProvider by inject()
    val mainUseCaseProvider: MainUseCaseProvider by inject()

    @JvmName("getMainUseCaseProviderFun")
    fun getMainUseCaseProvider(): MainUseCaseProvider = mainUseCaseProvider
    val accountProvider: AccountProvider by inject()
    val accountRepository: AccountRepository by inject()
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    protected val adDelegate: FennoRiaAdDelegate by inject()
    private val editionDetector: EditionDetector by inject()

    /**
     * True between onResume and onPause.
     */
    var mIsForeground = false

    /**
     * Opens another main screen (a user, a tweet, a search...) on top of this one.
     */
    val timelineLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            logger.dd("timeline closed: result[${it.resultCode}]")
        }

    val isSubscriptionOnlyFunctionPermitted: Boolean
        get() = adDelegate.hasSubscription()

    fun getFennoRiaEdition(): FennoRiaEdition = editionDetector.getFennoRiaEdition(isSubscriptionOnlyFunctionPermitted)

    override fun onResume() {
        super.onResume()
        mIsForeground = true
    }

    override fun onPause() {
        mIsForeground = false
        super.onPause()
    }

    /**
     * Makes every page again, so each shows the current settings.
     */
    abstract fun updateAllTabs()

    abstract fun showAppBarLayoutToolbar(show: Boolean)

    /**
     * The page on screen, when it is a T.
     */
    abstract fun <T> getCurrentFragmentAs(clazz: Class<T>): T?

    /**
     * Redraws the rows of the page on screen only (a pinch zoom in progress).
     */
    fun updateCurrentTabOnly() {
        getCurrentFragmentAs(PagerFragment::class.java)?.notifyListDataChanged()
    }

    fun mySetTitleRaw(title: String, subtitle: String?) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
    }

    /**
     * A browser that offers Custom Tabs is installed (links then get the URL sub menu too).
     */
    val isEnableChromeCustomTabs: Boolean
        get() = CustomTabsClient.getPackageName(this, null) != null

    /**
     * Opens the URL in a Custom Tab; false when no browser offers one (the caller then opens it
     * another way).
     */
    fun openBrowserWithChromeCustomTabs(url: String): Boolean {
        if (!isEnableChromeCustomTabs) return false
        return try {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
            true
        } catch (e: ActivityNotFoundException) {
            MyLog.e(e)
            false
        }
    }

    /**
     * Nothing for a null URL (a media URL not resolved).
     */
    fun openExternalBrowser(url: String?) {
        url ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            MyLog.e(e)
        }
    }

    /**
     * A snackbar while the screen is in front, else a toast. A message about an account other than
     * the main one starts with that account's screen name.
     */
    fun showSnackbarOrToast(accountIdWIN: AccountIdWIN?, message: String) {
        val account = accountIdWIN?.takeIf { it.isNotMainAccountId() }?.let { accountRepository.getAccountByAccountId(it) }
        val text = if (account != null) "@${account.screenName}: $message" else message
        if (mIsForeground) {
            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showSnackbarOrToast(accountIdWIN: AccountIdWIN?, @StringRes messageId: Int) {
        showSnackbarOrToast(accountIdWIN, getString(messageId))
    }

    /**
     * A long snackbar with one action; the drawable, if any, goes before the message.
     */
    fun showSnackbar(drawable: Drawable?, message: String, actionLabel: String, action: () -> Unit) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setAction(actionLabel) { action() }
        drawable?.let {
            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                .setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
        }
        snackbar.show()
    }

    /**
     * Opens the user's timeline (or profile) for the account of the current tab.
     */
    fun showUser(screenNameWIN: ScreenNameWIN, showProfile: Boolean) {
        startActivity(
            activityProvider.createMainActivityIntentForUser(this, viewModel.currentPaneAccountIdOrDefault, screenNameWIN.screenName, showProfile)
        )
    }
}
