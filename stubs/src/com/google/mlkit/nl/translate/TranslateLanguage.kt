// Stand-in for the ML Kit Translation library, which is not served here: only the members this program calls.
package com.google.mlkit.nl.translate

/**
 * The language codes ML Kit can translate between.
 */
object TranslateLanguage {
    @JvmStatic
    fun getAllLanguages(): List<String> = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
        "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
        "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
        "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"
    )
}
