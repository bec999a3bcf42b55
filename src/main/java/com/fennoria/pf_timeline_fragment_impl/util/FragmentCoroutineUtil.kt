package com.fennoria.pf_timeline_fragment_impl.util

// One object with the coroutine helpers of timeline_fragment_impl.
typealias FragmentCoroutineUtil = com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
