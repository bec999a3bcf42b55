package com.fennoria.compose.draft

/**
 * One saved draft. images maps "attached_filename1".. to the Uri string of the saved copy.
 */
class Draft {
    var body: String? = null
    var savedAt: Long = 0L
    var images = HashMap<String, String>()
    var inReplyToStatusId = -1L
    var inReplyToUserId = -1L
    var attachmentUrl: String? = null
}
