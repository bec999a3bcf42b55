package com.fennoria.main

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat

/**
 * Hands out the analytics of the edition.
 */
interface FirebaseAnalyticsInstanceProvider {
    fun getInstance(context: Context): FirebaseAnalyticsCompat
}
