/*
 * Wraps one page's RecyclerView so the fragment can set it up, attach touch listeners, and read or
 * move the scroll position. The fragment assigns mRecyclerView from its inflated layout and then
 * calls the setup and listener methods. The scroll, focus and clear methods check initialized
 * first and do nothing before the list is set. layoutManager and the two listener methods read the
 * list without that check.
 */
package com.fennoria.timeline_fragment_impl.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.MyLogger

/**
 * Owns the RecyclerView of one page: setup, swipe refresh, pinch listener, scroll save/restore.
 * mRecyclerView must be set (from the page's layout) before any other call.
 */
class RecyclerViewPresenter(private val logger: MyLogger) {

    lateinit var mRecyclerView: RecyclerView

    /**
     * Lets callers skip work before the view exists, since reading an unset lateinit property
     * throws.
     */
    val initialized: Boolean
        get() = this::mRecyclerView.isInitialized

    /**
     * The cast throws ClassCastException if the list was given a layout manager of another kind.
     */
    val layoutManager: LinearLayoutManager
        get() = mRecyclerView.layoutManager as LinearLayoutManager

    private val scrollInfoHelper by lazy { RecyclerViewScrollInfoHelper(logger) }

    fun setupSwipeRefreshLayoutRecyclerView(swipeRefreshLayout: SwipeRefreshLayout, activity: Activity?) {
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity)
        // The fragment that owns the layout is its refresh listener.
        swipeRefreshLayout.isEnabled = true
    }

    fun getScrollInfo(): RecyclerViewScrollInfoHelper.ScrollInfo {
        // Before the list is set, a default ScrollInfo comes back instead of reading from the
        // list.
        if (!initialized) return RecyclerViewScrollInfoHelper.ScrollInfo()
        return scrollInfoHelper.getScrollInfo(mRecyclerView)
    }

    fun restoreScrollPos(activity: Context?, scrollInfo: RecyclerViewScrollInfoHelper.ScrollInfo) {
        if (activity == null || !initialized) return
        logger.dd("restore: $scrollInfo")
        scrollInfoHelper.scrollToPositionWithOffset(mRecyclerView, scrollInfo.pos, scrollInfo.y)
    }

    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        if (!initialized) return
        // Negative positions are raised to 0. For example, size - 1 on an empty list gives -1,
        // which lands on the top row.
        scrollInfoHelper.scrollToPositionWithOffset(mRecyclerView, position.coerceAtLeast(0), offset)
    }

    fun scrollToTop() {
        scrollToPositionWithOffset(0, 0)
    }

    fun requestFocus() {
        if (initialized) mRecyclerView.requestFocus()
    }

    /**
     * A horizontal drag inside the list is left to the ViewPager only when the list itself does
     * not scroll sideways.
     */
    fun addViewPagerContentRecyclerViewTouchEventInterceptor() {
        mRecyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    // Checked only on ACTION_DOWN, so the choice holds for the whole gesture. The
                    // parent may not intercept while the list can scroll sideways in either
                    // direction. Returning false leaves every event with the list.
                    rv.parent?.requestDisallowInterceptTouchEvent(rv.canScrollHorizontally(1) || rv.canScrollHorizontally(-1))
                }
                return false
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchListenerForPinchInOutAndSaveTouchPosition(fragment: PagerFragmentImpl) {
        mRecyclerView.addOnItemTouchListener(fragment.MyResizableTouchListenerWithSaveTouchPos())
    }

    fun clearOnScrollListeners() {
        if (initialized) mRecyclerView.clearOnScrollListeners()
    }
}
