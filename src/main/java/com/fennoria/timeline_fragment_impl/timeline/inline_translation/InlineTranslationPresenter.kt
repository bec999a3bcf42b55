package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import android.widget.Toast
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.TranslateUseCase
import twitter4j.Status

class InlineTranslationPresenter(private val f: TimelineFragment) {
    private val logger = f.logger

    /**
     * Translates the status inside its row when translation links are shown and the row is in the
     * list; otherwise hands the text to the translation app. In the row, cloud translation is used
     * when subscribed to it (or on trial) and the daily limit allows, ML Kit otherwise, and also
     * after a subscribed cloud translation when so configured.
     */
    fun translateStatusOrAppTranslationWithConfirm(status: Status) {
        val position = f.viewModel.mStatusList.indexOfFirst {
            val rowStatus = (it as? StatusListData)?.status
            rowStatus != null && (rowStatus.id == status.id || rowStatus.retweetedStatus?.id == status.id)
        }
        if (!TPConfig.showInlineTranslationLink.value || position < 0) {
            logger.dd("app translation: position[$position]")
            TranslateUseCase(f).translateWithConfirm(status.text)
            return
        }

        val target = TranslationTarget.fromStatus(status)
        val subscribed = TPConfig.useCloudTranslation.value && f.fennoRiaActivity?.isSubscriptionOnlyFunctionPermitted == true
        if (!subscribed && !TPConfig.useCloudTranslationTrial.value) {
            MLKitTranslationPresenter(f, target, position).translateStatus()
            return
        }

        logger.dd("cloud translation: position[$position], subscribed[$subscribed]")
        if (!CloudTranslationPresenter(f, target, position).translateStatusWithCountLimitation()) {
            Toast.makeText(f.context, R.string.daily_inline_translation_limit_is_exceeded, Toast.LENGTH_SHORT).show()
            MLKitTranslationPresenter(f, target, position).translateStatus()
            return
        }
        if (subscribed && TPConfig.useMLKitTranslationAfterCloudTranslation.value) {
            MLKitTranslationPresenter(f, target, position).translateStatus()
        }
    }
}
