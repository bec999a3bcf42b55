/*
 * Tags a translation result with the engine that made it, or Unknown.
 */
package com.fennoria.domain

/**
 * 翻訳結果を作ったエンジン。設定値の CloudTranslationProviderType とは別物。
 */
enum class TranslationProviderType {
    Unknown,
    Google,
    DeepL,
    MLKit,
}
