/*
 * Carries what the image viewer is given: media URLs, a browse URL, the selected index, an
 * edit-menu flag and optional media and video entity lists. toJson writes it to a JSONObject, and
 * the JSON constructor or fromJson reads it back using the same keys, so it can be passed as text.
 * equals, hashCode and toString are overridden so the urls array is handled by its contents.
 */
package com.fennoria.shared_api

import org.json.JSONArray
import org.json.JSONObject

data class ImageViewerMediaParam(
    val urls: Array<String>,
    val browseUrl: String,
    val selectedIndex: Int = 0,
    val enableEditMenu: Boolean = false,
    val mediaEntities: List<RenderMediaEntity>? = null,
    val videoEntities: List<RenderVideoEntity?>? = null,
) {
    /**
     * A single URL serves as both the only media URL and the browse URL.
     */
    constructor(mediaUrl: String) : this(arrayOf(mediaUrl), mediaUrl)

    constructor(mediaUrl: String, browseUrl: String) : this(arrayOf(mediaUrl), browseUrl)

    /**
     * urls, browseUrl, selectedIndex and enableEditMenu are read with get calls, which throw
     * JSONException when a key is missing. The two entity lists are optional.
     */
    constructor(json: JSONObject) : this(
        urlsOf(json),
        json.getString("browseUrl"),
        json.getInt("selectedIndex"),
        json.getBoolean("enableEditMenu"),
        mediaEntitiesOf(json),
        videoEntitiesOf(json),
    )

    fun toJson(): JSONObject {
        val root = JSONObject()

        val array = JSONArray()
        urls.forEach {
            array.put(it)
        }
        root.put("urls", array)

        root.put("selectedIndex", selectedIndex)
        root.put("browseUrl", browseUrl)
        root.put("enableEditMenu", enableEditMenu)

        // A null list leaves the key out, and mediaEntitiesOf reads that back as null. An empty
        // list writes an empty array and reads back as an empty list.
        mediaEntities?.let {
            val entitiesArray = JSONArray()
            it.forEach { entity ->
                entitiesArray.put(entity.toJson())
            }
            root.put("mediaEntities", entitiesArray)
        }

        videoEntities?.let {
            val entitiesArray = JSONArray()
            it.forEach { entity ->
                entitiesArray.put(entity?.toJson())
            }
            root.put("videoEntities", entitiesArray)
        }

        return root
    }

    // urls is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageViewerMediaParam

        if (!urls.contentEquals(other.urls)) return false
        if (browseUrl != other.browseUrl) return false
        if (selectedIndex != other.selectedIndex) return false
        if (enableEditMenu != other.enableEditMenu) return false
        if (mediaEntities != other.mediaEntities) return false
        if (videoEntities != other.videoEntities) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the array's content hash so that params which are equal by content also hash
        // equally.
        var result = urls.contentHashCode()
        result = 31 * result + browseUrl.hashCode()
        result = 31 * result + selectedIndex
        result = 31 * result + enableEditMenu.hashCode()
        result = 31 * result + (mediaEntities?.hashCode() ?: 0)
        result = 31 * result + (videoEntities?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ImageViewerMediaParam(urls=${urls.contentToString()}, browseUrl='$browseUrl', selectedIndex=$selectedIndex, enableEditMenu=$enableEditMenu, mediaEntities=$mediaEntities, videoEntities=$videoEntities)"
    }

    companion object {
        fun fromJson(jsonText: String): ImageViewerMediaParam {
            return ImageViewerMediaParam(JSONObject(jsonText))
        }

        private fun urlsOf(json: JSONObject): Array<String> {
            val urls = json.getJSONArray("urls")
            // Copies the JSON array into a fixed-size array of the same length.
            return Array(urls.length()) { urls.getString(it) }
        }

        private fun mediaEntitiesOf(json: JSONObject): List<RenderMediaEntity>? {
            return json.optJSONArray("mediaEntities")?.let { entities ->
                val list = mutableListOf<RenderMediaEntity>()
                for (i in 0 until entities.length()) {
                    // getJSONObject throws if any element is not an object, unlike the
                    // optJSONObject used for video entries.
                    val entitiesObject = entities.getJSONObject(i)
                    val mediaEntity = RenderMediaEntity(entitiesObject)
                    list.add(mediaEntity)
                }
                list
            }
        }

        private fun videoEntitiesOf(json: JSONObject): List<RenderVideoEntity?>? {
            return json.optJSONArray("videoEntities")?.let { entities ->
                val list = mutableListOf<RenderVideoEntity?>()
                for (i in 0 until entities.length()) {
                    val entitiesObject = entities.optJSONObject(i)
                    val videoEntity = entitiesObject?.let { obj ->
                        RenderVideoEntity(obj)
                    }
                    list.add(videoEntity)
                }
                list
            }
        }
    }
}
