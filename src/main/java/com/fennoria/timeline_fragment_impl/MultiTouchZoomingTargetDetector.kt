package com.fennoria.timeline_fragment_impl

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/**
 * Picks what a pinch resizes from the part of the row under the fingers: a link image, the photos
 * (one photo or several), else the font.
 */
class MultiTouchZoomingTargetDetector(private val f: PagerFragmentImpl) {

    fun detectMultiTouchTarget(event: MotionEvent): MultiTouchZoomingTarget {
        val rv = f.mRecyclerViewPresenter.mRecyclerView
        // the middle of the first two fingers, in the list's coordinates
        val x = if (event.pointerCount >= 2) (event.getX(0) + event.getX(1)) / 2 else event.x
        val y = if (event.pointerCount >= 2) (event.getY(0) + event.getY(1)) / 2 else event.y
        val row = rv.findChildViewUnder(x, y) ?: return MultiTouchZoomingTarget.Font

        val rvRect = Rect()
        rv.getGlobalVisibleRect(rvRect)
        val globalX = rvRect.left + x.toInt()
        val globalY = rvRect.top + y.toInt()

        if (isUnder(row.findViewById(R.id.link_url_image), globalX, globalY)) {
            return MultiTouchZoomingTarget.LinkThumbnailImage
        }
        if (isUnder(row.findViewById(R.id.photo_area), globalX, globalY)) {
            val photo2 = row.findViewById<View>(R.id.photo_image2)
            return if (photo2 != null && photo2.visibility == View.VISIBLE) {
                MultiTouchZoomingTarget.MultiThumbnailImage
            } else {
                MultiTouchZoomingTarget.SingleThumbnailImage
            }
        }
        return MultiTouchZoomingTarget.Font
    }

    private fun isUnder(view: View?, globalX: Int, globalY: Int): Boolean {
        if (view == null || view.visibility != View.VISIBLE) return false
        val rect = Rect()
        return view.getGlobalVisibleRect(rect) && rect.contains(globalX, globalY)
    }
}
