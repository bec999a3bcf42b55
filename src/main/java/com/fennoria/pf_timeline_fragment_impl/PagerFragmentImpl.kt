package com.fennoria.pf_timeline_fragment_impl

// One type with the pager page base class of timeline_fragment_impl.
typealias PagerFragmentImpl = com.fennoria.timeline_fragment_impl.PagerFragmentImpl
