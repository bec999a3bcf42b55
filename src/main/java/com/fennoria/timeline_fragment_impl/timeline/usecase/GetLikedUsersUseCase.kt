/*
 * Fetches the users who liked a given status through the Twitter API v2, running the blocking call
 * on the IO dispatcher.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.User2
import twitter4j.v2

class GetLikedUsersUseCase {
    suspend fun getLikedUsers(accountId: AccountId, statusId: Long): List<User2> {
        return withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            val response = twitter.v2.getLikingUsers(
                statusId,
                userFields = "id,created_at,name,username,profile_image_url"
            )
            // When the response holds no users, emptyList() is returned instead.
            response.users.takeIf { it.isNotEmpty() } ?: emptyList()
        }
    }
}
