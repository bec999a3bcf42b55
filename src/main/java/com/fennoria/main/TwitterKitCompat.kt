package com.fennoria.main

import android.content.Context

/**
 * Sets up the Twitter sign-in kit of the editions that use it.
 */
interface TwitterKitCompat {
    fun setupTwitterKit(context: Context)
}
