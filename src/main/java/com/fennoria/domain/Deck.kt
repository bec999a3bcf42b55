package com.fennoria.domain

/**
 * 1アカウント分のタブ(PaneInfo)の並び
 */
interface Deck {
    /**
     * The panes in display order; callers may edit the list in place.
     */
    val value: ArrayList<PaneInfo>

    fun add(pi: PaneInfo)

    /**
     * Replaces the contents of to with the panes of this deck.
     */
    fun copyTo(to: Deck)

    fun getSize(): Int

    /**
     * -1 when no pane is marked as the start-up pane.
     */
    fun getStartupPaneIndex(): Int

    fun isEmpty(): Boolean

    fun save(accountIdWIN: AccountIdWIN)
}
