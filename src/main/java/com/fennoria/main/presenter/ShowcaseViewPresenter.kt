/*
 * Runs a five-step tutorial overlay on the FennoRia screen. Each step inserts a ShowcaseView, and
 * that view's overridden button hides it and inserts the next step. The order is start, swipe,
 * tweet, menu, sidebar. show() starts the chain and passes the measured width, height and one
 * ConfigOptions unchanged through every step. The view model's enableShowcaseView flag is set true
 * at the start and false only when the sidebar step is dismissed. The swipe and sidebar steps also
 * launch delayed coroutines on mFennoRia's lifecycleScope that change the page or the side menu.
 */
package com.fennoria.main.presenter

import android.content.res.Configuration
import android.view.View

import com.espian.showcaseview.ShowcaseView
import com.espian.showcaseview.ShowcaseView.ConfigOptions
import com.espian.showcaseview.targets.ViewTarget
import com.fennoria.FennoRia
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.presenter.ShowcaseViewUtil
import com.fennoria.core.presenter.ShowcaseViewUtil.IgnoringChatteringOnClickListener
import com.fennoria.main.R

import androidx.lifecycle.lifecycleScope
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowcaseViewPresenter(
    private val mFennoRia: FennoRia,
    private val firebaseAnalytics: FirebaseAnalyticsCompat,
) {
    /**
     * Step 4 highlights the menu_button view at 0.3 scale, and its button continues to the sidebar
     * step.
     */
    private fun guideMenu(
        w: Int,
        h: Int,
        co: ConfigOptions
    ) {
        val sv = ShowcaseView.insertShowcaseView(
            ViewTarget(R.id.menu_button, mFennoRia), mFennoRia,
            R.string.showcase_menu_title, R.string.showcase_menu_summary, co
        )
        sv.setScaleMultiplier(0.3f)
        sv.setButtonText("Next (4/5)")
        sv.overrideButtonClick(object : IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                sv.hide()
                guideSidebar(w, h, co)
            }
        })
    }

    private fun guideSidebar(
        w: Int,
        h: Int,
        co: ConfigOptions
    ) {
        // The circle is centred on the left edge, halfway down. For example, with h = 1920 it sits
        // at (0, 960).
        val sv =
            ShowcaseView.insertShowcaseView(0, h / 2, mFennoRia, R.string.showcase_sidebar_title, R.string.showcase_sidebar_summary, co)
        sv.setScaleMultiplier(0.3f)
        sv.animateGesture(-50f, 0f, 500f, 0f)
        sv.overrideButtonClick(object : IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                sv.hide()
                // This is the final step, so it closes the side menu, clears the flag set in
                // show() and logs completion instead of chaining further.
                mFennoRia.viewModel.closeSideMenuEvent.call()
                mFennoRia.viewModel.enableShowcaseView = false
                firebaseAnalytics.tutorialComplete()
            }
        })

        // The side menu opens after 2 s only if this overlay is still visible. The close 5 s later
        // has no visibility check, so it fires even if the button already closed the menu.
        mFennoRia.lifecycleScope.launch {
            delay(2000)
            if (sv.visibility != View.VISIBLE) {
                // ガイドが既に閉じられていれば何もしない
                return@launch
            }
            mFennoRia.viewModel.showSideMenuEvent.call()

            // しばらくしたらサイドメニューを閉じる
            delay(5000)
            mFennoRia.viewModel.closeSideMenuEvent.call()
        }
    }

    private fun guideStart(
        w: Int,
        h: Int,
        co: ConfigOptions
    ) {
        // The circle is centred at half the width and three fifths of the height. For example,
        // 1080 x 1920 gives (540, 1152).
        val sv = ShowcaseView.insertShowcaseView(
            w / 2,
            h * 3 / 5,
            mFennoRia,
            R.string.showcase_start_title,
            R.string.showcase_start_summary,
            co
        )
        sv.setScaleMultiplier(0.5f)
        sv.overrideButtonClick(object : IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                sv.hide()
                guideSwipe(w, h, co)
            }
        })
        sv.setButtonText("Next (1/5)")
    }

    private fun guideSwipe(
        w: Int,
        h: Int,
        co: ConfigOptions
    ) {
        val sv =
            ShowcaseView.insertShowcaseView(w / 2, h * 3 / 5, mFennoRia, R.string.showcase_center1_title, R.string.showcase_center1_summary, co)
        sv.setScaleMultiplier(0.5f)

        sv.animateGesture(-50f, 0f, 500f, 0f)
        sv.overrideButtonClick(object : IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                sv.hide()
                // 戻す
                val currentPage = mFennoRia.viewModel.currentPage.value!!
                mFennoRia.viewModel.currentPage.value = currentPage + 1
                guideTweet(w, h, co)
            }
        })
        sv.setButtonText("Next (2/5)")

        // After 2 s the page moves back by one, whether or not this step is still showing.
        mFennoRia.lifecycleScope.launch {
            delay(2000)
            val currentPage = mFennoRia.viewModel.currentPage.value!!
            mFennoRia.viewModel.currentPage.value = currentPage - 1
        }
    }

    /**
     * Step 3 highlights button1 and continues to the menu step.
     */
    private fun guideTweet(
        w: Int,
        h: Int,
        co: ConfigOptions
    ) {
        val sv = ShowcaseView.insertShowcaseView(
            ViewTarget(R.id.button1, mFennoRia), mFennoRia,
            R.string.showcase_tweet_title, R.string.showcase_tweet_summary, co
        )
        sv.setScaleMultiplier(0.3f)
        sv.setButtonText("Next (3/5)")
        sv.overrideButtonClick(object : IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                sv.hide()
                guideMenu(w, h, co)
            }
        })
    }

    fun show() {
        // 横向きはガイドを表示しない
        if (mFennoRia.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MyLog.ee("Landscapeなのでガイド表示しない")
            return
        }

        mFennoRia.viewModel.enableShowcaseView = true
        firebaseAnalytics.tutorialBegin()
        // size.x and size.y become the w and h used for every step's positions.
        val size = DisplayUtil.getApplicationAreaSize(mFennoRia)
        guideStart(size.x, size.y, ShowcaseViewUtil.createConfigOptions())
    }
}
