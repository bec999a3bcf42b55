/*
 * Selects which cloud translation service to use; unknown or null stored strings fall back to All.
 */
package com.fennoria.domain

enum class CloudTranslationProviderType(val rawValue: String) {
    Google("google"),
    DeepL("deepl"),
    All("all")
    ;

    companion object {
        fun fromString(value: String?): CloudTranslationProviderType {
            return values().find { it.rawValue == value } ?: All
        }
    }
}
