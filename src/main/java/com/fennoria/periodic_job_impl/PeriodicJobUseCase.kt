package com.fennoria.periodic_job_impl

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennoria.core.NotificationConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date
import java.util.concurrent.TimeUnit
import jp.quasatro.util.MyLogger

class PeriodicJobUseCase(
    private val logger: MyLogger,
    private val context: Context
) {
    companion object {
        private const val NOTIFICATION_WORKER_TAG = "NotificationWorker"
        private const val NOTIFICATION_WORK_NAME = "notification_worker"
    }

    private fun getCurrentWorkerState(): WorkInfo.State? {
        val workInfo =
            WorkManager.getInstance(context).getWorkInfosByTag(NOTIFICATION_WORKER_TAG)
        try {
            // Returns the state of the first tagged work; get() blocks until the query completes.
            for (workInfoTmp in workInfo.get()) {
                return workInfoTmp.state
            }
        } catch (e: Exception) {
            logger.ee(e)
        }
        return null
    }

    private fun runAtToText(runAt: Long): CharSequence {
        // -1 marks that no run time was saved and prints as empty text.
        return if (runAt == -1L) {
            ""
        } else {
            TPDateTimeUtil.formatHmsText(Date(runAt))
        }
    }

    fun cancelIntervalNotification() {
        logger.dd("cancel worker")
        WorkManager.getInstance(context).cancelUniqueWork(NOTIFICATION_WORK_NAME)
            .apply {
                logger.dd("cancel worker: result[$this]")
            }
    }

    fun enqueueIntervalNotificationWorker(interval: Long) {
        val request: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(IntervalNotificationWorker::class.java)
                .setInitialDelay(interval, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresCharging(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(NOTIFICATION_WORKER_TAG)
                .build()

        logger.dd("enqueue worker[" + request.id + "], interval[" + interval / 1000 + "sec]")

        // REPLACE drops any pending work under this name, so at most one notification worker stays
        // queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOTIFICATION_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        ).result

        // The saved run time is only an estimate of now plus interval, e.g. interval 900000 gives
        // 15 minutes ahead; the constraints can delay the real run.
        val nowTime = System.currentTimeMillis() + interval
        NotificationConfig().also {
            it.saveNextWorkerRunAt(nowTime)
        }
        logger.dd("予約時刻[${runAtToText(nowTime)}]")
    }

    fun enqueueIntervalNotificationWorkerIfNotPresentOrLateEnqueued() {
        // 予約可能なら新予約を行う

        // 現在の予約状況を取得
        val currentWorkState = getCurrentWorkerState()
        val prefs = NotificationConfig()
        val prevEnqueuedTime = prefs.nextWorkerRunAt
        val interval = prefs.notificationIntervalMillis

        // 予約時刻
        val nowTime = System.currentTimeMillis() + interval
        val prevTimeText = runAtToText(prevEnqueuedTime)
        val nowTimeText = runAtToText(nowTime)
        // The closing bracket is added by each log call below.
        val log = "CurrentWorkerState[$currentWorkState], 予約済時刻[$prevTimeText], 新設定時刻[$nowTimeText"
        when {
            // An enqueued worker is kept if its saved time is earlier than the new one, so
            // repeated calls never push the next run later.
            currentWorkState == WorkInfo.State.ENQUEUED && prevEnqueuedTime != -1L -> {
                if (nowTime > prevEnqueuedTime) {
                    logger.ii("$log]: 新時刻のほうが遅いのでスケジュール更新しない")
                } else {
                    logger.dd("$log]: 新時刻のほうが早いのでスケジュール更新する")
                    // 新しい予約
                    enqueueIntervalNotificationWorker(interval)
                }
            }
            else -> {
                // Any other state, or no saved time, or a failed lookup, always leads to a new
                // request.
                logger.dd("$log]: 予約済み以外なので次の予約を行う")
                // 新しい予約
                enqueueIntervalNotificationWorker(interval)
            }
        }
    }
}
