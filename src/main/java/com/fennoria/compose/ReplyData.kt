package com.fennoria.compose

import com.fennoria.compose.draft.Draft

/**
 * What the post answers: the replied tweet (or message) and user, and the quoted tweet's URL.
 */
class ReplyData {
    var inReplyToStatusId = -1L
    var inReplyToUserId = -1L
    var attachmentUrl: String? = null

    fun saveToDraft(draft: Draft) {
        draft.inReplyToStatusId = inReplyToStatusId
        draft.inReplyToUserId = inReplyToUserId
        draft.attachmentUrl = attachmentUrl
    }

    fun restoreFromDraft(draft: Draft) {
        inReplyToStatusId = draft.inReplyToStatusId
        inReplyToUserId = draft.inReplyToUserId
        attachmentUrl = draft.attachmentUrl
    }
}
