package com.fennoria.domain

/**
 * account_tab_info のタブID(tabid)
 */
data class TabId(val value: Long) {
    /**
     * Prints the bare number, so it can go straight into log lines and JSON keys.
     */
    override fun toString() = value.toString()
}
