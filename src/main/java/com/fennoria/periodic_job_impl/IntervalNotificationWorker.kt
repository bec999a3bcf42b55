package com.fennoria.periodic_job_impl

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fennoria.core.NotificationConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking

/**
 * The interval notification job: updates the auto-update tabs and the reply tabs, posting their
 * notifications, then books the next run after the interval of the notification settings.
 */
class IntervalNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result = runBlocking {
        val logger = MyLogger("IntervalNotificationWorker")
        val notificationConfig = NotificationConfig()
        TabAutoUpdater(applicationContext, logger, notificationConfig).startAsync()
        ReplyTabUpdater(applicationContext, logger).startUpdateRepliesWithNotifyAsync()
        PeriodicJobUseCase(logger, applicationContext)
            .enqueueIntervalNotificationWorker(notificationConfig.notificationIntervalMillis)
        Result.success()
    }
}
