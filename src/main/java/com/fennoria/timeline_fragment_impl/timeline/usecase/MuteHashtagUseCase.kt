/*
 * Confirms and applies a hashtag mute from a pager fragment. The dialog shows the tag as its
 * title. OK runs doHashtagMute, which stores the tag, saves the config and refreshes all tabs when
 * fennoRiaActivity is set.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.DialogInterface
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.ui.MyAlertDialog

class MuteHashtagUseCase(private val f: PagerFragmentImpl) {
    fun confirmHashtagMute(hashtag: String) {
        MyAlertDialog.Builder(f.activity)
            .setTitle(hashtag)
            .setMessage(R.string.mute_hashtag_confirm_message)
            .setPositiveButton(R.string.common_ok, DialogInterface.OnClickListener { _, _ -> doHashtagMute(hashtag) })
            .setNegativeButton(R.string.common_cancel)
            .show()
    }

    private fun doHashtagMute(word: String) {
        // Stored under MuteType.Word with the string exactly as passed in.
        MuteConfig.append(MuteType.Word, word)
        TPConfig(f.logger).save()
        // Unlike the app mute, a null activity skips the refresh instead of throwing.
        f.fennoRiaActivity?.updateAllTabs()
    }
}
