package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.MediaUrlType

import jp.quasatro.util.TkUtil

/**
 * The rules that tell a URL's kind from the URL alone, without network.
 */
object MediaUrlDispatcherDelegate {

    // also the order in which MediaUrlDispatcherImpl.getActualMediaUrl tries them
    val detectors = arrayOf<ImageDetector>(
        OfficialTwitterImageDetector,
        InstagramDetector,
        TwitPicDetector,
        MobyToDetector,
        PhotozouDetector,
        GyazoDetector,
        YfrogDetector,
        DropboxDetector,
        VineDetector,
        MiilMeDetector,
        MovapicDetector,
        OwlyDetector,
        ImgurDetector,
        YoutubeDetector,
        NicovideoDetector,
        RawImageDetector,
    )

    /**
     * True when some detector knows the URL, so it has an image (a photo or a movie's thumbnail).
     */
    fun isMediaUrl(url: String?): Boolean {
        url ?: return false
        return detectors.any { it.isSupportedUrl(url) }
    }

    /**
     * Movie sites and the animated GIFs of tweets are told apart here; images and other URLs are
     * UNKNOWN and are left to the asynchronous check.
     */
    fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType {
        url ?: return MediaUrlType.UNKNOWN
        return when {
            YoutubeDetector.isSupportedUrl(url) -> MediaUrlType.EX_BROWSER
            NicovideoDetector.isSupportedUrl(url) || VineDetector.isSupportedUrl(url) -> MediaUrlType.MOVIE_INTERNAL_BROWSER
            TkUtil.isTwitterGifImageUrl(url) -> MediaUrlType.OFFICIAL_OLD_GIF
            else -> MediaUrlType.UNKNOWN
        }
    }
}
