package com.fennoria.emoji_impl

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageSpan

class EmojiHelperImpl : EmojiHelper {

    private fun isEmojiBase(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF || cp in 0x3297..0x3299

    /** joiner, variation selectors, skin tones and tag characters continue an emoji sequence */
    private fun isEmojiPart(cp: Int): Boolean =
        cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F || isEmojiBase(cp)

    override fun replaceEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?, urlPrefix: String) {
        if (imageGetter == null) return
        val text = ssb.toString()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (!isEmojiBase(cp)) {
                i += Character.charCount(cp)
                continue
            }
            val start = i
            val codes = ArrayList<Int>()
            var prevJoiner = true
            while (i < text.length) {
                val c = text.codePointAt(i)
                // a new base emoji starts a new image unless a joiner came before it
                if (!isEmojiPart(c) || (isEmojiBase(c) && !prevJoiner && c !in 0x1F3FB..0x1F3FF && codes.isNotEmpty() && !isRegionalPair(codes, c))) break
                prevJoiner = c == 0x200D
                codes.add(c)
                i += Character.charCount(c)
            }
            if (ssb.getSpans(start, i, EmojiImageSpan::class.java).isNotEmpty()) continue
            val name = codes.filter { it != 0xFE0F }.joinToString("-") { Integer.toHexString(it) }
            val url = "$urlPrefix$name.png"
            val drawable = imageGetter.getDrawable(url) ?: continue
            ssb.setSpan(EmojiImageSpan(drawable, url), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** two regional indicators make one flag */
    private fun isRegionalPair(codes: List<Int>, c: Int): Boolean =
        codes.size == 1 && codes[0] in 0x1F1E6..0x1F1FF && c in 0x1F1E6..0x1F1FF

    /**
     * No list of hashtag emoji is served to this program, so hashtags keep their plain text.
     */
    override fun replaceHashtagEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?) {
    }
}
