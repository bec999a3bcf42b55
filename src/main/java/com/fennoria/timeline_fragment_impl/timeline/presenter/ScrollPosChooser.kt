/*
 * Decides where the timeline scrolls after fetching tweets. When gap tweets were fetched and
 * either the caller forces confirmation or the setting is ConfirmEachTime, it suspends on a Top or
 * Bottom dialog. In every other case it returns a configured value at once. A null result means
 * the dialog was cancelled.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.timeline_fragment_impl.R
import g3.PauseIcon
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScrollPosChooser(private val context: Context) {
    suspend fun getOrSelectByDialog(hasGap: Boolean, type: PagerType, alwaysConfirm: Boolean): ScrollPosAfterFetch? {
        // ダイアログ
        if (hasGap && (alwaysConfirm || TPConfig.scrollPosAfterAcquiredGapTweets == ScrollPosAfterFetch.ConfirmEachTime)) {
            // The coroutine stays suspended until one of the menu items or the cancel listener
            // resumes it. Cancelling resumes it with null.
            return suspendCoroutine { cont ->
                createIconAlertDialogBuilderFromIconProvider(context).apply {
                    setTitle(R.string.config_scroll_pos_after_acquired_gap)

                    addMenu(R.string.config_scroll_pos_after_acquired_gap_top, PauseIcon.CHEVRON_SMALL_UP) {
                        cont.resume(ScrollPosAfterFetch.Top)
                    }
                    addMenu(R.string.config_scroll_pos_after_acquired_gap_bottom, PauseIcon.CHEVRON_SMALL_DOWN) {
                        cont.resume(ScrollPosAfterFetch.Bottom)
                    }
                    setOnCancelListener {
                        cont.resume(null)
                    }
                }.show()
            }
        }

        // ダイアログを出さない場合
        // GAP: 「GAP位置」用の設定値を返す
        // GAPなし: type により「新着位置へ」(InitialOrFollowing)または「トップへ」
        return if (hasGap) {
            TPConfig.scrollPosAfterAcquiredGapTweets
        } else {
            // Example: if hasGap is false and the type is anything other than InitialOrFollowing,
            // the result is always Top, whatever the new-tweets setting is.
            if (type == PagerType.InitialOrFollowing) {
                TPConfig.scrollPosAfterAcquiredNewTweets
            } else {
                ScrollPosAfterFetch.Top
            }
        }
    }
}
