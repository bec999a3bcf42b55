/*
 * Places emoji images by setting EmojiImageSpan over ranges of the SpannableStringBuilder; the
 * characters themselves stay unchanged. The shortcode pass runs first and always ends with the
 * Unicode pass. That pass is delegated to EmojiHelper with the image URL prefix and runs only
 * while TPConfig.showTwitterEmoji is on.
 */
package com.fennoria.core.util

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageSpan
import com.fennoria.shared_core.TPConfig
import mastodon4j.api.entity.Emoji

object CoreEmojiUtil {
    const val TWITTER_EMOJI_URL_PREFIX = "https://abs.twimg.com/emoji/v2/72x72/"

    /**
     * Unicode emoji become Twitter emoji images when the setting is on.
     */
    fun replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb: SpannableStringBuilder, emojiHelper: EmojiHelper, imageGetter: Html.ImageGetter?) {
        if (TPConfig.showTwitterEmoji) {
            emojiHelper.replaceEmojiToEmojiImageSpan(ssb, imageGetter, TWITTER_EMOJI_URL_PREFIX)
        }
    }

    /**
     * Each :shortcode: of the given custom emoji becomes its image; Unicode emoji follow the setting.
     */
    fun replaceEmojiShortCodeToImageSpan(ssb: SpannableStringBuilder, emojiHelper: EmojiHelper, imageGetter: Html.ImageGetter, emojis: List<Emoji>) {
        for (emoji in emojis) {
            val code = ":${emoji.shortcode}:"
            var start = ssb.indexOf(code)
            while (start >= 0) {
                // A drawable is requested for each occurrence. A null drawable ends the loop for
                // this shortcode only, and the remaining emoji are still processed.
                val drawable = imageGetter.getDrawable(emoji.url) ?: break
                ssb.setSpan(EmojiImageSpan(drawable, emoji.url), start, start + code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after the match, so ":a::a:" gets two separate spans.
                start = ssb.indexOf(code, start + code.length)
            }
        }
        replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, imageGetter)
    }
}
