/*
 * Asks whether tweets from a given posting app (source) should be muted, and stores the mute on
 * confirmation. confirmAppMute builds one of two dialogs. Sources on the fixed block list get an
 * explanation only. Any other source gets a confirm dialog whose OK button calls doAppMute.
 * doAppMute appends the source as an App mute, saves the config and refreshes every tab of the
 * hosting activity.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.DialogInterface
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.ui.MyAlertDialog
import java.util.Locale

class MuteAppUseCase(private val f: TimelineFragment) {
    fun confirmAppMute(source: String?) {
        val builder: MyAlertDialog.Builder
        // Official clients, and any source containing "fennoria", cannot be muted. The user only
        // sees an explanation with an OK button.
        if ( // 公式アプリ
            arrayOf(
                "Twitter for iPhone", "Twitter for Android", "Twitter Web App", "Twitter Web Client",
                "Keitai Web", "Twitter for iPad", "Twitter for Websites", "Twitter for Windows", "Twitter for Mac",
            ).any { it == source }
            ||
            // FennoRia
            source != null && source.lowercase(Locale.US).contains("fennoria")
        ) {
            // The localized explanation is followed by the source in parentheses, and OK has no
            // action attached.
            builder = MyAlertDialog.Builder(f.activity)
                .setMessage(f.getString(R.string.cannot_mute_official_app) + "\n(${source})")
                .setPositiveButton(R.string.common_ok)
        } else {
            builder = MyAlertDialog.Builder(f.activity)
                .setTitle(source!!)
                .setMessage(R.string.mute_app_confirm_message)
                .setPositiveButton(R.string.common_ok, DialogInterface.OnClickListener { _, _ -> doAppMute(source) })
                .setNegativeButton(R.string.common_cancel)
        }
        builder.show()
    }

    /**
     * The mute is added to MuteConfig before TPConfig saves, and the tab refresh runs last, after
     * the mute is stored.
     */
    private fun doAppMute(source: String) {
        MuteConfig.append(MuteType.App, source)
        TPConfig(f.logger).save()
        f.fennoRiaActivity!!.updateAllTabs()
    }
}
