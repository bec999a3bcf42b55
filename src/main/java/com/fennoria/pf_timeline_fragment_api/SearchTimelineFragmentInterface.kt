package com.fennoria.pf_timeline_fragment_api

/**
 * The same type as timeline_fragment_api.SearchTimelineFragmentInterface, under the name this
 * package's callers use.
 */
typealias SearchTimelineFragmentInterface = com.fennoria.timeline_fragment_api.SearchTimelineFragmentInterface
