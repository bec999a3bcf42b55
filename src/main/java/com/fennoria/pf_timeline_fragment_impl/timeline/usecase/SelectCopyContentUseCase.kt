package com.fennoria.pf_timeline_fragment_impl.timeline.usecase

// One type with the copy use case of timeline_fragment_impl.
typealias SelectCopyContentUseCase = com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
