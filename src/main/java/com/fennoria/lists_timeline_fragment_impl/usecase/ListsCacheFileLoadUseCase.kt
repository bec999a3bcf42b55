/*
 * Reads the pane's cached lists on the IO dispatcher. It then either appends them to the shown
 * list or, when nothing usable was read, starts a refresh instead.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.domain.PaneInfo
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.JSONArray
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

/**
 * Shows the lists saved by UserListsLoadUseCase in the pane's cache file. With no cache file (or
 * an expired one) the lists are loaded from the API instead.
 */
class ListsCacheFileLoadUseCase(private val f: ListsFragment, private val paneInfo: PaneInfo) {
    private val logger = f.logger

    private fun loadCacheFile(): List<UserList>? {
        // Three cases lead to null, which startAsync treats as a single case: no file name, no
        // file content, or JSON that fails to parse.
        val cacheFilename = paneInfo.cacheFilename ?: return null
        val json = f.accountCacheFileDataStore.loadAsString(cacheFilename) ?: return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { TwitterObjectFactory.createUserList(array.getJSONObject(it).toString()) }
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    suspend fun startAsync() {
        val lists = withContext(Dispatchers.IO) { loadCacheFile() }
        if (lists == null) {
            logger.dd("キャッシュがないのでロードする")
            f.setSwipeRefreshLayoutRefreshing(true)
            // Nothing is added here. The refresh is left to fill the list.
            f.onRefresh()
            return
        }
        logger.dd("キャッシュから表示 [${lists.size}]")
        // The lists are appended at the current size of statusListOperator, so existing rows keep
        // their places. An empty cache array still takes this path and adds nothing.
        f.addNewUserListDataToList(lists, f.statusListOperator.size)
        f.notifyListDataChanged()
    }
}
