/*
 * Holds a view's target width and height as a plain value pair.
 */
package com.fennoria.timeline_renderer_impl

data class ImageViewSpec(val width: Int, val height: Int)
