/*
 * Finds the activities that handle the twicca show-tweet intent and builds an icon for each one.
 * It returns the icons and the ResolveInfo list as a pair whose entries match by index.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import com.fennoria.shared_core.util.TwiccaUtil
import kotlinx.coroutines.delay
import java.util.Collections

/**
 * TwiccaのPluginアプリを検索
 */
private suspend fun queryTwiccaPluginMenuItems(
    presenter: ShowTweetClickMenuPresenter,
    activity: Activity
): Pair<Array<Drawable>, List<ResolveInfo>> {
    // The query starts after a 300 ms suspend; cancelling the caller's coroutine during this wait
    // also cancels the query.
    delay(300)
    presenter.logger.dd("twicca 対応アプリ取得開始")
    val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
    val pm = activity.packageManager
    val resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    val twitterPluginDrawableList: Array<Drawable>
    if (resolveInfoList.isNotEmpty()) {
        // The list is sorted in place by display label before the icons are built, so icon i
        // always belongs to resolveInfoList[i].
        Collections.sort(resolveInfoList, ResolveInfo.DisplayNameComparator(pm))
        twitterPluginDrawableList = Array<Drawable>(resolveInfoList.size) {
            TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfoList[it])
        }
    } else {
        // When no app matches, both parts of the pair are empty.
        twitterPluginDrawableList = emptyArray()
    }
    return Pair(twitterPluginDrawableList, resolveInfoList)
}
