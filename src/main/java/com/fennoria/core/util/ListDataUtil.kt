package com.fennoria.core.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData

/**
 * The number of rows that are not a pinned tweet.
 */
fun List<ListData>.countExcludePinnedTweet(): Int = count { (it as? StatusListData)?.pinnedTweet != true }
