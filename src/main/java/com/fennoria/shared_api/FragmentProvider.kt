package com.fennoria.shared_api

import androidx.fragment.app.Fragment

/**
 * Creates the fragments that live in modules the pane factory cannot see. Each call returns a new
 * fragment.
 */
interface FragmentProvider {
    fun createListsFragment(): Fragment
    fun createMessageTimelineFragment(): Fragment
    fun createMessageThreadListFragment(): Fragment
    fun createMessageThreadFragment(): Fragment
    fun createSearchTimelineFragment(): Fragment
    fun createProfileFragment(): Fragment
    fun createTrendListFragment(): Fragment
    fun createMstTrendListFragment(): Fragment
    fun createMstTimelineFragment(): Fragment
    fun createSearchEditionHomeFragment(): Fragment
    fun createMstProfileFragment(): Fragment
    fun createMstNotificationsFragment(): Fragment
}
