package com.fennoria.periodic_job_api

import com.fennoria.domain.AccountIdWIN
import java.util.HashMap
import twitter4j.Status

/**
 * Elapsed time plus, per account, the latest Status found for it.
 */
data class ReplyUpdateResult(
    val elapsed: Long,
    val accountIdToLatestTweetMap: HashMap<AccountIdWIN, Status?>
)
