package com.fennoria.login_mastodon

import c8.c_2

/**
 * インスタンスリストresponse
 *
 * 以下のような形式。配列はinstancesという名前が付いている。
 * { "instances": [], }
 */
data class MstInstanceListResult(
    @c_2("instances")
    var instances: List<MstInstanceEntry> = listOf()
)
