/*
 * Makes a liked-tweets pane on the home screen match the subscription-gated "liked order" setting.
 * If the pane's flag differs from that setting, the tab's stored records are deleted and the flag
 * is flipped on the pane info. The pane JSON is then rebuilt, the matching deck entry is updated
 * and saved, and the pager is told to refresh. The method suspends because the delete runs on the
 * IO dispatcher.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateLikedOrderFlagUseCase(
    private val f: TimelineFragment
) {

    val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel
    val paneInfo: PaneInfo = pagerFragmentViewModel.paneInfo
    val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun updateLikedOrderFlag() {
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        // いいね一覧以外、またはホーム以外は対象外
        if (paneInfo.type != PaneType.TW_LIKE || mainActivityViewModel.isHome().not()) {
            logger.dd("対象外")
            return
        }

        // 他人のいいね一覧は対象外
        if (paneInfo.param.screenName?.let { it != pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName } == true) {
            logger.dd("自分以外のいいね一覧なので対象外")
            return
        }

        // 定期購入データの「いいねした順」ONの場合は自動変換
        val inAppPurchaseLikedOrder = fennoRiaActivity.isSubscriptionOnlyFunctionPermitted && TPConfig.likedOrderLike.value
        val tabLikedOrder = paneInfo.param.isLikedOrder

        logger.dd("タブデータの「いいねした順」フラグ=${tabLikedOrder}, 定期購入[${fennoRiaActivity.isSubscriptionOnlyFunctionPermitted}], 設定[${TPConfig.likedOrderLike.value}]")

        // 定期購入とデータフラグが同じならなにもしない
        if (tabLikedOrder && inAppPurchaseLikedOrder) {
            return
        }
        // Only a mismatch goes on: tab false with setting true, or tab true with setting false.
        if (tabLikedOrder.not() && inAppPurchaseLikedOrder.not()) {
            return
        }

        // 定期購入とデータフラグが異なる

        val tabId = pagerFragmentViewModel.getTabIdOrCreate()
        // Without a tab id the deletion is skipped, but the flag is still flipped below.
        if (tabId != null) {
            logger.dd("いいね一覧削除")
            Stats.useDBAccess {
                withContext(Dispatchers.IO) {
                    fennoRiaActivity.databaseRepository.deleteOldTabRecords(tabId, -1L)
                }
            }
        }

        // いいね一覧データは定期購入設定と状態を合わせるので、Paneのデータ変更も必要
        paneInfo.param.isLikedOrder = tabLikedOrder.not()
        pagerFragmentViewModel.paneInfo.param.isLikedOrder = paneInfo.param.isLikedOrder
        pagerFragmentViewModel.recreatePaneInfoJson()

        // いいね一覧データは定期購入設定と状態を合わせるので、DeckTabsのデータ変更も必要
        mainActivityViewModel.deck.value.find {
            // Only the first TW_LIKE entry in the deck is changed, and only when this pane has no
            // screen name.
            it.type == PaneType.TW_LIKE && paneInfo.param.screenName == null
        }?.param?.isLikedOrder = paneInfo.param.isLikedOrder

        mainActivityViewModel.saveDeckIfHome()

        // ページャーのアダプタを更新
        mainActivityViewModel.notifyPagerDataSetChanged.call()

        logger.dd("フラグ変更：[${paneInfo.param.isLikedOrder}]")
    }
}
