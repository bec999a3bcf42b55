/*
 * Stores and reads raw JSON for posts, notifications, direct messages and users through a lazily
 * created SQLiteRawDataStore, passing the held Context on every call. Single-id loaders read one
 * row by RowType and id, parse it with TwitterObjectFactory or MastodonObjectFactory, put the
 * result in the matching DBCache cache and return it. On missing or unparsable JSON they log a
 * warning and return null. Batch loaders fill a local map through loadRawDataToMap, copy every
 * entry into the caller's LruCache and hand back the entry for the target id. Save, count and
 * delete calls pass straight through to the store.
 */
package com.fennoria.db_impl

import android.annotation.SuppressLint
import android.content.Context

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MastodonObjectFactory

import androidx.collection.LruCache

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.TwitterObjectFactory
import twitter4j.User

class RawDataRepositoryImpl(
    private val context: Context,
    private val logger: MyLogger,
) : RawDataRepository {
    /**
     * Built on first use rather than in the constructor, so creating the repository does no store
     * setup.
     */
    private val sqliteRawDataStore by lazy {
        SQLiteRawDataStore(logger)
    }

    override fun deleteRawJson(rowType: RowType): Boolean {
        return sqliteRawDataStore.deleteRawJson(context, rowType)
    }

    override fun getDmUserCount(): Int {
        return sqliteRawDataStore.countRawJson(context, RowType.DM_USER)
    }

    override fun loadDMEvent(id: Long): DirectMessage? {
        val json = loadDMEventJson(id)
        if (json != null) {
            try {
                // A parse failure is caught and falls through to the warning and null below, so
                // nothing is cached for bad JSON.
                val dm = TwitterObjectFactory.createDirectMessage(json)
                logger.dd("from db[$id]")
                // The cache is filled only after a successful parse, so a later cache hit never
                // holds a half-built object.
                DBCache.sDMEventCache.put(id, dm)
                return dm
            } catch (e: Exception) {
                logger.e(e)
            }
        }
        logger.ww("dm not found...[$id]")
        return null
    }

    override fun loadDMEventJson(id: Long): String? {
        return sqliteRawDataStore.loadRawJson(context, RowType.DM_EVENT, id)
    }

    override fun loadMstNotification(id: Long): Notification? {
        val json = loadMstNotificationJson(id)
        if (json != null) {
            try {
                val notification = MastodonObjectFactory(logger).createNotification(json)
                logger.dd("from db[$id]")
                DBCache.sMstNotificationCache.put(id, notification)
                return notification
            } catch (e: Exception) {
                logger.e(e)
            }
        }
        logger.ww("notification not found...[$id]")
        return null
    }

    override fun loadMstNotificationJson(id: Long): String? {
        return sqliteRawDataStore.loadRawJson(context, RowType.MST_NOTIFICATION, id)
    }

    /**
     * Only the notification map is passed non-null, so the store fills just that map for
     * MST_NOTIFICATION rows. Ids with no row are simply absent from the map. Example: ids [1, 2,
     * 3] with rows for 1 and 3 and target 2 puts 1 and 3 into notificationCache, returns null and
     * logs the store's count, e.g. "loaded[2/3]".
     */
    override fun loadMstNotifications(id: Long, ids: ArrayList<Long>, notificationCache: LruCache<Long, Notification>): Notification? {
        val start = System.currentTimeMillis()

        var result: Notification? = null

        // DB
        val loadMap = HashMap<Long, Notification>(ids.size)
        val loadCount = loadRawDataToMap(
            RowType.MST_NOTIFICATION,
            ids,
            null, null, null,
            loadMap
        )
        for ((key, value) in loadMap) {
            notificationCache.put(key, value)
            // The target need not be in ids; if it is not, the result stays null even when other
            // ids load and get cached.
            if (key == id) {
                result = value
            }
        }
        if (result == null) {
            logger.ww("notification not found... loaded[$loadCount/${ids.size}], target[$id]")
        }
        logger.ddWithElapsedTime("loadMstNotifications: elapsed[{elapsed}ms], loaded[$loadCount/${ids.size}]", start)
        return result
    }

    override fun loadMstStatus(id: Long): Status? {
        val json = loadMstStatusJson(id)
        if (json != null) {
            try {
                val status = MastodonObjectFactory(logger).createStatus(json)
                logger.dd("from db[$id]")
                DBCache.sMstStatusCache.put(id, status)
                return status
            } catch (e: Exception) {
                logger.e(e)
            }
        }
        logger.ww("status not found...[$id]")
        return null
    }

    override fun loadMstStatusJson(id: Long): String? {
        return sqliteRawDataStore.loadRawJson(context, RowType.MST_STATUS, id)
    }

    @SuppressLint("UseSparseArrays")
    override fun loadMstStatuses(id: Long, ids: ArrayList<Long>, statusCache: LruCache<Long, Status>): Status? {
        val start = System.currentTimeMillis()

        // DBから探す
        var result: Status? = null
        val loadMap = HashMap<Long, Status>(ids.size)
        val loadCount = loadRawDataToMap(
            RowType.MST_STATUS,
            ids,
            null, null, loadMap,
            null,
        )
        for ((key, value) in loadMap) {
            statusCache.put(key, value)
            if (key == id) {
                result = value
            }
        }
        if (result == null) {
            logger.ww("status not found... loaded[$loadCount/${ids.size}], target[$id]")
        }
        logger.ddWithElapsedTime("loadMstStatuses: elapsed[{elapsed}ms], loaded[$loadCount/${ids.size}]", start)
        return result
    }

    /**
     * Callers in this class pass only the map matching rowType and leave the other three null. The
     * Int returned is whatever count the store reports.
     */
    override fun loadRawDataToMap(
        rowType: RowType,
        ids: ArrayList<Long>,
        loadMap: HashMap<Long, twitter4j.Status>?,
        loadMapDm: HashMap<Long, DirectMessage>?,
        loadMapMst: HashMap<Long, Status>?,
        loadMapMstNotification: HashMap<Long, Notification>?,
    ): Int {
        return sqliteRawDataStore.loadRawDataToMap(
            context, rowType,
            ids,
            loadMap, loadMapDm, loadMapMst, loadMapMstNotification
        )
    }


    override fun loadStatus(id: Long): twitter4j.Status? {
        val json = loadStatusJson(id)
        if (json != null) {
            try {
                val status = TwitterObjectFactory.createStatus(json)
                logger.dd("from db[$id]")
                DBCache.sStatusCache.put(id, status)
                return status
            } catch (e: Exception) {
                logger.e(e)
            }
        }
        logger.ww("status not found...[$id]")
        return null
    }

    override fun loadStatusJson(id: Long): String? {
        return sqliteRawDataStore.loadRawJson(context, RowType.STATUS, id)
    }

    @SuppressLint("UseSparseArrays")
    override fun loadStatuses(id: Long, ids: ArrayList<Long>, statusCache: LruCache<Long, twitter4j.Status>): twitter4j.Status? {
        val start = System.currentTimeMillis()

        // DBから探す
        var result: twitter4j.Status? = null
        val loadMap = HashMap<Long, twitter4j.Status>(ids.size)
        val loadCount = loadRawDataToMap(
            RowType.STATUS,
            ids,
            loadMap, null, null,
            null,
        )
        for ((key, value) in loadMap) {
            statusCache.put(key, value)
            if (key == id) {
                result = value
            }
        }
        if (result == null) {
            logger.ww("status not found... loaded[$loadCount/${ids.size}], target[$id]")
        }
        logger.ddWithElapsedTime("loadStatuses: elapsed[{elapsed}ms], loaded[$loadCount/${ids.size}]", start)
        return result
    }

    /**
     * Reads DM_USER rows and, unlike the other single-id loaders, puts the parsed User into no
     * DBCache cache.
     */
    override fun loadUser(id: Long): User? {
        val json = sqliteRawDataStore.loadRawJson(context, RowType.DM_USER, id)
        if (json != null) {
            try {
                val user = TwitterObjectFactory.createUser(json)
                logger.dd("from db[$id]")
                return user
            } catch (e: Exception) {
                logger.e(e)
            }
        }
        logger.ww("user not found...[$id]")
        return null
    }

    override fun saveDMRawJson(
        dmList: DirectMessageList?,
        dmJsonList: ArrayList<String>,
        userList: ResponseList<User>?,
        userJsonList: ArrayList<String>
    ): Int {
        // The returned Int comes unchanged from the store's DM event save.
        return sqliteRawDataStore.saveDMEventRawJson(context, dmList, dmJsonList, userList, userJsonList)
    }

    /**
     * The caller picks rowType, so this one method stores JSON of any row type under statusId.
     */
    override fun saveStatusJson(statusId: Long, jsonText: String, rowType: RowType): Boolean {
        return sqliteRawDataStore.saveRawJson(context, rowType, statusId, jsonText)
    }

    override fun saveStatuses(dumpInfoList: List<StatusDumpInfo>, rowType: RowType) {
        sqliteRawDataStore.saveStatuses(context, dumpInfoList, rowType)
    }
}
