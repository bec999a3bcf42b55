package com.fennoria.shared_api

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import jp.quasatro.util.MyLogger

interface SubscriptionGuideDelegate {
    val canUseSubscriptionGuide: Boolean

    /**
     * Returns true when the guide was shown; onSuccess runs once the user has subscribed.
     */
    fun showSubscriptionGuide(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onSuccess: () -> Unit
    ): Boolean

    fun showSubscriptionGuideForCloudTranslation(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onSuccess: () -> Unit
    ): Boolean
}
