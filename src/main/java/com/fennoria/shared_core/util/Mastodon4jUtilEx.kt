package com.fennoria.shared_core.util

import com.google.gson.JsonParser
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.MediaAttachment
import java.util.Locale

/**
 * Keeps each answered object's raw JSON under its "id".
 */
fun <T> MastodonRequest<T>.collectJsonTo(dest: HashMap<Long, String>): MastodonRequest<T> =
    doOnJson { json, _ ->
        val id = JsonParser.parseString(json).asJsonObject.get("id")?.asLong
        if (id != null) dest[id] = json
    }

/**
 * The type the server gives; when it says unknown, the type the URL's extension suggests.
 */
fun MediaAttachment.getGuessType(): MediaAttachment.Type {
    MediaAttachment.Type.values().firstOrNull { it.value == type && it != MediaAttachment.Type.Unknown }?.let { return it }
    val extension = (remoteUrl ?: url).substringBefore('?').substringAfterLast('.').lowercase(Locale.US)
    return when (extension) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "avif" -> MediaAttachment.Type.Image
        "mp4", "m4v", "mov", "webm" -> MediaAttachment.Type.Video
        "mp3", "ogg", "oga", "wav", "flac", "m4a" -> MediaAttachment.Type.Audio
        else -> MediaAttachment.Type.Unknown
    }
}

@get:JvmName("guessTypeOf")
val MediaAttachment.guessType: MediaAttachment.Type
    get() = getGuessType()
