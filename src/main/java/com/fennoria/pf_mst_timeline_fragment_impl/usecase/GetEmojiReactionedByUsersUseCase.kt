/*
 * Fetches, on the IO dispatcher, the accounts that reacted with emoji to a status, using a
 * Mastodon client built for the given account.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReactionedAccount

class GetEmojiReactionedByUsersUseCase {
    val logger = MyLogger("")

    suspend fun getEmojiReactionedByUsers(accountIdWIN: AccountIdWIN, statusId: Long): List<EmojiReactionedAccount> {
        return withContext(Dispatchers.IO) {
            val items = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger).statuses.getEmojiReactionedByUsers(
                statusId
            ).execute()
            // When part is empty, a new empty list is returned instead of part itself.
            if (items.part.isEmpty()) {
                listOf()
            } else {
                items.part
            }
        }
    }
}
