/*
 * Starts a cloud translation of one timeline item, subject to a daily limit. The limit method
 * checks and advances the day counter, then logs an analytics event tagged with a provider letter
 * and the count. It then dispatches to the Google delegate, the DeepL delegate, or both, as chosen
 * by configuration. Each delegate callback stores its text in the fragment view model's
 * per-provider map, keyed by target id, and redraws only the row at position.
 */
package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.inline_translation.InlineTranslationCounter
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger

class CloudTranslationPresenter(
    private val f: TimelineFragment,
    private val target: TranslationTarget,
    private val position: Int
) {
    /**
     * Lazy, so the fragment's logger is read on first use rather than at construction.
     */
    val logger: MyLogger by lazy { f.logger }

    private fun translateByDeepL(tpi: FennoRiaInterface) {
        // The callback fires several times, first with progress markers and then with the final
        // text; each call overwrites the map entry, so the row shows the latest one.
        DeepLCloudTranslationDelegate.doTranslateStatus(tpi, f.coroutineTarget, logger, target) { result ->
            if (result != null) {
                f.viewModel.translatedTextByDeepLMap.put(target.id, result)
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    private fun translateByGoogle(tpi: FennoRiaInterface) {
        GoogleCloudTranslationDelegate.doTranslateStatus(tpi, f.coroutineTarget, logger, target) { result ->
            if (result != null) {
                f.viewModel.translatedTextByGoogleCloudMap.put(target.id, result)
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    /**
     * Returns false without translating when today's limit is already exceeded. Otherwise it
     * counts this use before any request starts, so a translation that later fails still counts.
     * An unrecognised provider type returns true without translating.
     */
    fun translateStatusWithCountLimitation(): Boolean {
        // Requires the fragment to be attached to its activity; the !! throws otherwise.
        val tpi = f.fennoRiaActivity!!
        val inlineTranslationCounter = InlineTranslationCounter(logger)
        if (inlineTranslationCounter.isExceededDailyLimit) {
            return false
        }

        inlineTranslationCounter.countUpOfDay()

        val type = CloudTranslationProviderType.fromString(TPConfig.cloudTranslationProviderType.value)
        when (type) {
            CloudTranslationProviderType.Google -> {
                // The tag carries the count read after countUpOfDay, so it includes this
                // translation.
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/G/${inlineTranslationCounter.countOfDay}")
                translateByGoogle(tpi)
            }
            CloudTranslationProviderType.DeepL -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/D/${inlineTranslationCounter.countOfDay}")
                translateByDeepL(tpi)
            }
            CloudTranslationProviderType.All -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/A/${inlineTranslationCounter.countOfDay}")
                // All starts both providers concurrently, and each fills its own map for the same
                // row.
                translateByGoogle(tpi)
                translateByDeepL(tpi)
            }
            else -> {
                // ここには来ないはず
                return true
            }
        }
        return true
    }
}
