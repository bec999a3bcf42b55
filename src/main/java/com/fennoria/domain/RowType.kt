/*
 * Maps each row kind to a fixed integer code, and fromInt turns a code back into its entry,
 * throwing for unknown codes.
 */
package com.fennoria.domain

enum class RowType(val rawValue: Int) {
    STATUS(0),
    DM(1),
    PAGER(2),

    DM_EVENT(8),
    DM_USER(9),
    DM_PAGER(10),
    TOKEN_PAGER(11),
    QUERY_PAGER(12),
    MODERN_PAGER(13),

    MST_STATUS(100),
    MST_PAGER(101),
    MST_NOTIFICATION(102),

    INVALID(-1),
    ;

    companion object {
        fun fromInt(ii: Int): RowType {
            val rawValue = values().find { it.rawValue == ii }
            if (rawValue != null) {
                return rawValue
            } else {
                throw IllegalStateException("invalid data $ii")
            }
        }
    }

    /**
     * Returns the code rather than the entry name, for example "101" for MST_PAGER.
     */
    override fun toString(): String {
        return rawValue.toString()
    }
}
