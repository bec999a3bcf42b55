package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import jp.quasatro.util.MyLogger

/**
 * Holder of the fetch of a toot's boosters (fetchBoostedUsers).
 */
class GetMstBoostedUsersUseCase(val logger: MyLogger)
