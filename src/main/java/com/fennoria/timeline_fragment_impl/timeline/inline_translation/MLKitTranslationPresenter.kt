/*
 * Translates one timeline item's text on the device with ML Kit and shows progress and results in
 * that item's row. translateStatus checks that both languages are supported and asks which models
 * are downloaded. It then either translates at once or asks the user to confirm a model download
 * first. The download runs in a coroutine that keeps an animated "downloading" placeholder in the
 * row until the ML Kit task completes. After that, MLKitTranslationDelegate does the actual
 * translation.
 */
package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import android.content.Context
import android.widget.Toast
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

/**
 * target.id keys the stored translation, and position is the only list row re-rendered after each
 * update.
 */
class MLKitTranslationPresenter(
    private val f: TimelineFragment,
    private val target: TranslationTarget,
    private val position: Int,
) {
    /**
     * Lazy, so f.logger is read on first use rather than at construction.
     */
    val logger: MyLogger by lazy { f.logger }

    private fun showConfirmDialog(
        messageResId: Int,
        onClickYes: () -> Unit
    ) {
        val context = f.requireContext()
        createIconAlertDialogBuilderFromIconProvider(context).apply {
            setMessage(messageResId)
            setPositiveButton(R.string.common_ok, onClickYes)
            setNegativeButton(R.string.common_cancel)
        }.show()
    }

    /**
     * Each call replaces the previous entry for target.id, so indicator frames, error messages and
     * the final result overwrite one another in the same row.
     */
    private fun showTranslatedText(translatedText: TranslatedText) {
        f.viewModel.translatedTextByMLKitMap[target.id] = translatedText
        f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
    }

    /**
     * Translates from target.lang into the app's current language, LocaleConfig.currentLang.
     */
    fun translateStatus() {
        val context = f.requireContext()
        val lang = target.lang
        val selfLang = LocaleConfig.currentLang

        // 言語設定をチェック
        val allLanguages = TranslateLanguage.getAllLanguages()
        // An unsupported language stops here with a log entry and a toast, and the row is not
        // touched.
        if (lang !in allLanguages) {
            // ML Kit Translation Kitで対応している言語ではない場合
            val msg = "source language is not supported: $lang"
            logger.ee(msg)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            return
        }
        if (selfLang !in allLanguages) {
            // ML Kit Translation Kitで対応している言語ではない場合
            val msg = "target language is not supported: $selfLang"
            logger.ee(msg)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            return
        }

        // 対象言語が確定
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(lang)
            .setTargetLanguage(selfLang)
            .build()
        // This client is held only while downloaded models are queried and is closed in both
        // listeners, so the download path builds a fresh client from the same options.
        val translator = Translation.getClient(options)
        logger.dd("対象言語確認OK: [$lang] -> [$selfLang]")

        // モデルのダウンロードが要るかチェック
        val modelManager = RemoteModelManager.getInstance()
        val models = modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
        models.addOnSuccessListener { downloadedModels ->
            translator.close()
            val downloadedLangs = downloadedModels.map { it.language }.toSet()
            logger.dd("models: ${downloadedModels.size}: $downloadedLangs")
            // Both models must be present: for example, with only the source model downloaded, the
            // user is asked to confirm a download.
            if (downloadedLangs.contains(lang) && downloadedLangs.contains(selfLang)) {
                // 両言語があるならOK
                startTranslate(context)
            } else {
                // 足りない言語モデルをダウンロードする
                logger.dd("言語モデルがないのでダウンロード確認[$lang] [$selfLang]")

                // 確認ダイアログ
                showConfirmDialog(R.string.download_translation_ml_data_confirm_message) {
                    // The download starts only when OK is pressed; Cancel leaves the row
                    // unchanged.
                    f.coroutineTarget.launch {
                        val downloadSuccess = startDownload(lang, selfLang, Translation.getClient(options), f.coroutineTarget, context)
                        if (downloadSuccess) {
                            startTranslate(context)
                        } else {
                            showTranslatedText(TranslatedText("cannot download model"))
                        }
                    }
                }
            }
        }.addOnFailureListener {
            logger.ee("cannot get models", it)
            // The failure is shown in the row itself rather than as a toast.
            showTranslatedText(TranslatedText("cannot get models"))
            translator.close()
        }
    }

    /**
     * Suspends until the download task completes and returns true only on success. It closes the
     * given translator in the complete listener.
     */
    private suspend fun startDownload(
        sourceLang: String,
        targetLang: String,
        translator: Translator,
        coroutineTarget: CoroutineTarget,
        context: Context
    ): Boolean {
        var downloading = true

        // ダウンロード開始
        val bytes = context.applicationContext as AppBaseInterface
        val myTrafficStats = bytes.myTrafficStats
        // Baseline of the pair's second value, subtracted on each tick so the log shows only bytes
        // counted since the download began.
        val start = myTrafficStats.currentAppTrafficTxRxBytes.second

        // インジケータ表示
        val downloadIndicatorJob = coroutineTarget.launch {
            var i = 0
            // Polls the flag every 500 ms; the complete listener clears it, so at most one more
            // frame is drawn after completion.
            while (downloading) {
                val bytes = myTrafficStats.currentAppTrafficTxRxBytes.second - start
                // Integer division, e.g. 2,560,000 bytes gives 2500 KB.
                val kb = bytes / 1024
                logger.dd("downloading...[$i] [${kb}KB]")
                // The dot count cycles 1, 2, 3: i = 0 gives ".", and i = 4 gives "..".
                showTranslatedText(TranslatedText("downloading" + ".".repeat(i % 3 + 1)))
                delay(500)
                i++
            }
        }

        // ダウンロード終了まで待つ（待機中は上のインジケータが表示される）
        val downloadSuccess = suspendCoroutine<Boolean> { continuation ->
            translator.downloadModelIfNeeded()
                .addOnSuccessListener {
                    continuation.resume(true)
                }.addOnFailureListener { e ->
                    logger.ee("cannot download model[$sourceLang][$targetLang]", e)
                    continuation.resume(false)
                }.addOnCompleteListener {
                    logger.dd("complete")
                    downloading = false
                    translator.close()
                }
        }

        // インジケータのジョブが終わるまで待つ
        downloadIndicatorJob.join()
        return downloadSuccess
    }

    private fun startTranslate(context: Context) {
        // An analytics event is recorded each time a translation starts.
        f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translationByMLKit/")
        val coroutineTarget = f.coroutineTarget
        MLKitTranslationDelegate.doTranslateStatus(
            context,
            coroutineTarget,
            logger,
            target
        ) { result ->
            if (result != null) {
                showTranslatedText(result)
            }
        }
    }
}
