/*
 * Stops upward scrolling once the first item reported by the TimelineAdapter is fully at the top,
 * even when the default RecyclerView check would still allow it. The rule applies only when the
 * adapter is a TimelineAdapter. It compares the adapter's findFirstRealVisibleItemPosition with
 * the layout manager's first visible position and then checks that item view's top edge.
 */
package com.fennoria.timeline_fragment_impl.ui

import android.content.Context
import android.util.AttributeSet
import com.fennoria.timeline_renderer_api.TimelineAdapter

class MyRecyclerView : androidx.recyclerview.widget.RecyclerView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun canScrollVertically(direction: Int): Boolean {
        // 先頭の実アイテムより上にはスクロールさせない

        if (direction < 1) {
            // 上に戻すときのみ処理する
            val original = super.canScrollVertically(direction)

            // If the default check already refuses, return false without asking the adapter.
            if (!original) {
                return false
            }

            val adapter = adapter
            if (adapter is TimelineAdapter) {
                val firstRealVisibleItemPosition = adapter.findFirstRealVisibleItemPosition()
                // This assumes a LinearLayoutManager or a subclass; any other layout manager makes
                // this cast throw.
                val manager = layoutManager as androidx.recyclerview.widget.LinearLayoutManager

                return if (manager.findFirstVisibleItemPosition() == firstRealVisibleItemPosition) {
                    // 先頭の実アイテムが見えていて、その top が 0 ならそれ以上スクロールさせない
                    val view = manager.findViewByPosition(firstRealVisibleItemPosition)
                    // A top of -40 means the item is partly scrolled off, so scrolling up is
                    // allowed; a top of 0, or no view at that position, blocks it.
                    view != null && view.top != 0
                } else {
                    // Other items are still above the first real one, so upward scrolling stays
                    // allowed.
                    true
                }
            }
            // For any other adapter the default answer, already known to be true, is kept.
            return true
        }

        // A positive direction (downward) is never restricted.
        return super.canScrollVertically(direction)
    }
}
