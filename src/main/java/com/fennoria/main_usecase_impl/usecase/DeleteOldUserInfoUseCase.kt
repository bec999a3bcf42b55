/*
 * Trims stored user info in the background, keeping saveCount entries. start waits three seconds
 * on the IO dispatcher and then calls the data store. While that runs, the name
 * "DeleteOldUserInfo" sits in Stats.sRunningTaskSet as a running-task marker.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class DeleteOldUserInfoUseCase(private val lifecycleScope: CoroutineScope, private val saveCount: Long) :
    KoinComponent {
    private val logger = MyLogger("")
    /**
     * Koin builds the data store on first use with this logger as its parameter, so creation
     * happens on the IO thread.
     */
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger)}

    fun start() {
        logger.dd("start[$saveCount]")
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    delay(3000)
                    logger.dd("wake up, start")

                    Stats.sRunningTaskSet.add("DeleteOldUserInfo")

                    userInfoDataStore.deleteOldUserInfo(saveCount)
                }
                logger.dd("done")
            } finally {
                // The finally block removes the marker even if deleteOldUserInfo throws or the
                // coroutine is cancelled during the delay.
                Stats.sRunningTaskSet.remove("DeleteOldUserInfo")
            }
        }
    }
}
