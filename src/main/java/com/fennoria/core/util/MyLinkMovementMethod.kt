package com.fennoria.core.util

import android.content.ActivityNotFoundException
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

import jp.quasatro.util.MyLog

/**
 * The link movement method of the profile texts: a tap on a link that no app can open is logged
 * instead of ending the app.
 */
class MyLinkMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(widget, buffer, event)
        } catch (e: ActivityNotFoundException) {
            MyLog.e(e)
            true
        }
    }

    companion object {
        private val sInstance by lazy { MyLinkMovementMethod() }

        fun getInstance(): MyLinkMovementMethod = sInstance
    }
}
