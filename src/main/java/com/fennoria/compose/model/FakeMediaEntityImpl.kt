package com.fennoria.compose.model

import twitter4j.MediaEntity

/**
 * A local attachment seen as a tweet's MediaEntity, so the preview row shows it as a posted photo.
 */
class FakeMediaEntityImpl(private val media: AttachedMedia) : MediaEntity {
    private val url = media.uri.toString()

    override fun getId(): Long = -1L
    override fun getMediaURL(): String = url
    override fun getMediaURLHttps(): String = url
    override fun getSizes(): Map<Int, MediaEntity.Size> = emptyMap()
    override fun getType(): String = media.type
    override fun getVideoAspectRatioWidth(): Int = 0
    override fun getVideoAspectRatioHeight(): Int = 0
    override fun getVideoDurationMillis(): Long = 0L
    override fun getVideoVariants(): Array<MediaEntity.Variant> = arrayOf()
    override fun getExtAltText(): String? = null
    override fun getText(): String = url
    override fun getURL(): String = url
    override fun getExpandedURL(): String = url
    override fun getDisplayURL(): String = url
    // The attachment is not part of the text.
    override fun getStart(): Int = 0
    override fun getEnd(): Int = 0
}
