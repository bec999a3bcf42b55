/*
 * Shows a short message as a Snackbar anchored to a view from the current activity, with fallbacks
 * when no view can be found. Callers can first set a bottom margin, an explicit target view and an
 * optional action, and those settings stay on the instance for every later show call. Each show
 * overload turns its input into a CharSequence and hands it to show(CharSequence). That method
 * resolves the anchor: the explicit target first, then the focused view, then the content view. If
 * all of these are missing, it shows a Toast instead.
 */
package com.fennoria.shared_core.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawableWithBounds
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

class SnackBarWrapper(private val activity: Activity) {
    private var bottomMarginPx = 0
    private var actionText: String? = null
    private var action: (() -> Unit)? = null
    private var targetView: View? = null
    fun bottomMarginPx(bottomMarginPx: Int): SnackBarWrapper {
        this.bottomMarginPx = bottomMarginPx
        return this
    }

    fun targetView(v: View): SnackBarWrapper {
        this.targetView = v
        return this
    }

    /**
     * Resolution order is the explicit target, then activity.currentFocus, then
     * android.R.id.content. The result is null only if all three are missing.
     */
    private fun resolveTarget(): View? {
        val targetView = this.targetView
        if (targetView != null) {
            return targetView
        }
        MyLog.dd("targetView is null")
        val v = activity.currentFocus
        if (v != null) {
            return v
        }
        MyLog.dd("activity.currentFocus is null")
        val content = activity.findViewById<View>(android.R.id.content)
        if (content == null) {
            MyLog.dd("content is null")
        }
        return content
    }

    /**
     * Unlike the other setters, this one does not return the wrapper, so it cannot be chained.
     */
    fun setAction(actionText: String, action: () -> Unit) {
        this.actionText = actionText
        this.action = action
    }

    fun show(stringId: Int) {
        val message = activity.getString(stringId)
        show(message)
    }

    fun show(drawable: Drawable?, stringId: Int) {
        val message = activity.getString(stringId)
        show(drawable, message)
    }

    fun show(drawable: Drawable?, message: CharSequence) {
        val ssb = SpannableStringBuilder()
        if (drawable != null) {
            // The leading space is the character that the image span covers, and the drawable is
            // attached to it with alignment 0. The trailing space separates the icon from the
            // message.
            ssb.appendWith(" ")
                .drawable(drawable, 0)
            ssb.append(" ")
        }
        ssb.append(message)
        show(ssb)
    }

    fun show(icon: IconWithColor, message: Int) {
        // The icon is given bounds of 20sp converted to pixels, so it scales with the user's font
        // size.
        val drawable = icon.toDrawableWithBounds( activity,
            TkUtil.spToPixel(activity, 20f).toInt())
        show(drawable, message)
    }

    fun show(text: CharSequence) {
        val view = resolveTarget()
        if (view == null) {
            // view が解決できない場合はToastで表示する
            ToastUtil(activity).show(text)
            return
        }
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        if (bottomMarginPx != 0) {
            // 下部に余白をつける要求がある場合はつける
            val lp = snackbarView.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = bottomMarginPx
            snackbarView.layoutParams = lp
        }
        if (action != null) {
            // ActionがあればSnackbarの表示時間を少し長めにする
            snackbar.duration = 10000
            // アクションを設定
            snackbar.setAction(actionText) {
                // The action field is read when the button is tapped, so a setAction call made
                // after show changes what runs.
                action?.invoke()
            }
        }
        snackbar.show()
    }
}
