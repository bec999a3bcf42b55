/*
 * Runs one Twitter lookup on the IO dispatcher for the given ids. An empty id array returns an
 * empty list without making a request.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status

/**
 * Several tweets by id in one lookup, newest first.
 */
class MultiStatusRepository(private val logger: MyLogger) {

    suspend fun getAsync(ids: Array<Long>, accountId: AccountId): List<Status> = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext emptyList()
        val statuses = Twitter4JUtil.getTwitterInstance(accountId).lookup(*ids.toLongArray())
        logger.dd("lookup ${ids.size} ids -> ${statuses.size} statuses")
        // The result is sorted here whatever order the lookup returns. For example, statuses with
        // ids 5, 9, 7 come back as 9, 7, 5.
        statuses.sortedByDescending { it.id }
    }
}
