/*
 * Creates a TimelineAdapter by building a TimelineRenderer from the caller's arguments and
 * wrapping it in TimelineAdapterImpl. The provider holds no state of its own, so each call yields
 * a fresh renderer and adapter.
 */
package com.fennoria.timeline_renderer_impl

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import java.util.LinkedList
import jp.quasatro.util.MyLogger

class TimelineAdapterProviderImpl : TimelineAdapterProvider {
    override fun createTimelineAdapter(
        activity: ComponentActivity,
        fragment: Fragment?,
        accountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        config: TimelineAdapterConfig,
        logger: MyLogger,
        theme: Theme,
        tweetComplementaryDataFetcher: TweetComplementaryDataFetcher?,
    ): TimelineAdapter {
        // The fragment is cast to PagerFragment?, so null passes through, but a non-null Fragment
        // of any other type throws ClassCastException here. The constructor takes
        // tweetComplementaryDataFetcher before theme, unlike this method's parameter order.
        val timelineRenderer = TimelineRenderer(
            activity,
            fragment as PagerFragment?,
            accountIdWIN,
            statusList,
            config,
            logger,
            tweetComplementaryDataFetcher,
            theme
        )
        return TimelineAdapterImpl(timelineRenderer)
    }
}
