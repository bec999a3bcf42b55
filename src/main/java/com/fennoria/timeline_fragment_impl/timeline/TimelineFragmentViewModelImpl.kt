/*
 * Holds one timeline page's in-memory rows in mStatusList, with mLoadedIdSet tracking their ids,
 * and gives the page helpers to read, mark and remove rows, to persist deletes and replacements,
 * and to toggle display modes. onCreate must run first, because pagerFragmentViewModel is lateinit
 * and the logger, the injected stores and most helpers read it. Code that changes the list does
 * not redraw anything by itself. It then raises listDataChanged for the whole list or one
 * position, or listUpdatedIndexes for chosen rows, and the page observes these. The last scroll
 * position and the disableRetweets flag live in SavedStateHandle, so they outlast recreation of
 * the view model.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.fennoria.core.AppCache
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.RowType
import com.fennoria.domain.TranslatedText
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_api.TimelineFragmentViewModel
import com.fennoria.timeline_fragment_impl.DBLoadState
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.usecase.FirstRTOnlyModeDelegate
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Status
import twitter4j.TwitterObjectFactory

class TimelineFragmentViewModelImpl(
    application: Application,
    handle: SavedStateHandle
) : AndroidViewModel(application),
    TimelineFragmentViewModel,
    KoinComponent {
    /**
     * Resolved on first use from pagerFragmentViewModel, so reading it before onCreate throws. The
     * two injected stores below pass it to Koin as a parameter, so they carry the same
     * precondition.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    override lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    var disableRetweets = handle.getLiveData<Boolean>("disableRetweets")

    private val firstRTOnlyModeDelegate by lazy { FirstRTOnlyModeDelegate(this) }
    override var mMediaOnlyMode = false

    /**
     * Both are kept in saved state; the getters below fall back to -1 for the id and 0 for y when
     * nothing was saved.
     */
    private val mLastRecyclerViewDataIdLD = handle.getLiveData<Long>("LastRecyclerViewDataId")
    private val mLastRecyclerViewYLD = handle.getLiveData<Int>("LastRecyclerViewY")

    override val mShowFirstRTOnlyMode: Boolean
        get() = firstRTOnlyModeDelegate.mShowFirstRTOnlyMode

    fun getMLastRecyclerViewDataId(): Long =
        mLastRecyclerViewDataIdLD.value ?: -1L

    fun getMLastRecyclerViewY(): Int =
        mLastRecyclerViewYLD.value ?: 0

    /**
     * The delegate gets these same list and set instances, so its edits and the ones made here act
     * on one shared state.
     */
    val statusListOperator by lazy { StatusListOperationDelegate(mStatusList, mLoadedIdSet, logger, viewModelScope) }

    // ステータスリスト
    // Note: 変更時は notifyListDataChanged() の呼び出しを忘れないこと
    val mStatusList = LinkedList<ListData>()
    /**
     * Ids of rows now in mStatusList; deleteStatus removes from both so they stay in step.
     */
    val mLoadedIdSet = HashSet<Long>()

    val dbLoadState by lazy { DBLoadState(pagerFragmentViewModel.logger) }

    override val translatedTextByMLKitMap by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByGoogleCloudMap by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByDeepLMap by lazy { HashMap<Long, TranslatedText>() }
    val reloadEvent = SingleLiveEvent<Unit>()

    val listDataChanged = SingleLiveEvent<Int?>()
    val listUpdatedIndexes = SingleLiveEvent<ArrayList<Int>>()
    override val doScrollUp = SingleLiveEvent<Unit>()
    override val doScrollDown = SingleLiveEvent<Unit>()
    override val doScrollToTopOrReload = SingleLiveEvent<Unit>()

    val mediaOnlyModeUpdated = SingleLiveEvent<Unit>()

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        // a user's image timeline starts in media-only mode (on its first start, not when the page is made again)
        if (!this::pagerFragmentViewModel.isInitialized && pagerFragmentViewModel.paneInfo.param.isUserTweetMediaTab) mMediaOnlyMode = true
        this.pagerFragmentViewModel = pagerFragmentViewModel

        // 一次RTのみ表示対応
        if (pagerFragmentViewModel.paneType.isFirstRTOnlyModeAvailable()) {
            firstRTOnlyModeDelegate.loadFirstRTOnlyMode()
        }
    }

    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * The first count is for this page only, while the cache count comes from the shared DBCache.
     */
    override fun getDebugInfo(): String {
        val sb = StringBuilder()
        sb.append("StatusList count: " + getStatusListSize() + "\n")
        sb.append("StatusCache count: " + DBCache.sStatusCache.size() + "\n")
        return sb.toString()
    }

    /**
     * 指定した ID のアイテムを削除
     * @param listDataType 削除対象のデータ種別
     */
    fun deleteStatus(id: Long, listDataType: ListData.Type) {
        // Both type and id must match, so a row of another type with the same id stays, and only
        // the first match goes. No event is raised here; the caller must notify.
        val foundIndex = mStatusList.indexOfFirst { it.type == listDataType && it.id == id }
        if (foundIndex != -1) {
            mStatusList.removeAt(foundIndex)
            mLoadedIdSet.remove(id)
        }
    }

    /**
     * Setting LiveData.value must happen on the main thread.
     */
    fun setLastRecyclerViewPos(id: Long, y: Int) {
        mLastRecyclerViewDataIdLD.value = id
        mLastRecyclerViewYLD.value = y
    }

    /**
     * 最後のItemのId取得
     */
    fun getLastItemDataId(): Long {
        // 最後から順番に取得できたらそのIDを返す
        val to = mStatusList.size - 1
        // Only the last three rows are tried, skipping PAGER rows and id -1. With size 5 it checks
        // 4, 3, 2. With size 2 it checks 1 and 0, then stops at index -1 and returns -1 if neither
        // qualifies.
        val from = to - 2
        for (index in to downTo from) {
            if (index < 0) {
                break
            }
            val data: ListData = mStatusList[index]
            val id = data.id
            if (id != -1L && data.type != ListData.Type.PAGER) {
                return id
            }
        }
        return -1
    }

    /**
     * 既読にする
     */
    fun setAllStatusRead() {
        // Only STATUS and MST_STATUS rows that are Unread change, and all changed indexes go out
        // in one event; nothing is sent when none changed.
        val updatedIndexes = ArrayList<Int>()
        for ((index, data) in mStatusList.withIndex()) {
            if (data.type == ListData.Type.MST_STATUS || data.type == ListData.Type.STATUS) {
                if (data.readStatus == ListData.ReadStatus.Unread) {
                    data.readStatus = ListData.ReadStatus.Read
                    updatedIndexes.add(index)
                }
            }
        }
        if (updatedIndexes.isNotEmpty()) {
            notifyListDataChangedWithComplementaryRendering(updatedIndexes)
        }
    }

    /**
     * 指定したIDのStatusがStatusListの何番目に格納されているかを返す
     *
     * @param tweetId 検索するステータスID
     * @return StatusListのpositionを返す(失敗時は-1を返す)
     */
    fun findStatusItemPosition(tweetId: Long): Int {
        for (i in mStatusList.indices) {
            val item = mStatusList[i]
            // Rows that are not StatusListData, or have no status, are skipped. A retweet is
            // compared by its retweeted status id, so searching the original tweet id finds the
            // retweet row; the first match wins.
            val status = (item as? StatusListData)?.status ?: continue
            val targetStatus = status.getRetweetedStatusOrStatus()
            if (targetStatus.id == tweetId) {
                return i
            }
        }
        return -1
    }

    fun saveToDatabaseForReplaceAction(status: Status) {
        val start = System.currentTimeMillis()

        val rawJson = TwitterObjectFactory.getRawJSON(status)
        // When no raw JSON is held for the status, nothing is saved, but the time is still logged.
        if (rawJson != null) {
            rawDataRepository.saveStatusJson(status.id, rawJson, RowType.STATUS)
        }
        logger.ddWithElapsedTime("raw_data saved [${pagerFragmentViewModel.paneInfo.tabKey}] elapsed[{elapsed}ms]", start)
    }

    fun saveToDatabaseForDeleteAction(status: Status) {
        val start = System.currentTimeMillis()

        // ステータス削除
        val tabId = pagerFragmentViewModel.getTabIdOrCreate() ?: return
        val ret = tabDataStore.deleteStatusRecord(tabId, status.id, RowType.STATUS)
        val tabKey = pagerFragmentViewModel.paneInfo.tabKey
        logger.ddWithElapsedTime("deleted [$tabKey] tabid=[$tabId][${ret}records] elapsed[{elapsed}ms]", start)
    }

    fun saveToDatabaseForDeleteActionWithRowType(
        jsonMap: Map<Long, String>,
        rowType: RowType
    ) {
        val start = System.currentTimeMillis()

        // ステータス削除
        val tabId = pagerFragmentViewModel.getTabIdOrCreate() ?: return
        // Only the map keys are used here. ret adds the counts from each delete, so three ids
        // removing 1, 0 and 1 records log 2.
        var ret = 0
        for (entry in jsonMap.entries) {
            ret += tabDataStore.deleteStatusRecord(tabId, entry.key, rowType)
        }
        val tabKey = pagerFragmentViewModel.paneInfo.tabKey
        logger.ddWithElapsedTime("deleted [$tabKey] tabid=[$tabId][${ret}records] elapsed[{elapsed}ms]", start)
    }

    fun saveToDatabaseForReplaceActionWithRowType(
        jsonMap: Map<Long, String>,
        rowType: RowType
    ) {
        val start = System.currentTimeMillis()

        // Every entry is saved under the same rowType; an empty map saves nothing but still logs.
        for (entry in jsonMap.entries) {
            rawDataRepository.saveStatusJson(entry.key, entry.value, rowType)
        }
        logger.ddWithElapsedTime("raw_data saved [${pagerFragmentViewModel.paneInfo.tabKey}] elapsed[{elapsed}ms]", start)
    }

    override fun toggleFirstRTOnlyMode() {
        firstRTOnlyModeDelegate.toggleFirstRTOnlyMode()
    }

    override fun toggleMediaOnlyMode() {
        mMediaOnlyMode = !mMediaOnlyMode
        // The flag is flipped before the event, so observers read the new mode.
        mediaOnlyModeUpdated.call()
    }

    override fun notifyListDataChanged() {
        MyLog.dd("do notify from ${MyLog.getCallerMethodName()}")
        // This form carries no position; the overload below sends reqPos as the event value.
        listDataChanged.call()
    }

    override fun notifyListDataChanged(reqPos: Int) {
        MyLog.dd("do notify [$reqPos] from ${MyLog.getCallerMethodName()}")
        listDataChanged.value = reqPos
    }

    override fun notifyListDataChangedWithComplementaryRendering(range: ArrayList<Int>) {
        // Only the listed indexes are reported, so the page can redraw those rows rather than the
        // whole list.
        listUpdatedIndexes.value = range
    }

    fun notifyListDataChangedWithComplementaryRendering(range: List<Int>) {
        // Copies into an ArrayList to reach the override, so later changes to the caller's list
        // don't reach observers.
        notifyListDataChangedWithComplementaryRendering(ArrayList(range))
    }

    /**
     * Hides the tweet from now on: its id joins the tab account's blocked tweets, which are saved,
     * and its row leaves the page store.
     */
    fun blockTweet(status: Status) {
        // The block list is keyed by the tab account id and saved before the row leaves the page
        // store. The row in mStatusList is not removed here.
        val repo = AppCache.getBlocksTweetIdsRepository(pagerFragmentViewModel.tabAccountIdWIN.accountId)
        repo.add(status.id)
        repo.save()
        saveToDatabaseForDeleteAction(status)
    }

    fun setAllPagerObjectsNotLoading(targetType: ListData.Type) {
        val updatedIndexes = ArrayList<Int>()
        for ((index, data) in mStatusList.withIndex()) {
            // Clears pagerLoading on every row of the given type that is still loading, sending
            // one event for all of them.
            if (data.type == targetType && data.pagerLoading) {
                logger.dd("ページャを元に戻す: index[$index]")
                data.pagerLoading = false
                updatedIndexes.add(index)
            }
        }
        if (updatedIndexes.isNotEmpty()) {
            notifyListDataChangedWithComplementaryRendering(updatedIndexes)
        }
    }

    // StatusList リスト操作関連
    override fun getStatusList(position: Int): ListData? {
        // Indexes out of range, negative ones included, give null instead of throwing.
        return if (position in mStatusList.indices) {
            mStatusList[position]
        } else {
            null
        }
    }

    override fun getStatusListSize(): Int {
        return mStatusList.size
    }

    // Property form of getStatusListSize(), which the pages read.
    @get:JvmName("statusListSizeValue")
    val statusListSize: Int
        get() = mStatusList.size

    fun isNextPositionStatus(position: Int, statusType: ListData.Type): Boolean {
        // size >= position + 2 means position + 1 is a valid index. With size 5, position 3 checks
        // index 4, while position 4 returns false.
        if (getStatusListSize() >= position + 2) {
            val item = getStatusList(position + 1)
            if (item?.type == statusType) {
                return true
            }
        }
        return false
    }
}
