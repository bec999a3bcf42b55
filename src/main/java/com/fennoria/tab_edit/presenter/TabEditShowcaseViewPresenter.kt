/*
 * Shows a one-step ShowcaseView guide that points at the drag handle of a row in the tab edit
 * list. show() skips landscape, raises activity.mEnableShowcaseView, and then guideVerticalSwipe
 * picks a row near the top and attaches the guide to it. The flag blocks
 * EditTabPresenter.showItemMenu. It is lowered on every path where no guide appears and when the
 * guide's button is clicked.
 */
package com.fennoria.tab_edit.presenter

import android.content.res.Configuration
import android.graphics.Point
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.espian.showcaseview.ShowcaseView
import com.espian.showcaseview.targets.ViewTarget
import com.fennoria.core.presenter.ShowcaseViewUtil
import com.fennoria.tab_edit.R
import com.fennoria.tab_edit.TabEditActivity
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLog

class TabEditShowcaseViewPresenter(private val mActivity: TabEditActivity) {

    companion object {
        /**
         * Index of the furthest row down that is used as the guide target.
         */
        private const val EXPLANATION_TARGET_ROW_MAX = 2
    }

    private fun guideVerticalSwipe(
        guide1x: Int,
        guide1y: Int,
        options: ShowcaseView.ConfigOptions
    ) {
        val list = mActivity.mDeck.value ?: return
        if (list.getSize() <= 0) {
            MyLog.ee("アイテムなし")
            mActivity.mEnableShowcaseView = false
            return
        }

        // 先頭付近のアイテムをとっておく
        val rowNo = if (list.getSize() <= EXPLANATION_TARGET_ROW_MAX) list.getSize() - 1 else EXPLANATION_TARGET_ROW_MAX
        val recyclerView: RecyclerView = mActivity.recyclerView
        val listRow = recyclerView.getChildAt(rowNo)
        if (listRow == null) {
            MyLog.ee("listRow is null")
            mActivity.mEnableShowcaseView = false
            return
        }

        val targetView = listRow.findViewById<View>(R.id.drag_handle)
        if (targetView == null) {
            MyLog.ee("targetView is null")
            mActivity.mEnableShowcaseView = false
            return
        }

        // 操作説明ShowcaseView
        val viewTarget = ViewTarget(targetView)
        val showcaseView = ShowcaseView.insertShowcaseView(
            viewTarget,
            mActivity,
            R.string.page_config_showcase_swipe_title,
            R.string.page_config_showcase_swipe_summary,
            options
        )
        showcaseView.scaleMultiplier = 0.3f
        // Hides the guide and lowers the flag so the item menu works again.
        showcaseView.overrideButtonClick(object : ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            public override fun onNonRepeatedClick(v: View) {
                showcaseView.hide()
                mActivity.mEnableShowcaseView = false
            }
        })
    }

    fun show() {
        // In landscape the flag is never raised, so the item menu stays usable.
        if (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MyLog.ee("Landscapeなのでガイド表示しない")
            return
        }

        // Raised before the guide is built, and guideVerticalSwipe lowers it again on each early
        // return.
        mActivity.mEnableShowcaseView = true

        // 画面サイズ
        val applicationAreaSize: Point = DisplayUtil.getApplicationAreaSize(mActivity)

        // ShowcaseView用設定
        val options: ShowcaseView.ConfigOptions = ShowcaseViewUtil.createConfigOptions()

        // 手順説明
        guideVerticalSwipe(applicationAreaSize.x, applicationAreaSize.y, options)
    }
}
