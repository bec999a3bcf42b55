package com.fennoria.core.util

/**
 * The link under a poll that shows its votes so far: a tap on it is handled by the row, never as
 * a web link.
 */
object PollsDelegate {
    private const val POLL_PROGRESS_URL_PREFIX = "fennoria-poll-progress://"

    fun isPollProgressUrl(url: String): Boolean = url.startsWith(POLL_PROGRESS_URL_PREFIX)
}
