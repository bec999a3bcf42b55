/*
 * Holds the "first RT only" display flag, stored under the preference key ShowFirstRTOnlyMode. The
 * flag stays false until loadFirstRTOnlyMode reads the saved value. toggleFirstRTOnlyMode flips
 * the flag, saves it, then fires the view model's reload event.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl

class FirstRTOnlyModeDelegate(private val viewModel: TimelineFragmentViewModelImpl) {
    var mShowFirstRTOnlyMode = false        // RT表示モード[最初のRTのみ∧他のRTは非表示]
        private set

    fun loadFirstRTOnlyMode() {
        // RT表示モード[最初のRTのみ∧他のRTは非表示]を取得する
        mShowFirstRTOnlyMode = PrefUtil.sharedPreferences.getBoolean("ShowFirstRTOnlyMode", false)
    }

    // RT表示モード[最初のRTのみ∧他のRTは非表示]変更して適用する
    fun toggleFirstRTOnlyMode() {
        // モードを変更する
        mShowFirstRTOnlyMode = !mShowFirstRTOnlyMode

        // prefへ保存
        PrefUtil.sharedPreferences.edit {
            // The edit extension applies this change asynchronously by default, so the reload
            // below does not wait for the disk write.
            putBoolean("ShowFirstRTOnlyMode", mShowFirstRTOnlyMode)
        }

        // データリロードをイベントで発火
        viewModel.reloadEvent.call()
    }
}
