package com.fennoria.main_usecase_impl

import android.app.Activity
import android.util.LongSparseArray
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.AppCache
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.TweetComplementaryData
import twitter4j.TweetComplementaryDataUtil
import twitter4j.v2

/**
 * One queue for the app: ids reserved while the rows are drawn are gathered until no new id has
 * come for WAIT_MS (or a batch is full), then looked up through the v2 API of the main account,
 * BATCH_SIZE at a time. The results (and the cards of the tweets' links) go to AppCache and the
 * pages hear of them through the EventBus, so they redraw the rows whose data changed. Runs on the
 * main thread, in the scope of the screen that reserved.
 */
class TweetComplementaryDataFetcherImpl(
    private val accountProvider: AccountProvider,
    private val eventBus: EventBus,
) : TweetComplementaryDataFetcher {

    private val logger = MyLogger("[TweetComplementaryDataFetcher] ")

    private val targetIds = LinkedHashSet<Long>()
    private val loadingIds = HashSet<Long>()

    /**
     * Ids the lookup did not answer (deleted or hidden tweets): their rows, which reserve while
     * they have no data, would ask again on every redraw.
     */
    private val notFoundIds = HashSet<Long>()

    private var job: Job? = null

    override var reservedAt = 0L
        private set

    override val targetIdsCount: Int get() = targetIds.size
    override val loadingIdsCount: Int get() = loadingIds.size

    override fun reserve(activity: Activity, ids: List<Long>) {
        ids.filterTo(targetIds) { it !in loadingIds && it !in notFoundIds }
        reservedAt = System.currentTimeMillis()
        if (job?.isActive == true || targetIds.isEmpty()) return
        val scope = (activity as? ComponentActivity)?.lifecycleScope ?: return
        job = scope.launch {
            Stats.sRunningTaskSet.add(TASK_WAITING)
            try {
                while (targetIds.size < BATCH_SIZE) {
                    val wait = WAIT_MS - (System.currentTimeMillis() - reservedAt)
                    if (wait <= 0) break
                    delay(wait)
                }
            } finally {
                Stats.sRunningTaskSet.remove(TASK_WAITING)
            }
            while (targetIds.isNotEmpty()) {
                val batch = targetIds.take(BATCH_SIZE)
                targetIds.removeAll(batch.toSet())
                loadingIds.addAll(batch)
                Stats.sRunningTaskSet.add(TASK_LOADING)
                try {
                    load(batch)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.ee(e)
                } finally {
                    loadingIds.removeAll(batch.toSet())
                    Stats.sRunningTaskSet.remove(TASK_LOADING)
                }
            }
        }
    }

    private suspend fun load(ids: List<Long>) {
        val accountId = accountProvider.mainAccountId
        logger.dd("load: ${ids.size} ids, account[$accountId]")
        val response = withContext(Dispatchers.IO) {
            Twitter4JUtil.getTwitterInstance(accountId).v2.getTweets(
                ids.toLongArray(),
                mediaFields = "duration_ms,height,media_key,preview_image_url,type,url,width,variants,alt_text",
                pollFields = "duration_minutes,end_datetime,id,options,voting_status",
                tweetFields = "attachments,public_metrics,entities",
                expansions = "attachments.poll_ids,attachments.media_keys",
            )
        }
        val loaded = TweetComplementaryDataUtil.toTweetComplementaryDataArray(response)
        val before = LongSparseArray<TweetComplementaryData>()
        for (i in 0 until loaded.size()) {
            val id = loaded.keyAt(i)
            AppCache.sTweetComplementaryDataCache[id]?.let { before.put(id, it) }
            AppCache.sTweetComplementaryDataCache.put(id, loaded.valueAt(i))
        }
        ids.filterTo(notFoundIds) { loaded.indexOfKey(it) < 0 }
        // the link cards, by link, before the pages hear of the answer
        for ((url, link) in TweetComplementaryDataUtil.toLinkComplementaryDataMap(response)) {
            AppCache.sLinkComplementaryDataCache.put(url, link)
        }
        logger.dd("loaded: ${loaded.size()}/${ids.size}")
        eventBus.sendTweetComplementaryDataLoaded(before, loaded)
    }

    companion object {
        private const val WAIT_MS = 500L

        // the most ids one GET /2/tweets takes
        private const val BATCH_SIZE = 100

        private const val TASK_WAITING = "TweetComplementaryDataFetcher.waiting"
        private const val TASK_LOADING = "TweetComplementaryDataFetcher.loading"
    }
}
