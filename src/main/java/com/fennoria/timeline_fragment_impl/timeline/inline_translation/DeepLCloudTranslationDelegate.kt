/*
 * Translates a status with DeepL's v2 translate endpoint while showing a progress marker.
 * doTranslateStatus launches a coroutine that starts a second coroutine pushing "-", "--" and
 * "-->" through the callback every 300 ms. It fetches and caches the API key on first use, then
 * posts the filtered text on the network context. On success or failure it stops the indicator,
 * waits for it to end, and delivers the final text tagged DeepL through the same callback.
 */
package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.R
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request
import twitter4j.JSONObject
import java.util.Locale

object DeepLCloudTranslationDelegate {
    /**
     * Set only after a successful fetch, so a failed key request leaves it null and the next
     * translation retries.
     */
    private var mApiKey: String? = null

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun translateWithDeepLAPI(context: Context, text: String, sourceLang: String, targetLang: String, apiKey: String, logger: MyLogger): String {
        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        // Upper-cases with Locale.US so, for example, "ja" becomes "JA" regardless of the device
        // locale.
        val lowerCasedSourceLang = sourceLang.uppercase(Locale.US)
        val lowerCasedTargetLang = targetLang.uppercase(Locale.US)
        logger.dd("source[$lowerCasedSourceLang], target[$lowerCasedTargetLang]")
        val formBodyBuilder = FormBody.Builder()
            .add("auth_key", apiKey)
            .add("text", text)
            .add("target_lang", lowerCasedTargetLang)
        // source_lang is sent only for codes in this set, so "ZH" is sent and "KO" is omitted,
        // leaving DeepL to detect the source.
        if (lowerCasedSourceLang in setOf("BG", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FI", "FR", "HU", "IT", "JA", "LT", "LV", "NL", "PL", "PT", "RO", "RU", "SK", "SL", "SV", "ZH")) {
            formBodyBuilder.add("source_lang", lowerCasedSourceLang)
        }
        val request = Request.Builder()
            .url("https://api.deepl.com/v2/translate")
            .post(formBodyBuilder.build())
            .build()

        // Blocking execute; it runs on the network context provided by doTranslateStatus.
        val response = okHttpClient.newCall(request).execute()
        // A non-2xx status is returned as an inline "(error:…)" string shown as the translation,
        // not thrown.
        if (!response.isSuccessful) {
            response.close()
            return "(error:${response.message})"
        }

        val decryptedResponseJSONString = response.body!!.byteStream().use { stream ->
            stream.bufferedReader().use { it.readText() }
        }
        // A non-JSON body is only logged here; the JSONObject parse below then throws, and
        // doTranslateStatus catches it.
        if (!decryptedResponseJSONString.startsWith("{")) {
            logger.ee("invalid response:[$decryptedResponseJSONString]")
        } else {
            if (TkConfig.debugMode.value) {
                logger.dd("response:[$decryptedResponseJSONString]")
            }
        }
        val responseJsonObject = JSONObject(decryptedResponseJSONString)
        val translations = responseJsonObject.getJSONArray("translations")
        // Only one text is sent, so only the first entry of translations is read.
        val translatedText = translations.getJSONObject(0).getString("text")

        return translatedText
    }

    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (translatedText: TranslatedText) -> Unit,
    ) {
        logger.dd("start, text[${target.text}]")
        coroutineTarget.launch {
            // This flag is shared with the indicator coroutine; its loop checks it once per 300 ms
            // tick.
            var running = true
            // 翻訳中の点滅
            val indicatorJob = coroutineTarget.launch {
                var counter = 0
                while (running) {
                    logger.dd("translating...[$counter]")
                    // counter 0, 1, 2, 3 gives "-", "--", "-->", "-", cycling every three ticks.
                    val marker = when (counter % 3) {
                        0 -> "-"
                        1 -> "--"
                        else -> "-->"
                    }
                    onAfterTranslation(TranslatedText(marker))
                    delay(300)
                    counter++
                }
            }
            // Any Throwable from filtering, the key fetch, the request or the parsing becomes the
            // parenthesised common failure message.
            val translatedText = try {
                val filteredText = Twitter4JUtil.getFilteredStatusTextForTranslation(target)
                logger.dd("target text[$filteredText]")

                CoroutineUtil.withNetworkContext {
                    if (mApiKey == null) {
                        logger.dd("request api key")
                        mApiKey = CloudTranslationAPIKeyProvider().requestApiKey(context, CloudTranslationProviderType.DeepL)
                    }
                    // Non-null here because the key was either cached or just assigned above, and
                    // a failed fetch throws before this line.
                    val apiKey = mApiKey!!
                    // Logs only the key's length, not its value.
                    logger.dd("apiKey[${apiKey.length}]")
                    translateWithDeepLAPI(context, filteredText, target.lang, LocaleConfig.currentLang, apiKey, logger)
                }
            } catch (e: Throwable) {
                logger.ee(e)
                "(" + context.getString(R.string.common_failed_message) + ")"
            } finally {
                // The flag is cleared in finally, so it is cleared on both success and failure.
                // With the join below, no marker callback can arrive after the final text and
                // overwrite it.
                running = false
            }

            // Wait for the indicator to stop before showing the result
            indicatorJob.join()

            // タイムライン再描画
            onAfterTranslation(TranslatedText(translatedText, TranslationProviderType.DeepL))
        }
    }
}
