/*
 * Propagates a list rename to the matching tab in the main activity's deck. updateListTabName
 * exits early on a null or unchanged name. Otherwise it edits the tab's parameters in place, saves
 * through saveDeckIfHome and fires the side menu and pager refresh events so views pick up the new
 * name.
 */
package com.fennoria.pf_timeline_fragment_impl

import com.fennoria.domain.PaneType

class ListsPresenterDelegate(private val f: PagerFragmentImpl) {
    private val logger = f.logger
    private val mainActivityViewModel = f.mainActivityViewModel

    /**
     * リスト名の変更をタブ名に反映する
     */
    fun updateListTabName(
        listId: Long,
        oldName: String?,
        newName: String?,
        paneType: PaneType,
    ) {
        logger.ii("listId[$listId], name[$oldName] -> [$newName]")
        if (oldName == null || newName == null) {
            logger.ww("リスト名が null なので続行不可")
            return
        }
        if (oldName == newName) {
            logger.ii("リスト名が変化していないので処理不要")
            return
        }
        logger.dd("リスト名が変化したので該当するタブを探す")
        // Only the first pane that matches type, list id and old name is renamed. The !! throws if
        // the deck has no value.
        val paneInfo = mainActivityViewModel.deck.value!!.find {
            it.type == paneType && it.param.listId == listId && it.param.listName == oldName
        }
        if (paneInfo == null) {
            logger.ii("該当するリスト名のタブがなかったので処理不要[$oldName]")
            return
        }
        logger.dd("該当するタブがあったのでリスト名を更新する")
        paneInfo.param.listName = newName
        mainActivityViewModel.saveDeckIfHome()
        mainActivityViewModel.setupSideMenuEvent.call()
        mainActivityViewModel.notifyPagerDataSetChanged.call()
    }
}
