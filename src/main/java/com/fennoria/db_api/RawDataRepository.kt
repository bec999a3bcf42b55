/*
 * Offers, per kind of row, a loader of the stored JSON text and one that parses it into a
 * twitter4j or mastodon4j object; the plural loaders also take a list of ids and an LruCache
 * besides the id whose object they return.
 */
package com.fennoria.db_api

import androidx.collection.LruCache

import com.fennoria.domain.RowType

import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.User

/**
 * The raw JSON of loaded tweets, messages, users and toots, keyed by row type and id, and the
 * objects parsed from it.
 */
interface RawDataRepository {
    fun deleteRawJson(rowType: RowType): Boolean

    fun getDmUserCount(): Int

    /**
     * The object loaders return null when they produce nothing; the Json loaders give the stored
     * text unparsed.
     */
    fun loadDMEvent(id: Long): DirectMessage?

    fun loadDMEventJson(id: Long): String?

    fun loadMstNotification(id: Long): Notification?

    fun loadMstNotificationJson(id: Long): String?

    fun loadMstNotifications(id: Long, ids: ArrayList<Long>, notificationCache: LruCache<Long, Notification>): Notification?

    fun loadMstStatus(id: Long): Status?

    fun loadMstStatusJson(id: Long): String?

    fun loadMstStatuses(id: Long, ids: ArrayList<Long>, statusCache: LruCache<Long, Status>): Status?

    /**
     * Parses the rows of ids into the map that matches rowType; returns the number loaded.
     */
    fun loadRawDataToMap(
        rowType: RowType,
        ids: ArrayList<Long>,
        loadMap: HashMap<Long, twitter4j.Status>?,
        loadMapDm: HashMap<Long, DirectMessage>?,
        loadMapMst: HashMap<Long, Status>?,
        loadMapMstNotification: HashMap<Long, Notification>?,
    ): Int

    /**
     * The Twitter Status is spelled out here because the imported Status is the Mastodon entity.
     */
    fun loadStatus(id: Long): twitter4j.Status?

    fun loadStatusJson(id: Long): String?

    fun loadStatuses(id: Long, ids: ArrayList<Long>, statusCache: LruCache<Long, twitter4j.Status>): twitter4j.Status?

    fun loadUser(id: Long): User?

    fun saveDMRawJson(
        dmList: DirectMessageList?,
        dmJsonList: ArrayList<String>,
        userList: ResponseList<User>?,
        userJsonList: ArrayList<String>
    ): Int

    /**
     * Saves one status's JSON under rowType; saveStatuses writes a batch under one row type.
     */
    fun saveStatusJson(statusId: Long, jsonText: String, rowType: RowType): Boolean

    fun saveStatuses(dumpInfoList: List<StatusDumpInfo>, rowType: RowType)
}
