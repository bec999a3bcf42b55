/*
 * Writes the fragment view model's mStatusList to the debug log, one line per entry, each tagged
 * with the calling method's name. STATUS entries show the screen name, creation date or elapsed
 * time, and id. ONE_STATUS_LOADER entries show the in-reply-to id, and other types show only index
 * and type.
 */
package com.fennoria.timeline_fragment_impl.conversation.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog

internal object ConversationUtil {
    fun dumpStatusList(heading: String, f: TimelineFragment) {
        val context = f.requireContext()

        val logger = f.logger
        val statusList = f.viewModel.mStatusList
        // Looked up once, so the heading and every row carry the same caller name.
        val callerMethodName = MyLog.getCallerMethodName()
        logger.d("$callerMethodName : $heading")
        logger.d("$callerMethodName : status:")
        statusList.forEachIndexed { i, it ->
            val info = when (it.type) {
                ListData.Type.STATUS -> {
                    // A null status or user turns the pieces into the text "null" in the log line,
                    // not an exception.
                    val status = it.castAs(StatusListData::class.java).status
                    " @" + status?.user?.screenName + " " + TPDateTimeUtil.formatDateTextOrElapsedTime(context, status?.createdAt) + " " + it.id
                }
                ListData.Type.ONE_STATUS_LOADER ->
                    " " + it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId
                else -> ""
            }
            logger.d("$callerMethodName :  [$i] -> [${it.type}]$info")
        }
    }
}
