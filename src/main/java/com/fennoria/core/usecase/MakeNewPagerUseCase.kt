package com.fennoria.core.usecase

import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

/**
 * Makes the pager of a tab's first load (no cursor: the newest page).
 */
class MakeNewPagerUseCase(private val logger: MyLogger) {
    fun makeNewPagerForDMEvent(paneInfo: PaneInfo): DMPager {
        val pager = DMPager(TPConfig(logger).tweetGetCount)
        logger.dd("[${paneInfo.type}] count[${pager.count}]")
        return pager
    }
}
