package com.fennoria.core.presenter

import android.os.SystemClock
import android.view.View
import com.espian.showcaseview.ShowcaseView

/**
 * What the first-run guides share: their options, and a button listener that takes one tap only.
 */
object ShowcaseViewUtil {
    fun createConfigOptions(): ShowcaseView.ConfigOptions = ShowcaseView.ConfigOptions().apply {
        // the guide stays until its own button is pressed
        hideOnClickOutside = false
        block = true
    }

    /**
     * Drops the taps that follow an accepted one within a short time (a double tap on the button).
     */
    abstract class IgnoringChatteringOnClickListener : View.OnClickListener {
        private var lastClickedAt = 0L

        abstract fun onNonRepeatedClick(v: View)

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (lastClickedAt != 0L && now - lastClickedAt < 1000L) return
            lastClickedAt = now
            onNonRepeatedClick(v)
        }
    }
}
