/*
 * Gson data model for one Mastodon server listing, with JSON keys mapped through SerializedName.
 * Most fields default to empty or zero, but languages and categories have no default, so Kotlin
 * callers must pass both.
 */
package com.fennoria.login_mastodon

import com.google.gson.annotations.SerializedName

@Suppress("unused")
data class MstServerEntry (
        @SerializedName("domain") var domain: String = "",
        @SerializedName(value = "version") var version: String = "",
        @SerializedName(value = "description") var description: String = "",
        @SerializedName("languages") var languages: List<String>,
        @SerializedName("region") var region: String = "",
        @SerializedName("categories") var categories: List<String>,
        @SerializedName("proxied_thumbnail") var proxiedThumbnail: String = "",
        @SerializedName("total_users") var totalUsers: Long = 0,
        @SerializedName("last_week_users") var lastWeekUsers: Long = 0,
        @SerializedName("approval_required") var approvalRequired: Boolean = false,

        @SerializedName(value="language")var language: String = "",
        @SerializedName(value="category")var category: String = ""
)
