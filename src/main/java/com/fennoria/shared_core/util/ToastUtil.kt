/*
 * Shows short messages for an activity, optionally prefixed by an icon. Every show overload
 * funnels into show(CharSequence), which tries MyToast and falls back to a standard short Toast
 * when MyToast reports it is unavailable.
 */
package com.fennoria.shared_core.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.toast.MyToast
import jp.quasatro.util.TkUtil

class ToastUtil(private val activity: Activity) {
    fun show(resId: Int) {
        val message = activity.getString(resId)
        show(message)
    }

    fun show(iconDrawable: Drawable?, resId: Int) {
        val message = activity.getString(resId)
        show(iconDrawable, message)
    }

    fun show(iconDrawable: Drawable?, message: CharSequence) {
        val sb = SpannableStringBuilder()
        if (iconDrawable != null) {
            // The icon is attached through a leading space, and a second space separates it from
            // the message.
            sb.appendWith(" ").drawable(iconDrawable, 0)
            sb.append(" ")
        }
        sb.append(message)
        show(sb)
    }

    fun show(icon: IconWithColor, resId: Int) {
        //toast用アイコンサイズは多分20sp固定
        val iconSizeInDip = TkUtil.spToPixel(activity, 20f).toInt()
        val iconDrawable = icon.toDrawableWithBounds(activity, iconSizeInDip)
        show(iconDrawable, resId)
    }

    fun show(text: CharSequence) {
        val isMyToastAvailable = MyToast.show(activity, text)

        if (!isMyToastAvailable) {
            // 標準toast
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }
}
