package com.fennoria.domain

// 単独の翻訳テキスト
data class TranslatedText(
    val translatedText: String,
    val providerType: TranslationProviderType = TranslationProviderType.Unknown,
)
