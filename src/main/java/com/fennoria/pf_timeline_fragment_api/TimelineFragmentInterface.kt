package com.fennoria.pf_timeline_fragment_api

import com.fennoria.timeline_fragment_api.TimelineFragmentViewModel

/**
 * A timeline page, seen from the main screen and the row renderer: its list state.
 */
interface TimelineFragmentInterface {
    val viewModel: TimelineFragmentViewModel?
}
