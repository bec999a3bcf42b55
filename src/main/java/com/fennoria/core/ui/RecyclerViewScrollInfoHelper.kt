/*
 * getScrollInfo reads the first visible position and its view's top pixel offset into a
 * ScrollInfo. That object can be saved to and restored from a Bundle, and
 * scrollToPositionWithOffset later puts the list back at the same spot. Without a
 * LinearLayoutManager, reading gives 0/0 and restoring does nothing.
 */
package com.fennoria.core.ui

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.quasatro.util.MyLogger

/**
 * Reads and restores the first visible row of a list with its top offset.
 */
class RecyclerViewScrollInfoHelper(private val logger: MyLogger = MyLogger("")) {

    class ScrollInfo {
        var pos: Int = 0
        var y: Int = 0

        /**
         * The keys are fixed, so one Bundle holds only one ScrollInfo.
         */
        fun saveToBundle(outState: Bundle) {
            outState.putInt("ScrollInfo.pos", pos)
            outState.putInt("ScrollInfo.y", y)
        }

        fun restoreFromBundle(savedInstanceState: Bundle) {
            pos = savedInstanceState.getInt("ScrollInfo.pos", 0)
            y = savedInstanceState.getInt("ScrollInfo.y", 0)
        }

        override fun toString() = "pos[$pos], y[$y]"
    }

    fun getScrollInfo(recyclerView: RecyclerView): ScrollInfo {
        val si = ScrollInfo()
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return si
        // For an empty list, findFirstVisibleItemPosition returns -1 (NO_POSITION), so the value
        // is clamped to 0.
        si.pos = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        // The top is negative when the row is partly scrolled off. For example, it is -40 when the
        // row's upper 40 px are hidden, and passing it back as the offset restores that.
        si.y = lm.findViewByPosition(si.pos)?.top ?: 0
        logger.dd("$si")
        return si
    }

    fun scrollToPositionWithOffset(recyclerView: RecyclerView, pos: Int, y: Int) {
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        lm.scrollToPositionWithOffset(pos, y)
    }
}
