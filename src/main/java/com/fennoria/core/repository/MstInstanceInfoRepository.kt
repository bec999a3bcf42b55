/*
 * Fetches a Mastodon instance's public info and caches its raw JSON in a per-instance file,
 * parsing it into an Instance with MastodonObjectFactory when asked. loadAsync reads the cache
 * unless forced and falls back to the API, which also rewrites the cache. loadFromFile never
 * touches the network.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Instance
import mastodon4j.api.exception.MastodonException

class MstInstanceInfoRepository(
    private val logger: MyLogger,
    val instanceName: InstanceName,
) {
    /**
     * The cache is keyed by instance name rather than a real account, so every repository for the
     * same instance shares one file.
     */
    private val store = AccountCacheFileDataStore(AccountId(0), "instance_info_${instanceName}.json")

    private suspend fun loadFromAPI(): String {
        logger.dd("load from API")
        var json = ""
        // The raw response body is captured through doOnJson instead of the parsed result. What
        // the server sent is stored as-is and later parsed by the same factory path as cached
        // data.
        Stats.useNetworkConnection {
            withContext(Dispatchers.Default) {
                Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue).public.instance
                    .doOnJson { s, _ -> json = s }
                    .execute()
            }
        }
        logger.dd("loaded from API[${json.length.toCommaSeparatedString}]")
        store.saveAsString(json)
        logger.dd("saved: ${store.cacheFilename}")
        return json
    }

    val expired: Boolean
        get() = store.isExpired()

    @Throws(MastodonException::class)
    suspend fun loadAsync(forceReload: Boolean): Instance {
        // expired is not consulted here; callers judge staleness and pass forceReload. A
        // MastodonException from the API call propagates to the caller.
        val jsonString = if (forceReload) {
            loadFromAPI()
        } else {
            loadJsonFromFile() ?: loadFromAPI()
        }
        val factory = MastodonObjectFactory(logger)
        return factory.createInstance(jsonString)
    }

    fun loadFromFile(): Instance? {
        val json = loadJsonFromFile() ?: return null
        val factory = MastodonObjectFactory(logger)
        return factory.createInstance(json)
    }

    fun loadJsonFromFile(): String? {
        val json = store.loadAsString()
        logger.dd("loaded from cache file[${json?.length?.toCommaSeparatedString}]")
        return json
    }
}
