/*
 * Checks, after a short delay, whether a new direct message has arrived for the tab's account and
 * notifies the user about it. start checks the network and then fetches only the newest DM through
 * TPCoroutineUtil.runWithTwitterInstance. Its UI step passes that DM to checkDMTopDataId and then
 * signals an unread-count refresh. checkDMTopDataId compares the DM id with the top DM id stored
 * in NotificationData. Older messages and the account's own messages only mark the DM thread list
 * pane as loaded. A newer incoming one flags a forced DM reload and may show a notification.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationConfig
import com.fennoria.core.NotificationData
import com.fennoria.core.usecase.NotificationDelegate
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException

class NewDMTopDataLoader(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val context: Context
) : KoinComponent {
    /**
     * Koin resolves this lazily on first use, so the logger declared below is already set by the
     * time it is passed as a parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    val logger = pagerFragmentViewModel.logger

    suspend fun checkDMTopDataId(context: Context, dataId: Long, data: DirectMessage) {
        val notificationData = NotificationData.of(pagerFragmentViewModel.tabAccountIdWIN, logger)
        logger.dd("[$dataId][${notificationData.dmTopDataId}]")
        // Higher ids count as newer. With a stored top id of 100, a DM with id 100 or lower counts
        // as already seen. A DM with id 105 is new unless the tab's account sent it.
        if (dataId <= notificationData.dmTopDataId ||
            Twitter4JUtil.isSentFromMe(context, pagerFragmentViewModel.tabAccountIdWIN.accountId, data)) {

            mainActivityViewModel.setLastLoadedTimeTo.value = PaneType.TW_DM_EVENT_THREAD_LIST
        } else {
            logger.ii("found new DM[${dataId}][${notificationData.dmTopDataId}]")

            // Only this flag is set here, and this method does not advance the stored top id.
            notificationData.forceReloadDMAfterNextDBLoad = true
            // 通知
            showNewDMNotificationIfPrefEnabled(context, data)
        }
    }

    private suspend fun showNewDMNotificationIfPrefEnabled(context: Context, dm: DirectMessage) {
        // Skipped entirely when DM notifications are turned off in NotificationConfig.
        if (NotificationConfig().showDmNotification) {
            NotificationDelegate(logger, context)
                    .showNewDMNotification(dm, rawDataRepository)
        }
    }

    @Throws(TwitterException::class)
    fun getNewDirectMessage(twitter: Twitter): ResponseList<DirectMessage>? {
        logger.dd("start")

        // Runs the request through withProfile under the name getDirectMessages as a non-streaming
        // call. The count of 1 asks for only the newest message.
        val result = pagerFragmentViewModel.lastTwitterRequestDelegate
            .withProfile<DirectMessageList?>(
                null,
                "getDirectMessages",
                useStreamingApi = false
            ) {
                twitter.getDirectMessages(1)
            }
        // A null result is logged and returned as null, which the UI step treats as nothing found.
        if (result == null) {
            logger.i("result is null")
            return null
        }
        return result
    }

    fun start() {
        mainActivityViewModel.viewModelScope.launch {
            // 500ms遅延させる
            delay(500)

            // 最新一件のみ取得して未読DMの件数を確認する
            if (!NetworkUtil.isNetworkAvailable(context)) {
                // Ending here also skips the unread-count signal that the UI step would send.
                logger.ww("network unavailable")
                return@launch
            }

            // The fetch runs as the lightweight action and its result goes to uiAction. The
            // unread-count signal in uiAction fires whether or not a DM was found.
            TPCoroutineUtil.runWithTwitterInstance(
                    context = context,
                    logger = logger,
                    targetAccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    accountHolderHash = null,
                    forceShowLog = false,
                    lightweightTwitterAction = { getNewDirectMessage(it) },
                    uiAction = { result, _ ->
                        logger.dd("size[${result?.size ?: "-"}]")

                        if (result != null && result.size >= 1) {
                            // Only the first element is examined. With a count of 1, that is the
                            // single newest DM.
                            val dm = result[0]

                            val dataId = dm.id
                            checkDMTopDataId(context, dataId, dm)
                        }

                        // Tab/Drawerの未読数更新
                        mainActivityViewModel.unreadCountUpdated.call()
                    }
            )
        }
    }
}
