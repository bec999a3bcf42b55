/*
 * Both touch entry points defer to ViewPager. Only IllegalArgumentException is caught, and any
 * other exception still propagates.
 */
package com.fennoria.common.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import jp.quasatro.util.MyLog

/**
 * 画像ビューア用の ViewPager.
 *
 * ページ内の画像をピンチ操作すると ViewPager のタッチ処理が "pointerIndex out of range" の
 * IllegalArgumentException を投げることがあるので, ログに出してイベントを消費しなかった扱いにする.
 */
class MyViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            // Returning false leaves the event with the child, so the pinch stays with the image
            // view instead of starting a page swipe.
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            // Returning false reports the event as not consumed by the pager.
            false
        }
    }
}
