package com.fennoria.core.util

/**
 * Guesses a text's language from the scripts of its letters: kana → ja, hangul → ko, other CJK →
 * zh, then Cyrillic, Arabic, Thai, Greek, Hebrew; Latin letters → en. Null when no letter decides.
 */
class RoughLanguageDetector(private val text: String) {

    fun detectLanguage(): String? {
        val counts = HashMap<String, Int>()
        var hasKana = false
        for (ch in text) {
            val block = Character.UnicodeBlock.of(ch) ?: continue
            val lang = when (block) {
                Character.UnicodeBlock.HIRAGANA, Character.UnicodeBlock.KATAKANA -> {
                    hasKana = true
                    "ja"
                }
                Character.UnicodeBlock.HANGUL_SYLLABLES, Character.UnicodeBlock.HANGUL_JAMO -> "ko"
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS -> "zh"
                Character.UnicodeBlock.CYRILLIC -> "ru"
                Character.UnicodeBlock.ARABIC -> "ar"
                Character.UnicodeBlock.THAI -> "th"
                Character.UnicodeBlock.GREEK -> "el"
                Character.UnicodeBlock.HEBREW -> "he"
                Character.UnicodeBlock.BASIC_LATIN, Character.UnicodeBlock.LATIN_1_SUPPLEMENT ->
                    if (ch.isLetter()) "en" else null
                else -> null
            } ?: continue
            counts[lang] = (counts[lang] ?: 0) + 1
        }
        // kanji with any kana is Japanese
        if (hasKana) return "ja"
        return counts.maxByOrNull { it.value }?.key
    }
}
