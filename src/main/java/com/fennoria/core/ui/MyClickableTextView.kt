package com.fennoria.core.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.fennoria.core.inline_translation.InlineTranslationDelegate

/**
 * TextView whose link spans take taps; a touch anywhere else (or on a translation link) is left
 * unconsumed, so it falls through to the row under the text.
 */
class MyClickableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    private var pressedSpan: ClickableSpan? = null

    private fun spanAt(event: MotionEvent): ClickableSpan? {
        val text = text as? Spanned ?: return null
        val layout = layout ?: return null
        val x = event.x.toInt() - totalPaddingLeft + scrollX
        val y = event.y.toInt() - totalPaddingTop + scrollY
        val line = layout.getLineForVertical(y)
        if (x < layout.getLineLeft(line) || layout.getLineRight(line) < x) return null
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // a translation link is left to the row, whose tap menu translates
        return text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull {
            !(it is URLSpan && InlineTranslationDelegate.isTranslationUrl(it.url))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedSpan = spanAt(event)
                return pressedSpan != null
            }
            MotionEvent.ACTION_UP -> {
                val span = pressedSpan
                pressedSpan = null
                if (span != null && span == spanAt(event)) {
                    span.onClick(this)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_CANCEL -> pressedSpan = null
        }
        return pressedSpan != null
    }
}
