/*
 * Runs a block at most once per interval for each key, and remembers the last run time in shared
 * preferences under lastRunAtOf_ plus the key.
 */
package com.fennoria.shared_core.util

import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLogger

class IntervalRunner(private val logger: MyLogger) {
    fun doIntervalLogic(intervalSec: Int, logicKey: String, logic: () -> Unit) {
        val s = PrefUtil.getSharedPreferences()
        val prefKey = "lastRunAtOf_$logicKey"
        val lastExecTime = s.getLong(prefKey, 0)
        // 0 is the default for a missing key, so it means the block has never run.
        if (lastExecTime == 0L) {
            logger.dd("[$logicKey] 初回実行")
        } else {
            val elapsedSec = (System.currentTimeMillis() - lastExecTime) / 1000
            // For example, with intervalSec 60 and a last run 45 seconds ago, the block is
            // skipped.
            if (elapsedSec < intervalSec) {
                logger.dd("[$logicKey] 経過時間[${elapsedSec}sec] < ${intervalSec}sec なのでスキップ")
                return
            }
            logger.dd("[$logicKey] 経過時間[${elapsedSec}sec] > ${intervalSec}sec なので実行")
        }

        // The time is stored only after logic returns. If logic throws, nothing is saved, so the
        // next call runs it again.
        logic.invoke()

        // 最終実行時刻を更新
        val e = s.edit()
        e.putLong(prefKey, System.currentTimeMillis())
        e.apply()
        logger.dd("[$logicKey] 実行完了")
    }
}
