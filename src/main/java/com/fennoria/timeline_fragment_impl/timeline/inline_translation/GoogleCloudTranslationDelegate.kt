/*
 * Translates a status through Google's REST translate endpoint while showing a moving marker in
 * the row. doTranslateStatus starts a coroutine that runs a blinking marker alongside the network
 * call. That call gets the API key, which is fetched on first use and cached in mApiKey, then
 * posts the filtered text through translateWithGoogleAPI. Any thrown error becomes a failure text.
 * The final text goes to onAfterTranslation only after the marker coroutine has ended, so a late
 * marker cannot overwrite it.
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
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request
import twitter4j.JSONObject

/**
 * Google Cloud Translation (v2 REST API), with the same contract as DeepLCloudTranslationDelegate:
 * the key ("g" type) is downloaded once and kept for the life of this object.
 */
object GoogleCloudTranslationDelegate {
    private var mApiKey: String? = null

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun translateWithGoogleAPI(context: Context, text: String, sourceLang: String, targetLang: String, apiKey: String, logger: MyLogger): String {
        // This is a blocking call, and doTranslateStatus runs it inside
        // CoroutineUtil.withNetworkContext.
        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        logger.dd("source[$sourceLang], target[$targetLang]")
        val formBodyBuilder = FormBody.Builder()
            .add("key", apiKey)
            .add("q", text)
            .add("target", targetLang)
            .add("format", "text")
        // Left out when unknown, so that the API detects the language.
        if (sourceLang.isNotEmpty() && sourceLang != "und") {
            formBodyBuilder.add("source", sourceLang)
        }
        val request = Request.Builder()
            .url("https://translation.googleapis.com/language/translate/v2")
            .post(formBodyBuilder.build())
            .build()

        // execute blocks until the response arrives; a network failure throws here and is caught
        // in doTranslateStatus.
        val response = okHttpClient.newCall(request).execute()
        // An HTTP failure does not throw. The error text is shown as the translation.
        if (!response.isSuccessful) {
            response.close()
            return "(error:${response.message})"
        }
        val responseJSONString = response.body!!.string()
        val translations = JSONObject(responseJSONString).getJSONObject("data").getJSONArray("translations")
        // Only one q is sent, so translations holds its answer at index 0.
        return translations.getJSONObject(0).getString("translatedText")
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
            // This flag is shared with the indicator coroutine. It is cleared in finally whether
            // the translation succeeded or failed, which ends the loop.
            var running = true
            // 翻訳中の点滅
            val indicatorJob = coroutineTarget.launch {
                var counter = 0
                while (running) {
                    // Cycles through three markers, one every 300 ms: counter 0, 1 and 2 give -,
                    // -- and -->, and counter 3 starts over with -.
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
            val translatedText = try {
                val filteredText = Twitter4JUtil.getFilteredStatusTextForTranslation(target)
                CoroutineUtil.withNetworkContext {
                    // If the key request throws, mApiKey stays null and the next call tries again.
                    val apiKey = mApiKey
                        ?: CloudTranslationAPIKeyProvider().requestApiKey(context, CloudTranslationProviderType.Google)
                            .also { mApiKey = it }
                    translateWithGoogleAPI(context, filteredText, target.lang, LocaleConfig.currentLang, apiKey, logger)
                }
            } catch (e: Throwable) {
                // Any failure, including a failed key request, turns into the failure message,
                // which is shown as the translation.
                logger.ee(e)
                "(" + context.getString(R.string.common_failed_message) + ")"
            } finally {
                running = false
            }

            // Wait for the indicator to stop before showing the result
            indicatorJob.join()

            // Unlike the marker texts, this one is tagged with the Google provider type.
            onAfterTranslation(TranslatedText(translatedText, TranslationProviderType.Google))
        }
    }
}
