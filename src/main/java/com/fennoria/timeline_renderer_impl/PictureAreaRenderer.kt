package com.fennoria.timeline_renderer_impl

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import coil.load
import coil.transform.BlurTransformation
import com.fennoria.shared_api.RenderMediaEntity
import jp.quasatro.util.TkUtil

/**
 * Loads one thumbnail of a row's photo area: the slot is sized to sizePercent of the spec given to
 * render, the video mark shows for videos and GIFs, and sensitive media are blurred.
 */
class PictureAreaRenderer(
    private val renderer: TimelineRenderer,
    private val statusId: Long,
    private val imageView: ImageView,
    private val videoMark: View,
    private val holder: TimelineAdapterViewHolder,
    private val entities: List<RenderMediaEntity>,
    private val index: Int,
    private val screenName: String,
    private val sizePercent: Int,
    private val nsfw: Boolean,
) {
    fun render(width: Int, height: Int) {
        val entity = entities[index]

        imageView.visibility = View.VISIBLE
        imageView.layoutParams = imageView.layoutParams.apply {
            this.width = width * sizePercent / 100
            this.height = height * sizePercent / 100
        }
        imageView.contentDescription = entity.extAltText ?: "@$screenName"

        val isMovie = entity.type == RenderMediaEntity.Type.Video || entity.type == RenderMediaEntity.Type.AnimatedGif
        videoMark.visibility = if (isMovie) View.VISIBLE else View.GONE
        videoMark.tag = entity.url

        // A partial rebind keeps a picture that already shows this URL
        if (holder.skipPhotoRendering && imageView.tag == entity.url) {
            return
        }
        imageView.tag = entity.url
        renderer.logger.dd("load photo [$statusId][$index] ${entity.url}")
        imageView.load(entity.url) {
            if (nsfw) {
                transformations(BlurTransformation(imageView.context, 25f, 4f))
            }
        }
    }
}

/**
 * Rounds the corners of a thumbnail (clip to a rounded outline), or makes them square again.
 */
fun ImageView.setRoundImage(round: Boolean) {
    if (round) {
        val radius = TkUtil.dipToPixel(context, 6).toFloat()
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    } else {
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = false
    }
}
