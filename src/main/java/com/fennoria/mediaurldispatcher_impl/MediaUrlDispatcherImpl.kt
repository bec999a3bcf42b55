/*
 * Turns tweets and Mastodon statuses into lists of renderable media entries and resolves single
 * media URLs to displayable or playable targets. URL classification, the media-URL test and the
 * ordered detector list come from MediaUrlDispatcherDelegate. getActualMediaUrl walks those
 * detectors until one yields a URL or an error. Tweet media are gathered from v2 Media arrays
 * cached in AppCache first, then legacy media entities, then expanded links, with duplicate URLs
 * removed. getRenderVideoEntity later matches a preview URL from that list back to its video or
 * gif entity.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.core.AppCache
import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.getGuessType
import com.fennoria.shared_core.util.getId

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status

import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.MediaEntity

class MediaUrlDispatcherImpl(
    private val logger: MyLogger
) : MediaUrlDispatcher {

    /**
     * Builds the ordered render list for a tweet, with no URL repeated. Example: if medias holds
     * one Photo, mediaEntities are skipped entirely, but a link whose expanded URL passes
     * isMediaUrl is still appended after it.
     */
    private fun getRenderMediaEntities(entity: EntitySupport, medias: Array<Media>?): List<RenderMediaEntity> {
        val me = entity.mediaEntities
        val ue = entity.urlEntities
        // Fast path when there is nothing to scan.
        if (me.size + ue.size + (medias?.size ?: 0) == 0) {
            return emptyList()
        }

        val results = mutableListOf<RenderMediaEntity>()
        // Holds the URLs already added. For videos and gifs the key is the preview image URL,
        // which getRenderVideoEntity later matches on.
        val mediaUrlSet = hashSetOf<String>()

        // 1. Prefer `medias`
        if (medias != null) {
            for (media in medias) {
                when (media.type) {
                    Media.Type.Photo -> {
                        media.asPhoto.let {
                            logger.dd("media from v2 API: $it")
                            if (!mediaUrlSet.contains(it.url)) {
                                results.add(RenderMediaEntity(it.url, it))
                                mediaUrlSet.add(it.url)
                            }
                        }
                    }
                    // Gifs and videos are keyed and shown by their preview image rather than by
                    // the media file.
                    Media.Type.AnimatedGif -> {
                        media.asAnimatedGif.let {
                            logger.dd("media from v2 API: $it")
                            if (!mediaUrlSet.contains(it.previewImageUrl)) {
                                results.add(RenderMediaEntity(it.previewImageUrl, it))
                                mediaUrlSet.add(it.previewImageUrl)
                            }
                        }
                    }
                    Media.Type.Video -> {
                        media.asVideo.let {
                            logger.dd("media from v2 API: $it")
                            if (!mediaUrlSet.contains(it.previewImageUrl)) {
                                results.add(RenderMediaEntity(it.previewImageUrl, it))
                                mediaUrlSet.add(it.previewImageUrl)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        // 2. If nothing came from `medias`, use `entity.mediaEntities`
        if (results.isEmpty()) {
            // Only reached when medias is null or held no Photo, AnimatedGif or Video entries,
            // since other types fall to the empty else branch.
            for (m in me) {
                val url = m.mediaURLHttps
                if (!mediaUrlSet.contains(url)) {
                    results.add(RenderMediaEntity(url, m))
                    mediaUrlSet.add(url)
                }
            }
        }

        // 3. `entity.urlEntities` with media-url
        for (m in ue) {
            // Link entities are checked whatever the earlier steps produced. Each is added at most
            // once even if both tests below pass, because the set blocks the second add.
            val url = m.expandedURL
            if (MediaUrlDispatcherDelegate.isMediaUrl(url)) {
                if (!mediaUrlSet.contains(url)) {
                    results.add(RenderMediaEntity(url))
                    mediaUrlSet.add(url)
                }
            }

            // Check twitter-gif-image urls.
            if (TkUtil.isTwitterGifImageUrl(url)) {
                if (!mediaUrlSet.contains(url)) {
                    results.add(RenderMediaEntity(url))
                    mediaUrlSet.add(url)
                }
            }
        }

        return results
    }

    /**
     * Compares the legacy type string, so any other type, such as photo, gives false.
     */
    private fun isAnimatedGifOrVideo(entity: MediaEntity): Boolean {
        return "animated_gif" == entity.type || "video" == entity.type
    }

    /**
     * Classifies without blocking first. Image, internal-browser, external-browser and
     * internal-player types return at once, the player case without a URL. Any other type needs a
     * Context for MediaUrlAsyncChecker and yields null without one.
     */
    override suspend fun checkMediaUrlAsync(activity: Context?, url: String?): MediaUrlCheckResult? {
        val type = MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(url)
        logger.dd("NonBlocking Result=" + type + "[" + url + "]")

        when (type) {
            MediaUrlType.IMAGE, MediaUrlType.MOVIE_INTERNAL_BROWSER -> {
                return MediaUrlCheckResult(url, MovieUrlWithType(type, url), null)
            }
            MediaUrlType.EX_BROWSER -> {
                return MediaUrlCheckResult(url, MovieUrlWithType(type, url), null)
            }
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                return MediaUrlCheckResult(url, MovieUrlWithType(type, null), null)
            }
            else -> {}
        }

        // Other types are resolved by an asynchronous check
        if (activity == null) {
            return null
        }
        return MediaUrlAsyncChecker(activity, url).start()
    }

    override fun getActualMediaUrl(url: String?, isSmall: Boolean, context: Context): ActualUrlWithErrorMessage {
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient

        if (url == null) {
            return ActualUrlWithErrorMessage(null)
        }

        logger.dd("[" + url + "]")

        val detectors = MediaUrlDispatcherDelegate.detectors

        // Detector order decides priority: the first result carrying either a URL or an error
        // message wins. A null result, or one with both fields null, moves on to the next
        // detector.
        for (detector in detectors) {
            val actualUrl = detector.toActualUrl(url, isSmall, client)
            if (actualUrl?.actualUrl != null) {
                return actualUrl
            }
            if (actualUrl?.errorMessage != null) {
                return actualUrl
            }
        }

        // No detector produced a URL or an error.
        return ActualUrlWithErrorMessage(null)
    }

    override fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType {
        return MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(url)
    }

    @Suppress("DEPRECATION")
    override fun getRenderMediaEntities(entity: EntitySupport): List<RenderMediaEntity> {
        // Use the `AppCache.getComplementedMedias` helper
        val medias = AppCache.getComplementedMedias(entity.getId())
        return getRenderMediaEntities(entity, medias)
    }

    /**
     * Reads the attachments of the status returned by getBoostedStatusOrStatus and maps each
     * guessed type to a Photo, Video or AnimatedGif entry, with the description as the last
     * argument. Other types are dropped, order is kept, and no duplicates are removed here.
     */
    override fun getRenderMediaEntitiesFromMstStatus(status: Status): List<RenderMediaEntity> {
        val list = ArrayList<RenderMediaEntity>()
        getBoostedStatusOrStatus(status).mediaAttachments.forEach { attachment ->
            when (attachment.getGuessType()) {
                MediaAttachment.Type.Image -> {
                    list.add(
                        RenderMediaEntity(
                            attachment.url,
                            RenderMediaEntity.Type.Photo,
                            null,
                            attachment.description
                        )
                    )
                }
                MediaAttachment.Type.Video -> {
                    list.add(
                        RenderMediaEntity(
                            attachment.url,
                            RenderMediaEntity.Type.Video,
                            null,
                            attachment.description
                        )
                    )
                }
                MediaAttachment.Type.Gifv -> {
                    list.add(
                        RenderMediaEntity(
                            attachment.url,
                            RenderMediaEntity.Type.AnimatedGif,
                            null,
                            attachment.description
                        )
                    )
                }
                else -> {
                    // ignore
                }
            }
        }
        return list
    }

    /**
     * Finds the video or gif entity whose preview image equals mediaUrl, the key used by
     * getRenderMediaEntities. V2 medias are searched before legacy entities, and a match on a
     * photo gives null.
     */
    override fun getRenderVideoEntity(
        mediaUrl: String,
        entitys: Array<MediaEntity>?,
        medias: Array<Media>?
    ): RenderVideoEntity? {
        if (medias != null) {
            for (media in medias) {
                when (media.type) {
                    Media.Type.AnimatedGif -> {
                        val e = media.asAnimatedGif
                        if (mediaUrl == e.previewImageUrl) {
                            logger.dd("animated-gif entity from medias [$e]")
                            return RenderVideoEntity(e)
                        }
                    }
                    Media.Type.Video -> {
                        val e = media.asVideo
                        if (mediaUrl == e.previewImageUrl) {
                            logger.dd("video entity from medias [$e]")
                            return RenderVideoEntity(e)
                        }
                    }
                    else -> {}
                }
            }
        }

        // Legacy entities match on mediaURLHttps, but only video or animated_gif entries qualify.
        if (entitys != null) {
            for (entity in entitys) {
                if (mediaUrl == entity.mediaURLHttps) {
                    if (isAnimatedGifOrVideo(entity)) {
                        logger.dd("video entity from ee [$entity]")
                        return RenderVideoEntity(entity)
                    }
                }
            }
        }
        return null
    }

    /**
     * Any legacy media entity counts, but v2 medias from AppCache are not consulted. Links count
     * only through isMediaUrl, not the twitter-gif test used when building render lists.
     */
    override fun hasMediaUrl(entity: EntitySupport): Boolean {
        // CARD は調べない

        // media
        if (entity.mediaEntities.isNotEmpty()) {
            return true
        }

        // url
        for (ue in entity.urlEntities) {
            if (isMediaUrl(ue.expandedURL)) {
                return true
            }
        }

        return false
    }

    override fun isInstagramUrl(url: String): Boolean {
        return InstagramDetector.isSupportedUrl(url)
    }

    override fun isMediaUrl(url: String?): Boolean {
        return MediaUrlDispatcherDelegate.isMediaUrl(url)
    }

    override fun isYoutubeUrl(url: String): Boolean {
        return YoutubeDetector.isSupportedUrl(url)
    }

    /**
     * Exposes the logger passed to the constructor.
     */
    override val getLogger: MyLogger = logger
}
