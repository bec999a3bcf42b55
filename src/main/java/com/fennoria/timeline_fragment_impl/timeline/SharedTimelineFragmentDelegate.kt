/*
 * Guards the first DB load of a pager fragment. The load is skipped when dbLoadState is Preparing,
 * Running or Done, or when no account is logged in. The current fragment loads at once. Any other
 * fragment is marked Preparing and loads after 300 ms, but only if its state is still Preparing
 * then.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.timeline_fragment_impl.DBLoadState
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

/**
 * Fragment で共有する処理
 *
 * - [startInitialDBLoader] DBロード処理
 */
class SharedTimelineFragmentDelegate(
    private val f: PagerFragmentImpl,
) : KoinComponent {

    internal val logger: MyLogger by lazy {
        f.logger
    }

    // 初回DBロード
    fun startInitialDBLoader(dbLoadState: DBLoadState, doStartInitialDBLoader: () -> Unit) {
        // Resets the Preparing mark to NotYet before the callback runs on the delayed path.
        fun setNotYetAndStartInitialDBLoader() {
            dbLoadState.setNotYet()
            doStartInitialDBLoader()
        }

        // 重複読み込み禁止
        when (dbLoadState.state) {
            DBLoadState.State.Preparing -> {
                logger.dd("DBロード予約中なのでロードキャンセル")
                return
            }

            DBLoadState.State.Running -> {
                logger.dd("DBロード中なのでロードキャンセル")
                return
            }

            DBLoadState.State.Done -> {
                logger.dd("DBロード済みなのでロードキャンセル")
                return
            }

            else -> {}
        }

        // 未認証ならロードしない
        if (f.accountProvider.isAlreadyLogin().not()) {
            logger.dd("未認証なのでDBロードしない")
            return
        }

        if (f.isCurrentFragment) {
            logger.dd("遅延なしでDBローダー開始")
            doStartInitialDBLoader()
        } else {
            // While Preparing, further calls return early through the duplicate check above.
            dbLoadState.setPreparing()
            logger.dd("CurrentFragmentではないので遅延する: preparing doStartInitialDBLoader")

            // 遅延実行
            f.viewLifecycleOwner.lifecycleScope.launch {
                // The wait runs in the view lifecycle scope, so destroying the view cancels it and
                // leaves the state Preparing.
                delay(300)
                // Any state change during the 300 ms, for example a load started by another route,
                // skips the delayed load.
                if (dbLoadState.state == DBLoadState.State.Preparing) {
                    setNotYetAndStartInitialDBLoader()
                } else {
                    logger.dd("cancel [$dbLoadState]")
                }
            }
        }
    }

}
