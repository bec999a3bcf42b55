/*
 * Declares what a pager tab fragment's view model exposes: pane and tab-account data, fragment and
 * job state, the last rate-limit data, and a few actions.
 */
package com.fennoria.pf_timeline_fragment_api

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount

import jp.quasatro.util.MyLogger

import twitter4j.RateLimitStatus

interface PagerFragmentViewModel {
    val logger: MyLogger

    val paneInfo: PaneInfo
    val isFragmentAlive: Boolean
    val isCurrentJobRunning: Boolean

    // Callers use the call form as well as the property form of these.
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("isFragmentAliveFun")
    fun isFragmentAlive(): Boolean = isFragmentAlive

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("isCurrentJobRunningFun")
    fun isCurrentJobRunning(): Boolean = isCurrentJobRunning
    val isVirtualAccount: Boolean

    val tabAccountIdWIN: AccountIdWIN
    val tabAccountScreenNameWIN: ScreenNameWIN
    val tabAccountInstanceName: InstanceName

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("getTabAccountScreenNameWINFun")
    fun getTabAccountScreenNameWIN(): ScreenNameWIN = tabAccountScreenNameWIN

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("getTabAccountInstanceNameFun")
    fun getTabAccountInstanceName(): InstanceName = tabAccountInstanceName
    /**
     * Nullable, unlike the account id, screen name and instance name above.
     */
    val tabAccount: TPAccount?

    // Rate Limit
    val lastRateLimitStatus: RateLimitStatus?
    val lastTwitterRequestElapsedTime: Long?

    fun firebaseAnalyticsSelectItem(itemName: String)
    fun setLastLoadedTime(lastLoadedTimeIn: Long = 0)
    fun recreatePaneInfoJson()
}
