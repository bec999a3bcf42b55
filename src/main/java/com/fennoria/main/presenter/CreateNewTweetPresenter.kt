/*
 * Opens a compose screen for a new post, prefilled with the query of the current search timeline
 * tab when there is one. For one edition type the text goes to the official app's compose screen
 * after a confirmation. Otherwise a toot compose intent is built for another edition type or for a
 * Mastodon tab, and a tweet compose intent for everything else. The activity is then started and
 * the cancel task is called.
 */
package com.fennoria.main.presenter

import android.content.Intent
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.SearchTimelineFragmentInterface
import jp.quasatro.util.MyLogger

class CreateNewTweetPresenter(private val tp: FennoRiaInterface) {
    private val logger: MyLogger = tp.logger

    /**
     * Returns null unless the current fragment is a search timeline, and then no body extras are
     * added.
     */
    private fun gatherBodyText(): String? {
        val stf = tp.getCurrentFragmentAs(SearchTimelineFragmentInterface::class.java)
        return stf?.searchText
    }

    fun createNewTweet(fragment: PagerFragment?) {
        val text = gatherBodyText()
        logger.dd("text[$text]")
        val editionType = tp.viewModel.editionType
        // Here a null text is passed on as an empty string.
        if (editionType.isついぺんリサーチ) {
            OpenOfficialAppPresenter(tp, tp.logger)
                .openTwitterAppComposeActivityWithConfirm(text ?: "")
        } else {
            val intent: Intent
            if (editionType.isぞーぺん ||
                fragment?.pagerFragmentViewModel
                        ?.tabAccountInstanceName?.isMastodon() == true) {
                logger.dd("tp.viewModel.currentPaneAccountIdWIN[" + tp.viewModel.currentPaneAccountIdWIN + "]")

                val isVirtualAccountTab = fragment?.pagerFragmentViewModel?.isVirtualAccount == true

                // On a virtual account tab the main account is the target; on any other tab it is
                // the current pane's account.
                val targetAccountWin = if (isVirtualAccountTab) {
                    tp.viewModel.accountProvider.mainAccountIdWIN
                } else {
                    tp.viewModel.currentPaneAccountIdWIN
                }

                intent = tp.activityProvider.createTootComposeActivityIntent(tp, targetAccountWin)
            } else {
                intent = tp.activityProvider
                    .createTweetComposeActivityIntent(tp, tp.viewModel.currentPaneAccountIdOrDefault)
            }
            // The cursor extras span the whole text, e.g. start 0 and end 5 for a five-character
            // query.
            text?.let {
                intent.putExtra("BODY", it)
                intent.putExtra("INIT_CURSOR_START", 0)
                intent.putExtra("INIT_CURSOR_END", it.length)
            }
            tp.startActivity(intent)
            tp.viewModel.cancelTask.call()
        }
    }

}
