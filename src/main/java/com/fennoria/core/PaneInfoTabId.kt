package com.fennoria.core

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabId

/**
 * The stored tab of this pane (made on first use), under the pane's own account or, for a pane of
 * the default account, under accountIdWIN; null for a pane whose rows are not stored.
 */
fun PaneInfo.getTabId(accountIdWIN: AccountIdWIN, tabDataStore: TabDataStore): TabId? {
    val tabKey = tabKey ?: return null
    return tabDataStore.getTabIdOrCreate(if (this.accountIdWIN.isDefaultAccountId()) accountIdWIN else this.accountIdWIN, tabKey)
}
