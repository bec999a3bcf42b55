/*
 * Builds a deferred save action for one image URL of a tweet. On invoke it reads the complemented
 * media cached for the tweet's id and asks the fragment's media URL dispatcher whether the URL
 * renders as a video. It then starts exactly one download, video or image, through
 * MediaDownloadWorker.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.core.AppCache
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.getId

import twitter4j.EntitySupport

/**
 * Downloads the video behind the image URL if there is one, otherwise the image itself.
 */
internal class SaveImageDownloadAction(
    private val entitySupport: EntitySupport,
    private val fragment: TimelineFragment,
    private val imageUrl: String
) : () -> Unit {

    override fun invoke() {
        // Cached complemented media for this entity's id are passed to the dispatcher along with
        // the entity's own media entities when it matches the URL.
        val complementedMedias = AppCache.getComplementedMedias(entitySupport.getId())
        val videoEntity =
            fragment.mediaUrlDispatcher.getRenderVideoEntity(
                imageUrl,
                entitySupport.mediaEntities,
                complementedMedias
            )
        if (videoEntity != null) {
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the action runs.
            MediaDownloadWorker.startVideoDownload(
                fragment.requireActivity(),
                fragment.logger,
                videoEntity
            )
            // Returning here keeps the two downloads exclusive, so a URL that resolves to a video
            // never also starts an image download.
            return
        }

        MediaDownloadWorker.startImageDownload(fragment.requireActivity(), fragment.logger, imageUrl)
    }
}
