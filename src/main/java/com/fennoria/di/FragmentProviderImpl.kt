package com.fennoria.di

import androidx.fragment.app.Fragment
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.timeline_fragment_impl.DummySectionFragment
import jp.quasatro.util.MyLog

/**
 * Makes the pages that live in modules the pane factory cannot see. They are named by their class
 * names, like the screens of ActivityProviderImpl, and made with their no-arg constructors; a page
 * whose class is not in this build, or that the tree does not have, is the empty page.
 */
class FragmentProviderImpl : FragmentProvider {

    private fun page(className: String): Fragment = try {
        Class.forName(className).getDeclaredConstructor().newInstance() as Fragment
    } catch (e: ClassNotFoundException) {
        MyLog.ww("not in this build: $className")
        DummySectionFragment()
    }

    override fun createListsFragment() = page("com.fennoria.lists_timeline_fragment_impl.ListsFragment")

    override fun createMessageTimelineFragment() = page("com.fennoria.pf_message_timeline_fragment_impl.MessageTimelineFragment")

    override fun createMessageThreadListFragment() = page("com.fennoria.message_timeline_fragment_impl.MessageThreadListFragment")

    override fun createMessageThreadFragment() = page("com.fennoria.message_timeline_fragment_impl.MessageThreadFragment")

    override fun createSearchTimelineFragment() = page("com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment")

    override fun createProfileFragment() = page("com.fennoria.profile_fragment_impl.ProfileFragment")

    override fun createTrendListFragment() = page("com.fennoria.trend_list_fragment_impl.TrendFragment")

    override fun createMstTimelineFragment() = page("com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment")

    // the toot page shows notifications too
    override fun createMstNotificationsFragment() = createMstTimelineFragment()

    // The tree has no page of these kinds.
    override fun createMstTrendListFragment(): Fragment = DummySectionFragment()

    override fun createSearchEditionHomeFragment(): Fragment = DummySectionFragment()

    override fun createMstProfileFragment(): Fragment = DummySectionFragment()

}
