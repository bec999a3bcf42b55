package com.fennoria.core

import com.fennoria.domain.IconSize

/**
 * Constants of the program, and the time the start-up logs measure from.
 */
object C {
    /**
     * Set when this object is first touched at start, and again when the user leaves with BACK
     * (MainActivityKeyDispatcher), so "startupseq" logs show the time since the last start.
     */
    var sStartedAt: Long = System.currentTimeMillis()

    val PROFILE_SWITCH_ICON_SIZE_DIP = IconSize(24)

    /**
     * The link to the whole tweet that Twitter appends to truncated text.
     */
    val WEB_TWITTER_LINK_URL_REGEX = Regex("^https?://(mobile\\.)?twitter\\.com/i/web/status/[0-9]+")
}
