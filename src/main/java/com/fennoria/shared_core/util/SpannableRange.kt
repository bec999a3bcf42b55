/*
 * Attaches text styles to one fixed range of a SpannableStringBuilder, so that styles can be
 * chained. Each styling method builds a span object and passes it to apply. apply attaches the
 * span over start..end with SPAN_EXCLUSIVE_EXCLUSIVE and returns the same instance. Calling
 * several methods adds spans on top of each other; nothing replaces or removes earlier ones.
 * Because the spans are exclusive at both ends, text inserted exactly at start or end is not
 * styled by them.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.SuperscriptSpanAdjuster
import com.fennoria.shared_core.ui.RoundedBackgroundSpan
import g3.IconDrawableSource
import jp.quasatro.util.TkUtil

class SpannableRange(
    val ssb: SpannableStringBuilder,
    val start: Int,
    val end: Int
) {
    fun apply(style: Any): SpannableRange {
        // The range is not checked here. setSpan throws IndexOutOfBoundsException if start or end
        // falls outside the builder, or if end is before start.
        ssb.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun url(url: String): SpannableRange {
        return apply(URLSpan(url))
    }

    fun drawable(context: Context, icon: IconDrawableSource, color: TPColor, forActionBar: Boolean = false, scale: Float = 1f, alignment: Int = ImageSpan.ALIGN_BOTTOM): SpannableRange {
        // The image is created as not deleted, with the given scale and colour. The span then
        // replaces the text in the range with it.
        val drawable = TPImageUtil.createDrawable(context, icon, color, scale, isDeleted = false)
        return apply(ImageSpan(drawable, alignment))
    }

    fun drawable(drawable: Drawable, alignment: Int): SpannableRange {
        return apply(ImageSpan(drawable, alignment))
    }

    fun drawable(drawable: Drawable, verticalAlignRatio: Float): SpannableRange {
        // This uses a Float ratio instead of an Int alignment. Passing an integer literal such as
        // 0 selects the ImageSpan overload above instead.
        return apply(ShiftedImageSpan(drawable, verticalAlignRatio))
    }

    fun bold(): SpannableRange {
        return apply(StyleSpan(Typeface.BOLD))
    }

    fun italic(): SpannableRange {
        return apply(StyleSpan(Typeface.ITALIC))
    }

    fun style(style: Int): SpannableRange {
        return apply(StyleSpan(style))
    }

    fun underline(): SpannableRange {
        return apply(UnderlineSpan())
    }

    fun foregroundColor(color: TPColor): SpannableRange {
        return apply(ForegroundColorSpan(color.value))
    }

    fun absoluteSize(context: Context, sizeInSp: Float): SpannableRange {
        // Converted from sp to pixels once, when the span is built. A later font-scale change does
        // not resize existing text.
        val sizeInPixel = TkUtil.spToPixel(context, sizeInSp).toInt()
        return apply(AbsoluteSizeSpan(sizeInPixel))
    }

    fun relativeSize(proportion: Float): SpannableRange {
        return apply(RelativeSizeSpan(proportion))
    }

    fun superscript(scaleX: Double): SpannableRange {
        return apply(SuperscriptSpanAdjuster(scaleX))
    }

    /**
     * Widened to Double and forwarded, so both overloads create the same span.
     */
    fun superscript(scaleX: Float): SpannableRange = superscript(scaleX.toDouble())

    fun roundedBackground(resources: Resources, textColor: Int, backgroundColor: Int, rounding: Float, padding: Float): SpannableRange {
        // The padding and rounding values go to the span unchanged, with no unit conversion here.
        return apply(RoundedBackgroundSpan(resources, textColor, backgroundColor, rounding, padding))
    }
}
