package com.fennoria.shared_core

import com.fennoria.domain.AutoUpdaterFetchResult

private const val SHORT_TITLE_LENGTH = 10

/**
 * The tab title cut to 10 characters, for log lines.
 */
val AutoUpdaterFetchResult.shortTitle: String
    get() = if (title.length <= SHORT_TITLE_LENGTH) title else title.take(SHORT_TITLE_LENGTH) + "…"
