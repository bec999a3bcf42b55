package com.fennoria.shared_core.util

import com.fennoria.domain.AccountId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import jp.quasatro.util.MyLogger

object RemoteConfigRestrictionUtil {
    /**
     * Remote Config switch that turns the in-app user timeline off; unset means permitted.
     */
    private const val KEY_RESTRICT_USER_TIMELINE = "restrict_user_timeline"

    /**
     * Whether the user timeline may be loaded in the app: always for the special (developer)
     * accounts, otherwise unless Remote Config restricts it.
     */
    fun isUserTimelinePermittedOrSpecialAccountId(logger: MyLogger, accountId: AccountId): Boolean {
        if (accountId.isQuasatroOrFennoRiaAccount) {
            logger.dd("special account[$accountId]")
            return true
        }
        val restricted = FirebaseRemoteConfig.getInstance().getBoolean(KEY_RESTRICT_USER_TIMELINE)
        logger.dd("user timeline restricted[$restricted]")
        return !restricted
    }
}
