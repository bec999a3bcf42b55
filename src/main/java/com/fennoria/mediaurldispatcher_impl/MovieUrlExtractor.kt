package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

/**
 * A site whose pages hold a movie: finds the movie URL (and how to open it) for a page URL.
 */
interface MovieUrlExtractor {
    suspend fun getMovieUrl(url: String, activity: Context, jsonLoader: JsonLoader): MovieUrlWithType?
}
