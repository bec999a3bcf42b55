package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.domain.RowType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.TwitterObjectFactory

/**
 * Keeps the raw JSON of fetched statuses in the raw data store, so that the tab's rows can be
 * rebuilt from the database at the next start.
 */
class TwitterRepository(private val logger: MyLogger, private val scope: CoroutineScope) : KoinComponent {

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * Call on the thread that made the request, before its next request: twitter4j keeps the raw
     * JSON only there. The JSON is read at once and saved in the background; a status without raw
     * JSON (JSON store off) is skipped.
     */
    fun saveStatusesAsync(list: List<Status>) {
        if (list.isEmpty()) return
        val callTime = System.currentTimeMillis()
        val dumpInfoList = gatherStatusDumpInfo(list)
        scope.launch(Dispatchers.IO) {
            rawDataRepository.saveStatuses(dumpInfoList, RowType.STATUS)
            logger.ddWithElapsedTime("saved [${dumpInfoList.size}] elapsed[{elapsed}ms]", callTime)
        }
    }

    companion object {
        /**
         * The raw JSON and id of each status that has its raw JSON.
         */
        fun gatherStatusDumpInfo(list: List<Status>): List<StatusDumpInfo> {
            return list.mapNotNull { status ->
                TwitterObjectFactory.getRawJSON(status)?.let { json -> StatusDumpInfo(status.id, json) }
            }
        }
    }
}
