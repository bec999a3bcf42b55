/*
 * Opens the media of the status at the timeline's current list position. URL entities are checked
 * first, and the first one the dispatcher accepts as media is opened. Only if none matches is the
 * first media entity's HTTPS URL used. Both paths return after handing off to the media presenter,
 * so the final log line runs only when nothing was opened.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLog

class ShowCurrentImagePreviewPresenter(val f: TimelineFragment) {
    fun showCurrentImagePreview() {
        MyLog.dd("画像プレビュー")
        val currentPositionListItem = f.currentPositionListItem
        // アクティビティがなければ何もしない
        if (f.activity == null) return

        // 該当ステータス取得
        FragmentUtil.getActualStatusFromListData(currentPositionListItem)?.let { status ->
            // URL からイメージ URL を選択する
            for (url in status.urlEntities) {
                val expandedURL = url.expandedURL
                if (f.mediaUrlDispatcher.isMediaUrl(url.expandedURL)) {
                    MyLog.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$expandedURL]")
                    f.mediaUrlPresenter.openMedia(f, status, expandedURL)
                    return
                }
            }

            // メディアからイメージURLを選択，先頭を使う
            if (status.mediaEntities.isNotEmpty()) {
                // Only the first media entity is opened, even when there are several; the
                // isNotEmpty check keeps index 0 in range.
                val mediaURL = status.mediaEntities[0].mediaURLHttps
                MyLog.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$mediaURL]")
                f.mediaUrlPresenter.openMedia(f, status, mediaURL)
                return
            }
        }
        // This is also reached when the list item yields no status.
        MyLog.dd("no image item found")
    }
}
