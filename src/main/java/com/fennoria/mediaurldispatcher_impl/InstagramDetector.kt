/*
 * Stub detector that joins both the image and movie interfaces but never matches, since every
 * method returns false or null. Dispatch moves past it, and isInstagramUrl in the dispatcher is
 * therefore always false.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

import okhttp3.OkHttpClient

object InstagramDetector : ImageDetector, MovieUrlExtractor {
    override suspend fun getMovieUrl(
        url: String,
        activity: Context,
        jsonLoader: JsonLoader
    ): MovieUrlWithType? {
        return null
    }

    override fun isSupportedUrl(url: String): Boolean {
        return false
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        return null
    }
}
