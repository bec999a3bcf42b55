package com.fennoria.pf_timeline_fragment_impl.timeline.reflector

// One type with the merge reflector of timeline_fragment_impl.
typealias MergedDataReflector = com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
