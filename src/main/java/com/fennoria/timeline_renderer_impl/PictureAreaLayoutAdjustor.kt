package com.fennoria.timeline_renderer_impl

import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_api.RenderMediaEntity

/**
 * Photo grid of a row: the size of each of the five photo slots, in pixels of the full picture area
 * width. A null slot is hidden.
 */
object PictureAreaLayoutAdjustor {

    class Layout(val imageViewSpecs: Array<ImageViewSpec?>)

    private const val SLOT_COUNT = 5

    fun adjust(entities: List<RenderMediaEntity>, thumbnailLayoutType: Int, width: Int): Layout {
        val specs = arrayOfNulls<ImageViewSpec>(SLOT_COUNT)
        val count = minOf(entities.size, SLOT_COUNT)
        if (count == 0) return Layout(specs)

        if (count == 1) {
            // One picture keeps its aspect ratio, between 1:3 and 1:1 of the width
            val size = entities[0].size
            val height = if (size == null || size.width <= 0) {
                width * 9 / 16
            } else {
                (width.toLong() * size.height / size.width).toInt().coerceIn(width / 3, width)
            }
            specs[0] = ImageViewSpec(width, height)
            return Layout(specs)
        }

        if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal.rawValue) {
            // squares in one line
            val side = width / count
            for (i in 0 until count) specs[i] = ImageViewSpec(side, side)
            return Layout(specs)
        }

        // The official-app layouts: a 16:9 block split into two columns (three: the first is full width)
        val blockHeight = width * 9 / 16
        val half = width / 2
        when (count) {
            2 -> for (i in 0 until 2) specs[i] = ImageViewSpec(half, blockHeight)
            3 -> {
                specs[0] = ImageViewSpec(width, blockHeight / 2)
                specs[1] = ImageViewSpec(half, blockHeight / 2)
                specs[2] = ImageViewSpec(half, blockHeight / 2)
            }
            4 -> for (i in 0 until 4) specs[i] = ImageViewSpec(half, blockHeight / 2)
            else -> {
                specs[0] = ImageViewSpec(half, blockHeight / 2)
                specs[1] = ImageViewSpec(half, blockHeight / 2)
                for (i in 2 until 5) specs[i] = ImageViewSpec(width / 3, blockHeight / 2)
            }
        }
        return Layout(specs)
    }
}
