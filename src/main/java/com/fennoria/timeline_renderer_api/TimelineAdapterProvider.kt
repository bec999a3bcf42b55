/*
 * Lets callers obtain a TimelineAdapter through an interface without depending on a concrete
 * adapter class. The caller supplies the hosting activity, an optional fragment, the account, the
 * row list, the config, a logger and the theme.
 */
package com.fennoria.timeline_renderer_api

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher

import java.util.LinkedList

import jp.quasatro.util.MyLogger

interface TimelineAdapterProvider {
    /**
     * The fetcher defaults to null, so callers that have no complementary data fetcher can omit
     * it.
     */
    @Suppress("LongParameterList")
    fun createTimelineAdapter(
        activity: ComponentActivity,
        fragment: Fragment?,
        win: AccountIdWIN,
        items: LinkedList<ListData>,
        config: TimelineAdapterConfig,
        mylog: MyLogger,
        theme: Theme,
        tweetComplementaryDataFetcher: TweetComplementaryDataFetcher? = null,
    ): TimelineAdapter
}
