package com.fennoria.shared_core.util

/**
 * Which way a pager fetches: newest first (initial load or newer tweets), or older ones (the next
 * page or a gap).
 */
enum class PagerType {
    InitialOrFollowing,
    PreviousOrGap,
    Unknown,
}
