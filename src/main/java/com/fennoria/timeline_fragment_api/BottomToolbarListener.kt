package com.fennoria.timeline_fragment_api

import com.fennoria.domain.BottomToolbarFunction

/**
 * A bottom-toolbar press routed to the page shown; true when the page consumed it.
 */
interface BottomToolbarListener {
    fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean
    fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean
}
