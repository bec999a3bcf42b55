/*
 * Declares the media-opening calls: from a URL with its rendered entities, from a list row, or
 * straight to the movie player.
 */
package com.fennoria.timeline_fragment_api

import android.app.Activity
import androidx.activity.ComponentActivity
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity

/**
 * Opens a media URL: image viewer, movie player, in-app or external browser.
 */
interface MediaUrlPresenter {
    fun openMedia(activity: ComponentActivity, mediaUrl: String, mediaEntities: List<RenderMediaEntity>, videoEntities: List<RenderVideoEntity?>)
    fun openMediaOfListData(activity: ComponentActivity, data: ListData, mediaIndexToOpen: Int)
    /**
     * Unlike the other two calls, this one takes an activity that may be null, and the movie URL
     * and HTML may be null too.
     */
    fun openMoviePlayer(activity: Activity?, url: String, movieUrl: String?, movieHtml: String?)
}
