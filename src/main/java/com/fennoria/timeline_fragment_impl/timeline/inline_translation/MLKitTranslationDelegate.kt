/*
 * Translates a status on the device. A translator is built from the status language to the current
 * app language, and its asynchronous task is turned into a suspended result inside a coroutine.
 * The translated text, or a failure message, is then passed to onAfterTranslation.
 */
package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.R
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.util.Twitter4JUtil
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import jp.quasatro.util.MyLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * On-device translation with ML Kit; the models of both languages must already be downloaded
 * (MLKitTranslationPresenter sees to that).
 */
object MLKitTranslationDelegate {
    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (translatedText: TranslatedText) -> Unit,
    ) {
        val filteredText = Twitter4JUtil.getFilteredStatusTextForTranslation(target)
        logger.dd("start, text[$filteredText]")
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(target.lang)
            .setTargetLanguage(LocaleConfig.currentLang)
            .build()
        val translator = Translation.getClient(options)
        coroutineTarget.launch {
            // suspendCoroutine waits until one of the two listeners resumes. A failure resumes
            // with the failure message instead of throwing, so the close below runs after either
            // outcome.
            val translatedText = suspendCoroutine<String> { continuation ->
                translator.translate(filteredText)
                    .addOnSuccessListener { continuation.resume(it) }
                    .addOnFailureListener { e ->
                        logger.ee(e)
                        continuation.resume("(" + context.getString(R.string.common_failed_message) + ")")
                    }
            }
            // The client is closed once the translation is done, since each call builds its own
            // client.
            translator.close()
            onAfterTranslation(TranslatedText(translatedText, TranslationProviderType.MLKit))
        }
    }
}
