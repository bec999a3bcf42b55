package com.fennoria.emoji_api

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * The span EmojiHelper puts over an emoji, so rows can find their emoji and redraw them.
 */
class EmojiImageSpan(drawable: Drawable, source: String) : ImageSpan(drawable, source, ALIGN_BOTTOM)
