package com.fennoria.login_mastodon

import c8.c_2

/**
 * インスタンスリストの個別インスタンス情報データ
 */
data class MstInstanceEntry(
    @c_2("id")
    var id: String = "",
    @c_2("name")
    var name: String = "",
    @c_2("uptime")
    var uptime: Long = 0,
    @c_2("version")
    var version: String? = "",
    @c_2("ipv6")
    var ipv6: Boolean = false,
    @c_2("https_score")
    var https_score: Long = 0,
    @c_2("users")
    var users: Long = 0,
    @c_2("statuses")
    var statuses: Long = 0,
    @c_2("connections")
    var connections: Long = 0,
    @c_2("open_registrations")
    var openRegistrations: Boolean = false,
    @c_2("info")
    var info: MstInstanceEntryInfo? = null,
    @c_2("thumbnail")
    var thumbnail: String? = "",
    @c_2("thumbnail_proxy")
    var thumbnailProxy: String = "",
    @c_2("active_users")
    var active_users: Long = 0,
) {
    // idが等しければ同じインスタンスとみなす
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance never equals this entry, even with the same
        // id.
        if (javaClass != other?.javaClass) return false

        other as MstInstanceEntry

        if (id != other.id) return false

        return true
    }

    /**
     * Hashes only id to stay consistent with equals, so entries differing only in users or uptime
     * collide by design.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
