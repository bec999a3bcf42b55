package com.fennoria.core

import androidx.core.content.edit
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger

/**
 * What the notifications of one account have already seen: the newest DM id, and when the newest
 * replies were loaded.
 */
class NotificationData private constructor(private val accountIdWIN: AccountIdWIN, private val logger: MyLogger) {
    private val pref = PrefUtil.sharedPreferences

    var dmTopDataId: Long
        get() = pref.getLong(Pref.KEY_DM_TOP_DATA_ID_BASE + accountIdWIN.accountId.value, -1L)
        set(value) = pref.edit { putLong(Pref.KEY_DM_TOP_DATA_ID_BASE + accountIdWIN.accountId.value, value) }

    /**
     * Kept for the life of the process, per account.
     */
    var forceReloadDMAfterNextDBLoad: Boolean
        get() = sForceReloadDM[accountIdWIN] ?: false
        set(value) {
            sForceReloadDM[accountIdWIN] = value
        }

    var replyTopStatusLoadedTime: Long = pref.getLong(Pref.KEY_REPLY_TOP_STATUS_LOADED_TIME, 0L)

    fun saveReplyTopData() {
        logger.dd("[$accountIdWIN] replyTopStatusLoadedTime[$replyTopStatusLoadedTime]")
        pref.edit { putLong(Pref.KEY_REPLY_TOP_STATUS_LOADED_TIME, replyTopStatusLoadedTime) }
    }

    companion object {
        private val sForceReloadDM = HashMap<AccountIdWIN, Boolean>()

        fun of(accountIdWIN: AccountIdWIN, logger: MyLogger) = NotificationData(accountIdWIN, logger)
    }
}
