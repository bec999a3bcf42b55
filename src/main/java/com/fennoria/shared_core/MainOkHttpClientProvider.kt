package com.fennoria.shared_core

import android.content.Context
import okhttp3.OkHttpClient

/**
 * Implemented by the Application, which keeps one OkHttpClient (and so one connection pool and
 * cache) for the whole app.
 */
interface MainOkHttpClientProvider {
    val provideOkHttpClient: OkHttpClient
}

/**
 * Throws ClassCastException unless the Application implements MainOkHttpClientProvider.
 */
fun Context.asMainOkHttpClientProvider(): MainOkHttpClientProvider {
    return applicationContext as MainOkHttpClientProvider
}
