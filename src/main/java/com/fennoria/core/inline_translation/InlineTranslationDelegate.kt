package com.fennoria.core.inline_translation

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.core.R
import com.fennoria.domain.Theme
import com.fennoria.domain.TranslatedText
import com.fennoria.shared_core.util.appendWith
import java.util.Locale

/**
 * Under a text in a foreign language: its translation when one is known, else a "translate" link
 * whose URL carries the text's id.
 */
object InlineTranslationDelegate {
    private const val TRANSLATION_URL_PREFIX = "fennoria-translate://"

    fun isTranslationUrl(url: String): Boolean = url.startsWith(TRANSLATION_URL_PREFIX)

    fun addTranslationLinkOrTranslatedText(
        ssb: SpannableStringBuilder,
        theme: Theme,
        language: String?,
        id: Long,
        mlKit: TranslatedText?,
        google: TranslatedText?,
        deepl: TranslatedText?,
        context: Context,
    ) {
        val translated = deepl ?: google ?: mlKit
        if (translated != null) {
            ssb.append("\n")
            ssb.appendWith(translated.translatedText).foregroundColor(theme.bodyTextColor)
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.translated_by) + " " + translated.providerType.name)
                .relativeSize(0.8f).foregroundColor(theme.dateTextColor)
            return
        }
        // no link for text already in the user's language, or of unknown language
        if (language == null || language == Locale.getDefault().language) return
        ssb.append("\n")
        ssb.appendWith(context.getString(R.string.menu_translate)).url("$TRANSLATION_URL_PREFIX$id")
            .relativeSize(0.9f).foregroundColor(theme.urlColor)
    }
}
