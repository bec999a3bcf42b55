package com.fennoria.mst_core

/**
 * インスタンスへのアプリ登録情報 (client_id / client_secret)。
 */
data class MstInstanceInfo(
    var instanceName: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null
)
