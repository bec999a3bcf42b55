/*
 * Styles the tab strip and handles its touches: text size, spacing, dimmed side titles, indicator
 * and background colors, and hiding it in landscape. setup applies the styling once and reads
 * currentPage, so that value must already be set. setColor can be called again with a page index
 * to recolor the indicator, and onConfigurationChanged re-checks visibility on rotation.
 * setupTouchListener sends the strip's touches to a GestureDetector: a tap on the middle of the
 * strip requests scroll-to-top-or-reload for the current page, and a long press opens the tab
 * configuration menu.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.fennoria.FennoRia
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLog

class PagerTabStripPresenter(private val tp: FennoRia) {
    private val viewModel by lazy { tp.viewModel }
    private val pagerTabStrip by lazy { tp.binding.pagerTabStrip }

    fun onConfigurationChanged(newConfig: Configuration) {
        // In landscape the strip is hidden when HideTabBarOnLandscape is true, its default; with
        // it false the method returns without touching visibility. Any other orientation shows the
        // strip.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // ランドスケープ時はタブ非表示
            if (!PrefUtil.sharedPreferences.getBoolean("HideTabBarOnLandscape", true)) {
                return
            }
            pagerTabStrip.visibility = View.GONE
        } else {
            pagerTabStrip.visibility = View.VISIBLE
        }
    }

    fun setup() {
        // setup PagerTabStrip
        setTextSize()
        pagerTabStrip.textSpacing = 50
        pagerTabStrip.setNonPrimaryAlpha(0.3f)

        // The !! throws if currentPage has no value yet.
        setColor(viewModel.currentPage.value!!)

        pagerTabStrip.setBackgroundColor(Theme.currentTheme.tabColor.value)

        // ランドスケープ時はタブ非表示
        if (tp.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (PrefUtil.sharedPreferences.getBoolean("HideTabBarOnLandscape", true)) {
                pagerTabStrip.visibility = View.GONE
            }
        }
    }

    fun setColor(position: Int) {
        // Only home decks color the indicator per pane, and only for an index in 0 until tabCount;
        // with 3 tabs, position 3 takes the else branch. A pane color equal to
        // SELECTABLE_COLOR_INVALID also falls back to the default.
        if (viewModel.isHome() && position in 0 until viewModel.tabCount) {
            val pagerColor = viewModel.paneInfo(position).param.color
            pagerTabStrip.tabIndicatorColor = if (pagerColor != TPColor.SELECTABLE_COLOR_INVALID) {
                pagerColor.value
            } else
                defaultTabIndicatorColor
            MyLog.dd("position[$position], color[${SharedUtil.hex(TPColor(pagerTabStrip.tabIndicatorColor))}]")
        } else {
            pagerTabStrip.tabIndicatorColor = defaultTabIndicatorColor
        }
    }

    fun setTextSize() {
        // Titles are two sp larger than the list title size, e.g. 16 sp when listTitleSize is 14.
        pagerTabStrip.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (FontSize.listTitleSize + 2).toFloat()
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchListener() {
        with(pagerTabStrip) {
            val gestureDetector = GestureDetector(
                tp,
                object : GestureDetector.SimpleOnGestureListener() {
                    // X of the latest down event, so a tap counts only if it both started and
                    // ended inside the middle band.
                    var lastDownX: Float = 0.0f

                    override fun onDown(e: MotionEvent): Boolean {
                        MyLog.dd("x : " + e.x)
                        lastDownX = e.x
                        return super.onDown(e)
                    }

                    override fun onSingleTapUp(ev: MotionEvent): Boolean {
                        val x = ev.x
                        // the strip's width as laid out now (it is 0 while the screen is set up)
                        val stripWidth: Int = width
                        MyLog.dd("width[$stripWidth], x[$x]")

                        // 真ん中のタブインジケータを正確にクリックしたらリロードする
                        val centerBegin = stripWidth / 2 - stripWidth / 8
                        val centerEnd = stripWidth / 2 + stripWidth / 8
                        if (centerBegin <= lastDownX && lastDownX <=
                            centerEnd && centerBegin <= x && x <= centerEnd
                        ) {
                            // タブの中心をクリックした場合
                            val currentPagerIndex = viewModel.currentPage.value!!
                            MyLog.dd("真ん中タップ[$x], index[$currentPagerIndex]")
                            // If the adapter is null or the page is not a
                            // TimelineFragmentInterface with a view model, the safe calls make the
                            // tap do nothing.
                            val fragment =
                                tp.mFragmentPagerAdapter?.getFragment(currentPagerIndex)
                            (fragment as? TimelineFragmentInterface)?.viewModel?.doScrollToTopOrReload?.value = null
                        }

                        return super.onSingleTapUp(ev)
                    }

                    override fun onLongPress(ev: MotionEvent) {
                        val currentPagerIndex = viewModel.currentPage.value!!
                        MyLog.dd("長押し[$currentPagerIndex]")
                        // A long press anywhere on the strip, not only the center, opens the menu
                        // for the page currently shown.
                        ShowTabConfigMenuPresenter(tp, currentPagerIndex).show()
                    }
                }
            )

            // PagerTabStrip へタッチリスナーを仕込む
            setOnTouchListener(PagerTabGestureTouchListener(gestureDetector))
        }
    }

    companion object {
        private const val defaultTabIndicatorColor = -6632142

        /**
         * The tab strip's touches go to its gesture detector (PagerTabGestureTouchListener).
         */
        @JvmStatic
        fun handleTouch(gestureDetector: GestureDetector, v: View, event: MotionEvent) = gestureDetector.onTouchEvent(event)
    }
}
