package com.fennoria.mst_core

import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Mastodon クライアント共通の HTTP 設定と Gson。
 * Clients built from the one builder share its connection pool and dispatcher.
 */
object MstConstants {
    val sOkHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)

    val sGson = Gson()
}
