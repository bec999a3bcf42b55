/*
 * Holds one media item for rendering as a URL, a type, optional pixel dimensions and optional alt
 * text, built from twitter4j media objects or from JSON. Each secondary constructor maps one
 * source shape onto the primary one, so every instance carries the same four fields whatever its
 * origin. toJson writes exactly the keys the JSONObject constructor reads back.
 */
package com.fennoria.shared_api

import org.json.JSONObject
import twitter4j.Media
import twitter4j.MediaEntity

@Suppress("DEPRECATION")
data class RenderMediaEntity(
    val url: String,
    val type: Type,
    val size: Size?,
    val extAltText: String?
) {
    enum class Type(val rawValue: String) {
        Unknown("unknown"),
        Photo("photo"),
        Video("video"),
        AnimatedGif("animated_gif"),
        Web("web");

        companion object {
            // Upper-case names some callers use for Video and AnimatedGif.
            val VIDEO = Video
            val ANIMATED_GIF = AnimatedGif

            /**
             * Matches the raw name exactly and case-sensitively; any unmatched name, such as
             * "PHOTO" or "gif", yields Unknown rather than failing.
             */
            fun fromString(typeName: String): Type {
                for (t in values()) {
                    if (t.rawValue == typeName) {
                        return t
                    }
                }
                return Unknown
            }
        }
    }

    data class Size(
        val width: Int,
        val height: Int,
    )

    /**
     * Used when only a URL is known: the type is Unknown, and size and alt text stay null.
     */
    constructor(url: String) : this(
        url = url,
        type = Type.Unknown,
        size = null,
        extAltText = null,
    ) {
    }

    constructor(url: String, photo: Media.Photo) : this(
        url = url,
        type = Type.Photo,
        size = Size(
            width = photo.width,
            height = photo.height,
        ),
        extAltText = photo.altText,
    ) {
    }

    constructor(url: String, video: Media.Video) : this(
        url = url,
        type = Type.Video,
        size = Size(
            width = video.width,
            height = video.height,
        ),
        extAltText = video.altText,
    ) {
    }

    constructor(url: String, animatedGif: Media.AnimatedGif) : this(
        url = url,
        type = Type.AnimatedGif,
        size = Size(
            width = animatedGif.width,
            height = animatedGif.height,
        ),
        extAltText = animatedGif.altText,
    ) {
    }

    constructor(url: String, mediaEntity: MediaEntity) : this(
        url = url,
        type = Type.fromString(mediaEntity.type),
        // largest size that is resized to fit, falling back to the thumbnail
        size = mediaEntity.sizes.run {
            // Example: if LARGE is cropped and MEDIUM is FIT, MEDIUM's dimensions are used; if
            // none of the three is FIT, THUMB is looked up, and a missing entry for the chosen key
            // leaves size null.
            this[
                    listOf(MediaEntity.Size.LARGE, MediaEntity.Size.MEDIUM, MediaEntity.Size.SMALL).firstOrNull {
                        this[it]?.resize == MediaEntity.Size.FIT
                    } ?: MediaEntity.Size.THUMB
            ]?.let { Size(width = it.width, height = it.height) }
        },
        extAltText = mediaEntity.extAltText,
    ) {
    }

    /**
     * Size is built only when both width and height keys exist, so a lone width gives null; a
     * missing url or type key makes getString throw.
     */
    constructor(json: JSONObject) : this(
        url = json.getString("url"),
        type = Type.fromString(json.getString("type")),
        size = if (json.has("size.width") && json.has("size.height"))
            Size(width = json.getInt("size.width"), height = json.getInt("size.height"))
        else
            null,
        extAltText = if (json.has("extAltText")) json.optString("extAltText") else null,
    ) {
    }

    fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("url", url)
        result.put("type", type.rawValue)
        // A null size puts null, which org.json treats as removing the key, so the constructor's
        // has checks later read size back as null.
        result.put("size.width", size?.width)
        result.put("size.height", size?.height)
        result.put("extAltText", extAltText)
        return result
    }
}
