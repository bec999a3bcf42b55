package com.fennoria.pf_timeline_fragment_impl.util

// One object with the dialog helpers of timeline_fragment_impl.
internal typealias FragmentUtil = com.fennoria.timeline_fragment_impl.util.FragmentUtil
