package com.fennoria.shared_core

import android.content.Context
import com.fennoria.shared_api.ActivityProvider

/**
 * Implemented by the Application: what shared code needs from the main screen's module.
 */
interface MainActivityProvider {
    val activityProvider: ActivityProvider

    /**
     * Starts the Twitter authorization in the external browser; forDM asks for direct-message
     * access too.
     */
    fun startOAuthWithExternalBrowser(context: Context, forDM: Boolean)
}

/**
 * Throws ClassCastException unless the Application implements MainActivityProvider.
 */
fun Context.asMainActivityProvider(): MainActivityProvider {
    return applicationContext as MainActivityProvider
}
