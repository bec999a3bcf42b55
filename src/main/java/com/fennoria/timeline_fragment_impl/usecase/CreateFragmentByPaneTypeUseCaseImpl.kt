/*
 * Maps a pane's PaneInfo.type to the Fragment that displays it. Some fragments are built here
 * directly, and the rest come from the injected FragmentProvider. After that, any fragment that is
 * a PagerFragmentImpl gets the pane info and index through setPaneInfo, and the value that call
 * returns is what the caller receives. Fragments of any other class are returned as they were
 * created.
 */
package com.fennoria.timeline_fragment_impl.usecase

import androidx.fragment.app.Fragment
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.timeline_fragment_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.timeline_fragment_impl.DummySectionFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment
import com.fennoria.timeline_fragment_impl.search_user.SearchUserTimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

class CreateFragmentByPaneTypeUseCaseImpl
    : CreateFragmentByPaneTypeUseCase {
    // Neither index nor paneInfo is used to build the fragment itself. Both reach the fragment
    // only through setPaneInfo at the end.
    override fun create(fragmentProvider: FragmentProvider, index: Int, paneInfo: PaneInfo): Fragment {
        // This when is an expression with no else branch, so it must cover every PaneType. Adding
        // a new type stops compilation until it is mapped here.
        val fragment: Fragment = when (paneInfo.type) {
            // These ten Twitter pane types all share one fragment class. Nothing in this branch
            // tells them apart, so any difference between them can only come from the paneInfo
            // applied below.
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_LIST,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_USER_TWEET,
            PaneType.TW_RT_USERS,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            -> TimelineFragment()
            PaneType.TW_CONVERSATION -> ConversationTimelineFragment()
            // Both list-overview types use the same provider fragment.
            PaneType.TW_LISTS,
            PaneType.TW_LISTS_MEMBERSHIPS,
            -> fragmentProvider.createListsFragment()
            // All six user-list pane types share one fragment class.
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            PaneType.TW_BLOCKS,
            -> FriendTimelineFragment()
            PaneType.TW_SEARCH_USER -> SearchUserTimelineFragment()
            // The three direct-message panes each get their own provider fragment: the event
            // timeline, the thread list and a single thread.
            PaneType.TW_DM_EVENT -> fragmentProvider.createMessageTimelineFragment()
            PaneType.TW_DM_EVENT_THREAD_LIST -> fragmentProvider.createMessageThreadListFragment()
            PaneType.TW_DM_EVENT_THREAD -> fragmentProvider.createMessageThreadFragment()
            PaneType.TW_SEARCH -> fragmentProvider.createSearchTimelineFragment()
            PaneType.TW_PROFILE -> fragmentProvider.createProfileFragment()
            PaneType.TW_TREND -> fragmentProvider.createTrendListFragment()
            PaneType.MST_TREND -> fragmentProvider.createMstTrendListFragment()
            // These ten Mastodon types share a single provider-built timeline fragment, which is
            // configured afterwards the same way as the others.
            PaneType.MST_FAVORITE,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_HOME_TIMELINE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_CONVERSATION,
            PaneType.MST_LIST,
            PaneType.MST_SEARCH,
            PaneType.MST_USER_PINNED_TOOTS,
            -> fragmentProvider.createMstTimelineFragment()
            PaneType.TW_SEARCH_EDITION_HOME -> fragmentProvider.createSearchEditionHomeFragment()
            PaneType.MST_PROFILE -> fragmentProvider.createMstProfileFragment()
            PaneType.MST_NOTIFICATIONS -> fragmentProvider.createMstNotificationsFragment()
            // INVALID still gets a placeholder fragment, so create never returns null. The
            // Mastodon user and list panes have no page of their own yet and get it too.
            PaneType.MST_BLOCKS,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER,
            PaneType.MST_LISTS,
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_SUGGESTED_USERS,
            PaneType.INVALID,
            -> DummySectionFragment()
        }
        // The check runs on every fragment, including the ones from the provider.
        return if (fragment is PagerFragmentImpl) {
            // The return value of setPaneInfo is what create returns, so the caller gets whatever
            // object it hands back.
            fragment.setPaneInfo(paneInfo, index)
        } else {
            fragment
        }
    }
}
