package com.fennoria.toast

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import jp.quasatro.util.TkUtil

/**
 * The app's own toast: a rounded label laid over the bottom of the activity's window for two
 * seconds.
 */
object MyToast {
    private const val DURATION_MSEC = 2000L

    /**
     * False when the activity is finishing or its window has no frame to draw in; the caller then
     * shows a system toast.
     */
    fun show(activity: Activity, text: CharSequence): Boolean {
        if (activity.isFinishing) return false
        val root = activity.window?.decorView as? FrameLayout ?: return false

        val padding = TkUtil.dipToPixel(activity, 12)
        val label = TextView(activity).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setPadding(padding * 2, padding, padding * 2, padding)
            background = GradientDrawable().apply {
                setColor(0xE0323232.toInt())
                cornerRadius = TkUtil.dipToPixel(activity, 24).toFloat()
            }
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply {
            bottomMargin = TkUtil.dipToPixel(activity, 64)
        }
        root.addView(label, params)
        label.postDelayed({ root.removeView(label) }, DURATION_MSEC)
        return true
    }
}
