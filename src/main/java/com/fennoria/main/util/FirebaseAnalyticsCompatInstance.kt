/*
 * Sends login, select-item and tutorial events to the FirebaseAnalytics instance it is given,
 * using the standard event and parameter names. Account count and the default consumer key come
 * from Koin-injected repositories, so Koin must be started before selectItem runs.
 */
package com.fennoria.main.util

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.DBConfig
import com.fennoria.shared_core.util.NetworkUtil

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FirebaseAnalyticsCompatInstance(private val mFirebaseAnalytics: FirebaseAnalytics) :
    FirebaseAnalyticsCompat(), KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()

    override fun login(method: String) {
        MyLog.ii("login[$method]")
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, method)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    /**
     * Besides the path, each select-item event carries the raw data store type, network type text,
     * account count and the consumer key in use, all stored as strings.
     */
    override fun selectItem(path: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, path)
        bundle.putString("RawDataType", DBConfig.getRawDataStoreType().toString())
        bundle.putString("NetworkType", NetworkUtil.getNetworkTypeText(MyContext.context))
        bundle.putString("Accounts", accountRepository.getAccountCount().toString())
        // A saved TwitterConsumerKey preference wins; the flavor's default key is used only when
        // none is saved.
        bundle.putString(
            "CurrentConsumerKey",
            PrefUtil.getSharedPreferences().getString(
                "TwitterConsumerKey",
                flavorConstants.twitterConsumerKey,
            )
        )
        // Only network type and account count are logged, read back from the bundle just built.
        MyLog.d("${MyLog.getCallerMethodName()}: firebaseAnalytics[$path] NetworkType=${bundle.getString("NetworkType")}, Accounts=${bundle.getString("Accounts")}")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
    }

    /**
     * Tutorial events carry an empty bundle with no parameters.
     */
    override fun tutorialBegin() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, Bundle())
    }

    override fun tutorialComplete() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, Bundle())
    }
}
