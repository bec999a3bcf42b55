/*
 * Paging parameters: a result count plus since and until ids, both defaulting to -1.
 */
package com.fennoria.domain

data class ModernPager(
    val maxResults: Int,
    val sinceId: Long = -1,
    val untilId: Long = -1,
)
