/*
 * Keeps the preview or expanded URL of a video or animated GIF together with its single
 * highest-bitrate variant, built from twitter4j media objects or from JSON. Each media constructor
 * runs one of the private companion helpers to pick the variant, then copies its bitrate, content
 * type and URL into a local Variant. The two toJson methods and the JSONObject constructor form a
 * round trip, with the variant nested under its own key.
 */
package com.fennoria.shared_api

import org.json.JSONObject
import twitter4j.Media
import twitter4j.MediaEntity

@Suppress("DEPRECATION")
data class RenderVideoEntity(
    val expandedURL: String,
    val maxBitrateVariant: Variant?,
) {
    data class Variant(
        val bitRate: Int?,
        val contentType: String,
        val url: String,
    )

    constructor(animatedGif: Media.AnimatedGif) : this(
        expandedURL = animatedGif.previewImageUrl,
        maxBitrateVariant = animatedGif.variants.getMaxBitrateVideoVariant()?.run {
            Variant(
                bitRate = bitRate,
                contentType = contentType,
                url = url,
            )
        },
    ) {
    }

    constructor(video: Media.Video) : this(
        expandedURL = video.previewImageUrl,
        maxBitrateVariant = video.variants.getMaxBitrateVideoVariant()?.run {
            Variant(
                bitRate = bitRate,
                contentType = contentType,
                url = url,
            )
        },
    ) {
    }

    constructor(e: MediaEntity) : this(
        expandedURL = e.expandedURL,
        maxBitrateVariant = e.getMaxBitrateVideoVariant()?.run {
            Variant(
                bitRate = bitrate,
                contentType = contentType,
                url = url,
            )
        },
    ) {
    }

    companion object {
        private fun Array<Media.Variant>.getMaxBitrateVideoVariant(): Media.Variant? {
            var max: Media.Variant? = null
            for (v in this) {
                // A null bitrate counts as 0, and the strict > keeps the earlier variant on ties:
                // for bitrates null, 832000, 832000 the second element wins; an empty array
                // returns null.
                if (max == null || (v.bitRate ?: 0) > (max.bitRate ?: 0)) {
                    max = v
                }
            }
            return max
        }

        private fun MediaEntity.getMaxBitrateVideoVariant(): MediaEntity.Variant? {
            return videoVariants.fold(
                null
            ) { result: MediaEntity.Variant?, item ->
                if (result == null || item.bitrate > result.bitrate) {
                    item
                } else {
                    result
                }
            }
        }
    }

    constructor(json: JSONObject) : this(
        expandedURL = json.getString("expandedURL"),
        maxBitrateVariant = json.optJSONObject("maxBitrateVariant")?.let { maxBitrateVariantJson ->
            Variant(
                bitRate = if (maxBitrateVariantJson.has("bitRate")) maxBitrateVariantJson.getInt("bitRate") else null,
                contentType = maxBitrateVariantJson.getString("contentType"),
                url = maxBitrateVariantJson.getString("url"),
            )
        },
    ) {
    }

    @Suppress("MemberVisibilityCanBePrivate")
    private fun toJson(variant: Variant): JSONObject {
        val result = JSONObject()
        result.put("bitRate", variant.bitRate)
        result.put("contentType", variant.contentType)
        result.put("url", variant.url)
        return result
    }

    fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("expandedURL", expandedURL)
        result.put("maxBitrateVariant", maxBitrateVariant?.let { toJson(it) })
        return result
    }
}
