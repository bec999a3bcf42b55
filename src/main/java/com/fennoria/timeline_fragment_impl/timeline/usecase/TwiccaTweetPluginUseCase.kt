/*
 * Hands a status to a Twicca-compatible tweet plugin chosen through the caller's ResolveInfo. The
 * status is first cached by id. Its text, ids, timestamps, source and author fields are then
 * packed into an explicit ACTION_SHOW_TWEET intent, which is started from the fragment.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.fennoria.db_api.DBCache
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.Status
import twitter4j.User

class TwiccaTweetPluginUseCase(private val fragment: TimelineFragment) {
    fun showTwiccaPlugin(ri: ResolveInfo, user: User?, status: Status?) {
        user ?: return
        status ?: return

        DBCache.sStatusCache.put(status.id, status)

        val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
        val ai: ActivityInfo = ri.activityInfo
        // Targeting the resolved package and activity makes the intent explicit, so only the
        // chosen plugin receives it.
        intent.component = ComponentName(ai.applicationInfo.packageName, ai.name)
        intent.putExtra(Intent.EXTRA_TEXT, status.text)
        intent.putExtra("id", status.id.toString())
        // Creation time is sent as epoch milliseconds in decimal text, like the other
        // string-valued id extras.
        intent.putExtra("created_at", status.createdAt.time.toString())
        intent.putExtra("source", Twitter4JUtil.getSourceName(status.source))
        // Unlike id and user_id, this extra is put as a long, so receivers must read it with a
        // long getter.
        intent.putExtra("in_reply_to_status_id", status.inReplyToStatusId)
        intent.putExtra("user_screen_name", user.screenName)
        intent.putExtra("user_name", user.name)
        intent.putExtra("user_id", user.id.toString())
        intent.putExtra("user_profile_image_url", user.profileImageURLHttps)
        intent.putExtra("user_profile_image_url_mini", user.miniProfileImageURLHttps)
        intent.putExtra("user_profile_image_url_normal", user.profileImageURLHttps) // XXX hack
        intent.putExtra("user_profile_image_url_bigger", user.biggerProfileImageURLHttps)

        fragment.startActivity(intent)
    }
}
