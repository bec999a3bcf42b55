/*
 * Hides or shows the soft keyboard through the InputMethodManager system service. It returns
 * quietly when the context is missing or the service is not of that type.
 */
package jp.quasatro.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object SoftKeyboardUtil {

    /**
     * view にフォーカスしているソフトキーボードを閉じる. context, view が null なら何もしない.
     */
    fun hideSoftKeyboard(context: Context?, view: View?) {
        if (context == null || view == null) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * view にフォーカスを移してソフトキーボードを表示する. activity が null なら何もしない.
     */
    fun showSoftKeyboard(activity: Activity?, view: View) {
        if (activity == null) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Focus moves to the view first, as showSoftInput acts on the view that has input focus.
        view.requestFocus()
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
