package com.fennoria.pf_timeline_fragment_impl.util

// One object with the DB loader helpers of timeline_fragment_impl.
typealias DBLoaderUtil = com.fennoria.timeline_fragment_impl.util.DBLoaderUtil
