/*
 * Drives the OAuth 2.0 authorization prompts for the account shown in a TimelineFragment's tab,
 * reading the account repository, logger, launcher and providers through the fragment it wraps. It
 * can offer authorization in three ways: a snackbar when the tab account has no OAuth 2.0 info, a
 * confirmation dialog after a 400 or 401 TwitterException, and a dialog when the authorized
 * account differs from the tab's account. Each of these paths launches the OAuth 2.0 activity only
 * through startOAuth2Activity, using the fragment's oauth2ActivityLauncher. The fragment must be
 * attached, because requireContext throws otherwise.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLogger
import twitter4j.TwitterException

class OAuth2Presenter(private val timelineFragment: TimelineFragment) {
    val logger: MyLogger = timelineFragment.logger

    /**
     * The message joins the localized prompt, a separator and the exception text. Pressing OK
     * first stores null OAuth2 info for the tab account and only then starts the activity, so the
     * account counts as unauthorized before the new flow begins.
     */
    private fun showReauthOAuth2ConfirmDialog(e: TwitterException) {
        val context = timelineFragment.requireContext()
        val msg = timelineFragment.getString(R.string.failed_to_authorize_to_twitter_and_confirm_to_reauthorize) +
            "\n\n----\n" + e.message
        createIconAlertDialogBuilderFromIconProvider(context).apply {
            setMessage(msg)
            setPositiveButton(com.fennoria.shared_core.R.string.common_ok) {
                timelineFragment.accountRepository.updateAccountOAuth2Info(timelineFragment.tabAccountId, null)
                startOAuth2Activity()
            }
            setNegativeButton(com.fennoria.shared_core.R.string.common_cancel)
            val user = timelineFragment.accountRepository.getAccountByAccountId(timelineFragment.tabAccountId.withTwitterInstance)?.screenName // アカウント取得
            this.setTitle("@$user")
            FragmentUtil.createDialogAndShowDialogWithUserIcon(this, user!!.withTwitterInstance, timelineFragment)
        }
    }

    /**
     * The intent comes from the fragment's activityProvider, so any result returns through the
     * fragment's oauth2ActivityLauncher and not through this class.
     */
    private fun startOAuth2Activity() {
        val context = timelineFragment.requireContext()
        val intent = timelineFragment.activityProvider.createOAuth2ActivityIntent(context)
        timelineFragment.oauth2ActivityLauncher.launch(intent)
    }

    /**
     * Unlike the reauthorization dialog, OK here restarts authorization without clearing the
     * stored OAuth2 info. The new screen name is the first format argument and the current one is
     * the second.
     */
    fun showMisAccountAuthDialog(newScreenName: String) {
        val context = timelineFragment.requireContext()
        val currentAccountScreenName = timelineFragment.accountRepository.getAccountByAccountId(timelineFragment.tabAccountId.withTwitterInstance)?.screenName // アカウント取得
        val msg = timelineFragment.getString(R.string.authorized_account_not_match_to_current_account, newScreenName, currentAccountScreenName)
        createIconAlertDialogBuilderFromIconProvider(context).apply {
            setMessage(msg)
            setPositiveButton(com.fennoria.shared_core.R.string.common_ok) {
                startOAuth2Activity()
            }
            setNegativeButton(com.fennoria.shared_core.R.string.common_cancel)
            setTitle("@$currentAccountScreenName")
            FragmentUtil.createDialogAndShowDialogWithUserIcon(this, currentAccountScreenName!!.withTwitterInstance, timelineFragment)
        }
    }

    /**
     * Returns false when there is no tab account or it already has OAuth2 info. It returns true
     * when the token is missing, and the snackbar's action button then starts the activity.
     */
    fun showOAuth2RequestSnackBarIfNoToken(): Boolean {
        val tabAccount: TPAccount = timelineFragment.pagerFragmentViewModel.tabAccount ?: return false
        if (tabAccount.hasOAuth2Info) return false

        logger.dd("OAuth 2.0 PKCE トークンなし")
        timelineFragment.fennoRiaActivity?.let { appProvider ->
            val text = timelineFragment.getString(R.string.require_authorization_for_bookmark)
            appProvider.showSnackbar(null,
                text,
                timelineFragment.getString(R.string.authorize)) {
                startOAuth2Activity()
            }
        }
        // Still true when fennoRiaActivity is null and no snackbar could be shown.
        return true
    }

    // トークンエラーの時はトークン更新ダイアログ表示、それ以外の場合は共通エラーメッセージ表示
    fun showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(ex: Throwable) {
        // Only Twitter4J status codes 400 and 401 count as token errors. A 429 TwitterException or
        // any other Throwable falls through to the common error toast.
        if (ex is TwitterException && (ex.statusCode == 400 || ex.statusCode == 401)) {
            showReauthOAuth2ConfirmDialog(ex)
            return
        }

        CoroutineUtil.showCommonTwitterErrorMessageToast(timelineFragment.activity, ex)
    }
}
