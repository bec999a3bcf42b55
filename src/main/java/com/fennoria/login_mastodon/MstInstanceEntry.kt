/*
 * Gson-mapped record of one instance from an instance list. Equality and hashing use only id, so
 * sets and maps treat two entries with the same id as one, even when their other stats differ.
 */
package com.fennoria.login_mastodon

import com.google.gson.annotations.SerializedName

/**
 * インスタンスリストの個別インスタンス情報データ
 */
data class MstInstanceEntry(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("name")
    var name: String = "",
    @SerializedName("uptime")
    var uptime: Long = 0,
    @SerializedName("version")
    var version: String? = "",
    @SerializedName("ipv6")
    var ipv6: Boolean = false,
    @SerializedName("https_score")
    var https_score: Long = 0,
    @SerializedName("users")
    var users: Long = 0,
    @SerializedName("statuses")
    var statuses: Long = 0,
    @SerializedName("connections")
    var connections: Long = 0,
    @SerializedName("open_registrations")
    var openRegistrations: Boolean = false,
    @SerializedName("info")
    var info: MstInstanceEntryInfo? = null,
    @SerializedName("thumbnail")
    var thumbnail: String? = "",
    @SerializedName("thumbnail_proxy")
    var thumbnailProxy: String = "",
    @SerializedName("active_users")
    var active_users: Long = 0,
) {
    // idが等しければ同じインスタンスとみなす
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null argument or an object of any other class is never equal.
        if (javaClass != other?.javaClass) return false

        other as MstInstanceEntry

        // Every field except id is ignored here.
        if (id != other.id) return false

        return true
    }

    /**
     * Built only from id to match equals: entries with the same id hash alike whatever their user
     * counts.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
