package com.fennoria.login_mastodon

import c8.c_2

/**
 * Parsed from an entry's "info" object; short_description may be null.
 */
data class MstInstanceEntryInfo(
    @c_2("short_description")
    var short_description: String? = ""
)
