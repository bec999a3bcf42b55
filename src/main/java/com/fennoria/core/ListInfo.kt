package com.fennoria.core

import mastodon4j.api.entity.MstList
import twitter4j.UserList

/**
 * The own lists last loaded and, per user, the ids of the own lists that user is a member of, for
 * the add-to-list menu. The memberships expire MEMBERSHIPS_EXPIRE_MS after they were first kept.
 */
open class ListInfoOf<T>(private val idOf: (T) -> Long) {
    var lastLoadedList: ArrayList<T>? = null

    private val mLastLoadedMembershipsOf = HashMap<Long, LongArray>()
    val lastLoadedMembershipsOf: Map<Long, LongArray>
        get() = mLastLoadedMembershipsOf
    private var mMembershipsLoadedAt = 0L

    /**
     * The user to add to the list that the list creation screen is making; -1 when none.
     */
    var userIdForAddList = -1L

    fun setLastLoadedMembershipsOf(userId: Long, listIds: LongArray) {
        if (mLastLoadedMembershipsOf.isEmpty()) mMembershipsLoadedAt = System.currentTimeMillis()
        mLastLoadedMembershipsOf[userId] = listIds
    }

    fun addLastLoadedMembershipsOf(userId: Long, listId: Long) {
        val ids = mLastLoadedMembershipsOf[userId] ?: return
        if (listId !in ids) mLastLoadedMembershipsOf[userId] = ids + listId
    }

    fun removeLastLoadedMembershipsOf(userId: Long, listId: Long) {
        val ids = mLastLoadedMembershipsOf[userId] ?: return
        mLastLoadedMembershipsOf[userId] = ids.filter { it != listId }.toLongArray()
    }

    /**
     * Puts the changed list (member count...) in place of the one with its id.
     */
    fun replaceLastLoadedList(list: T) {
        val lists = lastLoadedList ?: return
        val index = lists.indexOfFirst { idOf(it) == idOf(list) }
        if (index >= 0) lists[index] = list
    }

    fun clearLastMembershipsLoadedTimeIfExpired() {
        if (System.currentTimeMillis() - mMembershipsLoadedAt > MEMBERSHIPS_EXPIRE_MS) {
            mLastLoadedMembershipsOf.clear()
        }
    }

    fun clearListCache() {
        lastLoadedList = null
        mLastLoadedMembershipsOf.clear()
    }

    companion object {
        private const val MEMBERSHIPS_EXPIRE_MS = 10 * 60 * 1000L
    }
}

class ListInfo : ListInfoOf<UserList>({ it.id })

class ListInfoForMastodon : ListInfoOf<MstList>({ it.id })
