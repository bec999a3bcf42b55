/*
 * Disables the subscription guide for this flavor. canUseSubscriptionGuide stays false because its
 * setter is private and never called here. Both show methods return false without using their
 * arguments or calling onSuccess.
 */
package com.fennoria.main_kindle

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import jp.quasatro.util.MyLogger

class SubscriptionGuideDelegateKindleFreeImpl : SubscriptionGuideDelegate {
    override var canUseSubscriptionGuide: Boolean = false
        private set
    override fun showSubscriptionGuide(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onSuccess: () -> Unit
    ): Boolean {
        return false
    }

    override fun showSubscriptionGuideForCloudTranslation(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onSuccess: () -> Unit
    ): Boolean {
        return false
    }
}
