package com.fennoria.main.usecase

import com.fennoria.FennoRia
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface

/**
 * The media-only button: the current timeline page shows only its rows with media, or all again.
 */
class MediaOnlyModeUseCase(private val tp: FennoRia) {
    fun toggle() {
        tp.getCurrentFragmentAs(TimelineFragmentInterface::class.java)?.viewModel?.toggleMediaOnlyMode()
    }
}
