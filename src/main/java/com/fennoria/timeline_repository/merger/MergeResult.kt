package com.fennoria.timeline_repository.merger

import com.fennoria.shared_core.util.UsedPagerType

/**
 * What a merge changed in the list: the first and last index touched, the direction the request
 * was handled as, and the fetched items given to the merge.
 */
data class MergeResult<T>(
    val insertStartIndex: Int,
    val lastInsertedItemIndex: Int,
    val usedPagerType: UsedPagerType,
    val newTweets: List<T>,
)
