/*
 * Fetches one instance's domain block list as a JSON array string, then turns it into DomainBlock
 * objects through MastodonObjectFactory. The string comes either from a cache file or from the
 * instance's public API. The network path writes what it gets into that file, so later non-forced
 * loads read it back.
 */
package com.fennoria.login_mastodon.repository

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
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.exception.MastodonException

class DomainBlocksRepository(
    private val logger: MyLogger,
    private val instanceName: InstanceName,
) {
    /**
     * Built from AccountId(0) and a fixed file name; instanceName takes no part in it.
     */
    private val store = AccountCacheFileDataStore(AccountId(0), "domain_blocks.json")

    @Throws(MastodonException::class)
    suspend fun loadAsync(forceLoadFromNetwork: Boolean): List<DomainBlock> {
        val json = if (forceLoadFromNetwork) {
            loadFromAPI()
        } else {
            // A null result from the cache file falls back to the API.
            loadJsonFromFile() ?: loadFromAPI()
        }
        return MastodonObjectFactory(logger).createDomainBlocks(json)
    }

    private suspend fun loadFromAPI(): String {
        logger.dd("load from API")
        val domainBlocks = ArrayList<String>()
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue)
                    .getPublic().getInstanceDomainBlocks()
                    .doOnJson { json, _ ->
                        domainBlocks.add(json)
                    }
                    .execute()
            }
        }

        // Wraps the collected fragments into one JSON array: fragments a and b give "[a,b]", and
        // none gives "[]".
        val json = "[" + domainBlocks.joinToString(",") { it } + "]"
        logger.dd("loaded from API[${json.length.toCommaSeparatedString}]")

        // Saved before returning, so the next non-forced load reads this copy instead of going to
        // the network.
        store.saveAsString(json)
        logger.dd("saved: ${store.cacheFilename}")
        return json
    }

    private fun loadJsonFromFile(): String? {
        val text =  store.loadAsString()
        logger.dd("loaded from cache file[${text?.length?.toCommaSeparatedString}]")
        return text
    }
}
