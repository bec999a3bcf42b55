package com.fennoria.shared_core.util

/**
 * How fetched tweets were merged into a list: at the top, after the last row, or into a gap.
 */
enum class UsedPagerType {
    InitialOrFollowing,
    Previous,
    Gap,
}
