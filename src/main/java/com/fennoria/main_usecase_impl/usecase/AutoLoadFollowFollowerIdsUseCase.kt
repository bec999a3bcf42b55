/*
 * Loads the repository from AppCache.getFollowFollowerIdsRepository for the main account with the
 * same skip rules as the other auto-load use cases, then asks tp.updateAllTabs to redraw when the
 * load returns true. Whether that redraw happens depends on the current pane type and the
 * showMutualIcon setting.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay

class AutoLoadFollowFollowerIdsUseCase(
    private val tp: FennoRiaInterface,
) {
    private val logger: MyLogger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean) {
        val account = tp.accountProvider.mainAccountId

        if (account.isDefaultAccountId()) {
            logger.dd("未認証なので実行しない")
            return
        }

        logger.dd("start: account[$account], forceReload[$forceReload]")
        val targetRepo = AppCache.getFollowFollowerIdsRepository(account)
        if (targetRepo.isLoaded && !forceReload) {
            logger.dd("既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)")
            return
        }

        delay(200L)

        val result = targetRepo.loadAsync(forceReload)
        logger.dd("loaded[$result]")
        // A false result, or any early return above, never triggers a redraw.
        if (result) {
            // 新規読み込み完了
            when (tp.viewModel.currentPaneType) {
                // These seven pane types always redraw after a successful load; every other pane
                // type redraws only while TPConfig.showMutualIcon.value is true.
                PaneType.TW_FOLLOW,
                PaneType.TW_FOLLOWER,
                PaneType.TW_SEARCH_USER,
                PaneType.TW_BLOCKS,
                PaneType.TW_LIST_MEMBER,
                PaneType.TW_LIST_SUBSCRIBERS,
                PaneType.TW_RT_USERS,
                -> {
                    // リスト系画面表示中はすべての画面を更新
                    tp.updateAllTabs()
                }
                else -> {
                    // リスト系以外でも相互フォローアイコン表示設定だったら画面を更新
                    if (TPConfig.showMutualIcon.value) {
                        tp.updateAllTabs()
                    }
                }
            }
        }
    }
}
