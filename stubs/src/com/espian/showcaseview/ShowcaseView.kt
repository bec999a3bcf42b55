// Stand-in for the ShowcaseView library 4.x (com.espian.showcaseview), which is not served here
// (the served 5.x has another package and API): only the members this program calls. The guide is
// a plain overlay over the activity's content: title, text and an OK button, over the target.
package com.espian.showcaseview

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.espian.showcaseview.targets.ViewTarget

class ShowcaseView private constructor(activity: Activity) : FrameLayout(activity) {
    class ConfigOptions {
        @JvmField var hideOnClickOutside = false
        @JvmField var block = true
    }

    @set:JvmName("putScaleMultiplier")
    var scaleMultiplier = 1f

    fun setScaleMultiplier(multiplier: Float) {
        scaleMultiplier = multiplier
    }

    fun setButtonText(text: CharSequence) {
        button.text = text
    }

    /**
     * The library draws a hand moving by these offsets; the stand-in draws none.
     */
    fun animateGesture(startX: Float, startY: Float, endX: Float, endY: Float) {}

    val titleView = TextView(activity)
    val textView = TextView(activity)
    val button = Button(activity).apply { text = "OK" }
    var target: View? = null
        private set

    init {
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(textView)
            addView(button)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        button.setOnClickListener { hide() }
    }

    fun overrideButtonClick(listener: OnClickListener) {
        button.setOnClickListener(listener)
    }

    fun hide() {
        visibility = GONE
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        @JvmStatic
        fun insertShowcaseView(viewTarget: ViewTarget, activity: Activity, title: Int, details: Int, options: ConfigOptions): ShowcaseView {
            val sv = ShowcaseView(activity)
            sv.target = viewTarget.view
            sv.titleView.setText(title)
            sv.textView.setText(details)
            sv.isClickable = options.block
            if (options.hideOnClickOutside) sv.setOnClickListener { sv.hide() }
            (activity.window.decorView as ViewGroup).addView(sv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return sv
        }

        /**
         * A guide over a point of the screen (x, y) instead of a view.
         */
        @JvmStatic
        fun insertShowcaseView(x: Int, y: Int, activity: Activity, title: Int, details: Int, options: ConfigOptions): ShowcaseView =
            insertShowcaseView(ViewTarget(activity.window.decorView), activity, title, details, options)
    }
}
