package com.fennoria.main_usecase_impl

import com.fennoria.core.DeckFactory
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.main_usecase_api.AddHomeTabUseCase
import com.fennoria.shared_core.util.SharedUtil
import twitter4j.UserList

/**
 * Adds a tab at the end of the main account's home deck, saves the deck and restarts the target
 * screen on the new tab.
 */
class AddHomeTabUseCaseImpl : AddHomeTabUseCase {
    private lateinit var tp: FennoRiaInterface

    override fun target(activity: FennoRiaInterface): AddHomeTabUseCase {
        tp = activity
        return this
    }

    /**
     * A DEFAULT account id makes a tab that follows the main account.
     */
    override fun addUserListToHome(userList: UserList, accountId: AccountId) {
        addToHome(PaneInfoImpl(PaneType.TW_LIST).also {
            it.param.listId = userList.id
            it.param.listName = userList.name
            if (!accountId.isDefaultAccountId()) it.setAccountId(accountId)
        })
    }

    override fun addSearchTabToHome(query: String) {
        addToHome(PaneInfoImpl(PaneType.TW_SEARCH).also { it.param.searchName = query })
    }

    private fun addToHome(paneInfo: PaneInfoImpl) {
        val accountIdWIN = tp.accountProvider.mainAccountIdWIN
        val deck = DeckFactory(tp.logger).loadOrDefaultDeck(accountIdWIN, tp.accountProvider.mainAccountServiceType)
        deck.add(paneInfo)
        deck.save(accountIdWIN)
        tp.logger.dd("added [${paneInfo.type}] at [${deck.getSize() - 1}]")
        SharedUtil.doRestartFennoRiaActivity(tp, deck.getSize() - 1)
    }
}
