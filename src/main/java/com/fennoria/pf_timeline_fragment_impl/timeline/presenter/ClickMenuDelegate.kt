package com.fennoria.pf_timeline_fragment_impl.timeline.presenter

// One type with the tap menu helper of timeline_fragment_impl.
typealias ClickMenuDelegate = com.fennoria.timeline_fragment_impl.timeline.presenter.ClickMenuDelegate
