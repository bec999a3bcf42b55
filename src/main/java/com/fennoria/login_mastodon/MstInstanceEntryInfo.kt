/*
 * Gson-mapped nested info block holding an instance's short description.
 */
package com.fennoria.login_mastodon

import com.google.gson.annotations.SerializedName

data class MstInstanceEntryInfo(
    @SerializedName("short_description")
    var short_description: String? = ""
)
