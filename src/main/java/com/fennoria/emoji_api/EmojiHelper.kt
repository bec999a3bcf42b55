package com.fennoria.emoji_api

import android.text.Html
import android.text.SpannableStringBuilder

/**
 * Replaces emoji in text with images (EmojiImageSpan).
 */
interface EmojiHelper {
    /**
     * Each Unicode emoji becomes the image urlPrefix + its code points in hex joined by "-" + ".png".
     * Without an image getter the text is left as it is.
     */
    fun replaceEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?, urlPrefix: String)

    /**
     * Hashtags that have an emoji of their own get it after the tag.
     */
    fun replaceHashtagEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?)
}
