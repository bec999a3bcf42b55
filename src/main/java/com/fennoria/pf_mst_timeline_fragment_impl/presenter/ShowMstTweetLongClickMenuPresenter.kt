/*
 * Shows the long-press menu for a Mastodon status, with scroll-to-top, scroll-to-bottom, an entry
 * for the posting application that opens its website, and, in debug mode, an entry labelled with
 * the id of `data` that opens the debug menu. `show` always returns true, even when no activity is
 * attached and nothing is shown. Unlike the tap menu, this dialog is not registered with the
 * fragment as its current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.domain.getScreenName
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class ShowMstTweetLongClickMenuPresenter(private val f: MstTimelineFragment) {
    fun show(data: Status, status: Status, account: Account?): Boolean {

        // ユーザ
        val profileScreenName = account?.getScreenName() ?: ""

        val activity = f.activity ?: return true
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // The title is set only for a non-null account, so the empty fallback screen name is never
        // shown.
        if (account != null) {
            builder.setTitle("@" + profileScreenName)
        }
        builder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) { f.onClickToolbarScrollToTopButton() }
        builder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) { f.onClickToolbarScrollToBottomButton() }

        // アプリ名
        status.application?.let { application ->
            builder.addMenu(application.name, TPIcons.app) {
                f.fennoRiaActivity?.openExternalBrowser(application.website)
            }
        }

        // The debug entry uses the id of `data`, while the application entry comes from `status`.
        if (TkConfig.debugMode.value) {
            builder.addMenu(f.getString(R.string.menu_debug) + ":" + data.id.toCommaSeparatedString, TPIcons.debugInfo) {
                ShowTootDebugMenuPresenter(f).showDebugMenu(data)
            }
        }

        val mDialog = builder.create()
        mDialog.show()
        return true
    }

}
