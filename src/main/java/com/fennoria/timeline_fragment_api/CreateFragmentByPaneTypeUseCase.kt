package com.fennoria.timeline_fragment_api

import androidx.fragment.app.Fragment
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_api.FragmentProvider

/**
 * Makes the page fragment of one tab of the deck; index is the tab's position in the pager.
 */
interface CreateFragmentByPaneTypeUseCase {
    fun create(fragmentProvider: FragmentProvider, index: Int, paneInfo: PaneInfo): Fragment
}
