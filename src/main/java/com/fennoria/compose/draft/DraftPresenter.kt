package com.fennoria.compose.draft

import com.fennoria.domain.ServiceType

/**
 * What one composer does with its form when the drafts list opens and when a draft is picked.
 */
interface DraftPresenter {
    val serviceType: ServiceType
    fun addFormToDrafts(drafts: Drafts)
    fun restoreDraft(drafts: Drafts, draftIndex: Int)
}
