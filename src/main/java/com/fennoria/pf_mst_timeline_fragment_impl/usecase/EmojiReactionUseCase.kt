/*
 * Adds or removes an emoji reaction on a Mastodon status for one account and tells the caller
 * whether it worked. startAsync runs doAddFavorite on the IO dispatcher inside the fragment's
 * network-loading wrapper. addReaction decides between a put and a delete request. Each request is
 * recorded through lastMastodonRequestDelegate.withProfile. Failures are logged and rethrown.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class EmojiReactionUseCase(
    private val f: MstTimelineFragment,
    private val status: Status,
    private val emojiName: String,
    private val addReaction: Boolean,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger = f.logger

    /**
     * Returns true once the request finishes; it never returns false, because each exception is
     * logged (MastodonException as a warning, others as errors) and then rethrown.
     */
    suspend fun startAsync(): Boolean {
        try {
            logger.dd("start")
            FragmentCoroutineUtil.networkLoading(f) {
                // backgroundの処理
                withContext(Dispatchers.IO) {
                    doAddFavorite(Mastodon4jUtil.getMastodonClient(accountIdWIN, logger))
                }
            }
            logger.dd("done, start after logic")
            // yield lets other coroutines run and throws if this coroutine was cancelled, before
            // true is returned.
            yield()
            return true
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e // 失敗
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e // 失敗
        }
    }

    /**
     * The status id comes from getBoostedStatusOrStatus rather than from status.id directly.
     */
    private suspend fun doAddFavorite(client: MastodonClient) {
        if (addReaction) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/putEmojiReaction", "putEmojiReaction") {
                client.statuses.putEmojiReaction(status.getBoostedStatusOrStatus().id, emojiName)
            }
        } else {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/deleteEmojiReaction", "deleteEmojiReaction") {
                client.statuses.deleteEmojiReaction(status.getBoostedStatusOrStatus().id, emojiName)
            }
        }
    }
}
