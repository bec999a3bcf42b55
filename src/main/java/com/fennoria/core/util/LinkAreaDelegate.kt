package com.fennoria.core.util

import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLogger
import twitter4j.LinkComplementaryData
import twitter4j.Status

/**
 * The link area of a row: the tweet's first plain link (not a tweet, as a quote is) and its card.
 */
object LinkAreaDelegate {

    fun getFirstLinkUrl(status: Status): String? =
        status.urlEntities.map { it.expandedURL }.firstOrNull { it != null && !TwitterUrlUtil.isStatusUrl(it) }

    /**
     * The card cached for the first link, if loaded.
     */
    fun getFirstLinkComplementaryData(status: Status): LinkComplementaryData? =
        getFirstLinkUrl(status)?.let { AppCache.sLinkComplementaryDataCache[it] }

    /**
     * Only for a tweet with a plain link, and while the link thumbnail size is not 0.
     */
    fun isEnableLinkArea(status: Status, logger: MyLogger): Boolean {
        val enabled = TPConfig.linkThumbnailSizePercent.value > 0 && getFirstLinkUrl(status) != null
        logger.dd("link area[$enabled] id[${status.id}]")
        return enabled
    }
}
