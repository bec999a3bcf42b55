package com.fennoria.pf_timeline_fragment_impl.timeline

// One type with the timeline page of timeline_fragment_impl.
typealias TimelineFragment = com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
