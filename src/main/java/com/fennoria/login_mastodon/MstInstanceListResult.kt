package com.fennoria.login_mastodon

import com.google.gson.annotations.SerializedName

/**
 * インスタンスリストresponse
 *
 * 以下のような形式。配列はinstancesという名前が付いている。
 * { "instances": [], }
 */
data class MstInstanceListResult(
    @SerializedName("instances")
    var instances: List<MstInstanceEntry> = listOf()
)
