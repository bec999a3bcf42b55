package com.fennoria.mediaurldispatcher_api

import android.content.Context
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.MediaEntity

/**
 * Tells what a URL in a tweet or toot shows (image, movie, page) and where its media really is.
 */
interface MediaUrlDispatcher {
    /**
     * Classifies without network when it can, else checks the URL over the network; null when
     * that is impossible (no context).
     */
    suspend fun checkMediaUrlAsync(activity: Context?, url: String?): MediaUrlCheckResult?
    fun getActualMediaUrl(url: String?, isSmall: Boolean, context: Context): ActualUrlWithErrorMessage
    fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType
    fun getRenderMediaEntities(entity: EntitySupport): List<RenderMediaEntity>
    fun getRenderMediaEntitiesFromMstStatus(status: Status): List<RenderMediaEntity>
    fun getRenderVideoEntity(mediaUrl: String, entitys: Array<MediaEntity>?, medias: Array<Media>?): RenderVideoEntity?
    fun hasMediaUrl(entity: EntitySupport): Boolean
    fun isInstagramUrl(url: String): Boolean
    fun isMediaUrl(url: String?): Boolean
    fun isYoutubeUrl(url: String): Boolean
    val getLogger: MyLogger
}
