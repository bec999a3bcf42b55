/*
 * Wraps the FirebaseAnalytics singleton for the given context in FirebaseAnalyticsCompatInstance,
 * so callers of this provider interface get a FirebaseAnalyticsCompat.
 */
package com.fennoria.main_kindle

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.main.FirebaseAnalyticsInstanceProvider
import com.fennoria.main.util.FirebaseAnalyticsCompatInstance

class FirebaseAnalyticsInstanceProviderKindleFreeImpl : FirebaseAnalyticsInstanceProvider {
    override fun getInstance(context: Context): FirebaseAnalyticsCompat {
        return FirebaseAnalyticsCompatInstance(FirebaseAnalytics.getInstance(context))
    }
}
