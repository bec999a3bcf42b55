/*
 * Keeps a timeline's row list and a set of ids already loaded in step, so repeated server results
 * are skipped instead of shown twice. Both collections are passed in by the caller and changed in
 * place, so the caller sees every edit. Batches of users, accounts, DMs or retweeting users are
 * inserted at a given index, and each call reports how many rows were added and how many were
 * skipped. Trailing helper rows (a dummy spacer and loader rows such as pagers) are stripped
 * before new data is appended, then re-added afterwards, as reflectRetweetedUsersToList does.
 * Loader rows backed by a stored tab record are also deleted from the store asynchronously on the
 * given coroutine scope.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.db_api.listdata.MstUserListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.shared_core.TPConfig

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope

import mastodon4j.api.entity.Account

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.DirectMessage
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.User

class StatusListOperationDelegate(
    private val mStatusList: LinkedList<ListData>,
    private val mLoadedIdSet: HashSet<Long>,
    private val logger: MyLogger,
    private val coroutineScope: CoroutineScope
) : KoinComponent {
    /**
     * Counts every row in the shared list, including spacer and loader rows.
     */
    val size: Int get() = mStatusList.size

    /**
     * insertCount counts rows added and skippedCount counts items whose id was already loaded; an
     * item of an unrecognised type counts toward neither.
     */
    data class InsertResult(val insertCount: Int, val skippedCount: Int)

    /**
     * Each accepted item goes to index i + insertCount, so the items stay in input order as one
     * block starting at i. For example, [A, B(dup), C] inserted at 5 puts A at 5 and C at 6 and
     * returns (2, 1). The id set is checked before each insert and updated after it, so a repeat
     * within the same batch is skipped too. One set serves all three types, so ids are not
     * separated by type.
     */
    private fun insertIn(list: List<*>, i: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        list.forEach {
            when (it) {
                is User -> {
                    if (this.mLoadedIdSet.contains(it.id)) {
                        this.logger.dd("重複:" + it.name)
                        skippedCount++
                        return@forEach  // continue
                    }
                    this.mStatusList.add(i + insertCount, UserListData(it))
                    this.mLoadedIdSet.add(it.id)
                    insertCount++
                }

                is Account -> {
                    if (this.mLoadedIdSet.contains(it.id)) {
                        this.logger.dd("重複:@" + it.acct)
                        skippedCount++
                        return@forEach // continue
                    }
                    this.mStatusList.add(i + insertCount, MstUserListData(it))
                    this.mLoadedIdSet.add(it.id)
                    insertCount++
                }

                is DirectMessage -> {
                    if (this.mLoadedIdSet.contains(it.id)) {
                        this.logger.dd("重複[" + it.id + "]")
                        skippedCount++
                        return@forEach // continue
                    }
                    this.mStatusList.add(i + insertCount, DMEventListData(it))
                    this.mLoadedIdSet.add(it.id)
                    insertCount++
                }

                else -> {
                    // The unknown item is logged and dropped, and neither list nor set changes.
                    this.logger.ee("unknown type: " + it?.javaClass?.simpleName)
                }
            }
        }
        return InsertResult(insertCount, skippedCount)
    }

    /**
     * Duplicates are judged by the retweeting user's id, not the status id, so a user who shows up
     * in several statuses gets only one row; a status with a null user throws here.
     */
    private fun insertRetweetUserListData(list: ResponseList<Status>, i: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        list.forEach { status ->
            val user = status.user!!

            if (this.mLoadedIdSet.contains(user.id)) {
                this.logger.dd("重複:" + user.name)
                skippedCount++
                return@forEach // continue
            }
            this.mStatusList.add(i + insertCount, RetweetUserListData(user, status))
            this.mLoadedIdSet.add(user.id)
            insertCount++
        }
        return InsertResult(insertCount, skippedCount)
    }

    /**
     * A row with a negative id goes into the list but never into the id set, so it never makes a
     * later insert count as a duplicate.
     */
    fun add(listData: ListData) {
        mStatusList.add(listData)
        if (listData.id >= 0L) {
            mLoadedIdSet.add(listData.id)
        }
    }

    fun add(i: Int, listData: ListData) {
        mStatusList.add(i, listData)
        if (listData.id >= 0L) {
            mLoadedIdSet.add(listData.id)
        }
    }

    /**
     * One thread row is appended per record, keyed by record.did. The row is still added with a
     * null dm when the map has no entry for that id. Every new row starts as Read, and records
     * whose id is already loaded are skipped.
     */
    fun appendDmThread(
        tabRecords: List<TabRecord>,
        dmMap: HashMap<Long, DirectMessage>
    ) {
        tabRecords.forEach each@{ record ->
            val eventId = record.did
            val dm = dmMap[eventId]
            if (mLoadedIdSet.contains(eventId)) {
                return@each // continue
            }

            mStatusList.add(DMEventThreadData(eventId, dm).apply {
                readStatus = ListData.ReadStatus.Read
            })
            mLoadedIdSet.add(eventId)
        }
    }

    /**
     * The id is recorded with no sign or duplicate check, and the new row is returned to the
     * caller.
     */
    fun appendStatus(i: Int, status: Status): StatusListData {
        logger.dd("[" + status.id + "]")
        val statusListData = StatusListData(status.id, status)
        mStatusList.add(i, statusListData)
        mLoadedIdSet.add(status.id)
        return statusListData
    }

    fun appendStatus(i: Int, status: mastodon4j.api.entity.Status): MstStatusListData {
        logger.dd("[" + status.id + "]")
        val statusListData = MstStatusListData(status.id, status)
        mStatusList.add(i, statusListData)
        mLoadedIdSet.add(status.id)
        return statusListData
    }

    /**
     * Typed entry points that all go through insertIn.
     */
    fun insertDmList(dmList: List<DirectMessage>, i: Int): InsertResult {
        return insertIn(dmList, i)
    }

    fun insertMstUsers(users: List<Account>, i: Int): InsertResult {
        return insertIn(users, i)
    }

    fun insertUsers(users: List<User>, i: Int): InsertResult {
        return insertIn(users, i)
    }

    /**
     * The spacer is removed first because it sits after the loader row; only then is the new last
     * row checked against the loader types. At most one loader row is removed, and only when it is
     * last.
     */
    fun removeLastDummySpacerAndPager() {
        removeLastDummySpacer()

        if (mStatusList.size >= 1) {
            val lastListData = mStatusList.last
            when (lastListData.type) {
                ListData.Type.PAGER,
                ListData.Type.DM_PAGER,
                ListData.Type.MST_PAGER,
                ListData.Type.SEARCH_NEXT_QUERY,
                ListData.Type.ONE_STATUS_LOADER,
                ListData.Type.CURSOR,
                ListData.Type.PAGE,
                ListData.Type.SEARCH_AROUND_TWEETS_PAGER,
                ListData.Type.FUNCTION_BUTTON -> {
                    // Store deletion only starts here, so the row leaves the list at once, whether
                    // or not the store has finished.
                    val dbId = lastListData.recordId
                    if (dbId >= 0L) {
                        // 本物のDBレコードの場合、削除
                        tabDataStore.deleteTabRecordsAsync(coroutineScope, dbId)
                    }
                    logger.dd("delete pager item[" + lastListData.id + "]")
                    mStatusList.removeLast()
                }

                else -> {}
            }
        }
    }

    /**
     * Removes at most one spacer, and only when it is the last row.
     */
    fun removeLastDummySpacer() {
        if (mStatusList.size >= 1) {
            val lastListData = mStatusList.last
            if (lastListData.type == ListData.Type.DUMMY_SPACER) {
                logger.dd("removed last dummy spacer[" + lastListData.id + "]")
                mStatusList.removeLast()
            }
        }
    }

    /**
     * Returns early when the last row is already a spacer, so repeated calls leave a single
     * trailing spacer. An empty list still gets one.
     */
    fun addDummySpacer(dummySpacerRatio: Double = 1.0) {
        if (mStatusList.size > 0) {
            val lastListData = mStatusList.last
            if (lastListData.type == ListData.Type.DUMMY_SPACER) {
                return
            }
        }
        mStatusList.add(DummySpacerListData(dummySpacerRatio))
    }

    /**
     * Both are cleared together, so duplicate tracking starts again from nothing.
     */
    fun clear() {
        mStatusList.clear()
        mLoadedIdSet.clear()
    }

    /**
     * With an empty list, a first-page pager of tweetGetCount items is added. If the last row is a
     * STATUS, the pager instead pages back from that status. If the last row is of any other type,
     * no pager is added.
     */
    fun recreateLastPager() {
        removeLastDummySpacerAndPager()

        val loadCount = TPConfig(logger).tweetGetCount
        if (mStatusList.isEmpty()) {
            logger.dd("単純ロードページャ追加")
            val paging = Paging(1, loadCount)
            mStatusList.add(PagingListData(paging))
        } else {
            val lastListData = mStatusList.last
            if (lastListData.type == ListData.Type.STATUS) {
                // maxId is inclusive, so the page repeats the last shown status; one extra item
                // makes up for it. For example, a tweetGetCount of 20 requests 21, and the repeat
                // is then skipped by the id set.
                val paging = Paging(1, loadCount + 1)
                run {
                    val maxId: Long = lastListData.id
                    paging.maxId = maxId
                    logger.dd("末尾に過去データロード用ページャ追加, maxId[$maxId]")
                }
                val pagerListData = PagingListData(paging)
                mStatusList.add(pagerListData)
            }
        }
    }

    /**
     * Helper rows are stripped so the users land after the last real row, and afterwards a spacer
     * is added with the view model's ratio. No pager is recreated here.
     */
    fun reflectRetweetedUsersToList(
        result: ResponseList<Status>,
        mainActivityViewModel: MainActivityViewModelImpl
    ) {
        val startTime = System.currentTimeMillis()

        removeLastDummySpacerAndPager()

        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startTime)

        // Used only in the log line below.
        val oldMStatusListSize: Int = mStatusList.size

        val (_ /* insertCount */, skipCount) = insertRetweetUserListData(result, mStatusList.size)

        logger.ddWithElapsedTime("loaded: new[" + result.size + "] old size[" + oldMStatusListSize + "] size[" + mStatusList.size + "] skip[" + skipCount + "] elapsed[" + "{elapsed}ms]", startTime)

        // add last dummy spacer
        val dummySpacerRatio = mainActivityViewModel.dummySpacerRatio
        addDummySpacer(dummySpacerRatio)
    }

    /**
     * Resolved lazily through Koin on first use, with the logger passed as a parameter.
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while it is
     * being filtered. The return value holds the ids of the removed rows in list order, including
     * negative ids, which were never in the set.
     */
    fun removeListData(predicate: (item: ListData) -> Boolean): List<Long> {
        val removeCandidates = mStatusList.filter {
            predicate(it)
        }
        return removeCandidates.map { removeCandidate ->
            // 一致したのでこのアイテムは削除する
            mStatusList.remove(removeCandidate)
            if (removeCandidate.id >= 0) {
                mLoadedIdSet.remove(removeCandidate.id)
            }
            removeCandidate.id
        }.also {
            if (it.isNotEmpty()) {
                logger.dd("remove item : " + it.size)
            }
        }
    }

    /**
     * Linear scan that returns the first row with this id, or null if none matches.
     */
    fun findListData(listDataId: Long): ListData? {
        return mStatusList.firstOrNull {
            it.id == listDataId
        }
    }
}
