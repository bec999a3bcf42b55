/*
 * The getter returns the launcher icon resource on every call.
 */
package com.fennoria.core.util

import com.fennoria.core.R

class NewTweetNotificationIconRepository {
    val currentIconResId: Int
        get() = R.drawable.ic_launcher
}
