/*
 * Chooses whether drafts, posting history or both are listed; the stored string equals the entry
 * name.
 */
package com.fennoria.domain

enum class DraftFilter(val rawValue: String) {
    DraftAndTweetHistory("DraftAndTweetHistory"),
    DraftOnly("DraftOnly"),
    TweetHistoryOnly("TweetHistoryOnly"),
    ;

    companion object {
        fun fromString(value: String?): DraftFilter {
            // Null or unknown strings select both lists.
            return values().find { it.rawValue == value } ?: DraftAndTweetHistory
        }
    }

    override fun toString(): String {
        return rawValue
    }
}
