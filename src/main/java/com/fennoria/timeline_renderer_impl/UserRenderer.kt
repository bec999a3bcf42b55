/*
 * Binds a twitter4j User into a shared timeline row holder, borrowing the activity, fragment,
 * config, theme and helpers from the parent TimelineRenderer. The row is filled top to bottom:
 * colour indicator, thumbnail and name line through the parent, then a date line from the user's
 * latest status, a body, and a follow-count line. The body is either the profile description or
 * the latest status's text. Every row part that does not apply to a user is set to GONE on each
 * call, so a holder bound earlier for another kind of row shows none of it. Profile mode is
 * decided per call from the fragment's pane type and a config flag, and it switches both the body
 * and the photo area.
 */
package com.fennoria.timeline_renderer_impl

import android.text.SpannableStringBuilder
import android.view.View

import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.TPDateTimeUtil

import twitter4j.User

internal class UserRenderer(parentRenderer: TimelineRenderer) {
    private val mActivity = parentRenderer.mActivity
    private val mFragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val theme = parentRenderer.theme
    private val parentRenderer = parentRenderer
    private val rendererDelegate = parentRenderer.rendererDelegate
    /**
     * Without a fragment this is false; otherwise TW_RT_USERS panes always qualify, and user-list
     * panes qualify only while showProfileOnUserListTimeline is on.
     */
    private fun isProfileMode(): Boolean {
        val fragment = mFragment ?: return false
        return fragment.paneType.let {
            it == PaneType.TW_RT_USERS ||
                    it.isUserListType() && TPConfig.showProfileOnUserListTimeline.value
        }
    }

    fun render(user: User, holder: TimelineAdapterViewHolder) {
        // 左帯色設定
        rendererDelegate.renderLeftLabelColorIndicator(InstanceName.twitter, user.id, holder.leftLabelColorIndicator)

        // サムネ領域
        parentRenderer.prepareThumbArea(user, holder)

        // リプライ元情報
        holder.replyUserIcon.visibility = View.GONE

        // ピンツィート
        holder.pinnedTweetLineText.visibility = View.GONE

        // 名前行
        parentRenderer.___prepareNameLineText(true, user, holder, false)
        // The user's latest status may be null; it then blanks the date, hides the body outside
        // profile mode and hides the photos.
        val status = user.status

        // 日付行
        holder.dateText.visibility = View.VISIBLE
        holder.dateText.textSize = FontSize.listDateSize
        holder.dateText.setTextColor(theme.dateTextColor.value)
        holder.dateText.text = if (status == null) {
            ""
        } else {
            TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, status.createdAt)
        }

        // Body 行
        holder.bodyText.textSize = FontSize.listTitleSize
        val isProfileMode = isProfileMode()
        if (isProfileMode) {
            holder.bodyText.visibility = View.VISIBLE
            holder.bodyText.setTextColor(theme.bodyTextColor.value)
            holder.bodyText.text = ProfileUtil.makeDescriptionWithExpandedUrlsAndMentions(user)
        } else {
            if (status == null) {
                holder.bodyText.visibility = View.GONE
            } else {
                holder.bodyText.visibility = View.VISIBLE
                // Hashtag emoji replacement is requested only when the status has hashtag
                // entities, and no split-time logger is passed.
                parentRenderer.statusFormatter.setTextWithSpans(
                    holder.bodyText,
                    status.text,
                    status,
                    config.mImageGetter,
                    status.hashtagEntities.isNotEmpty(),
                    null
                )
                holder.bodyText.setTextColor(theme.bodyTextColor.value)
            }
        }

        // 投票エリア
        holder.voteAreaBorder.visibility = View.GONE
        holder.voteText.visibility = View.GONE

        // リンクイメージ
        holder.showLinkImageTextArea(false)

        // リツイートマーク
        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE

        // フォロー数エリア
        val ssb = SpannableStringBuilder()
        // The follow counts go into a fresh builder, which the parent then places on the
        // retweet/follow-count line.
        parentRenderer.__prepareFollowCountArea(user, ssb, true)
        parentRenderer.setupRetweetFollowCountLineText(holder, ssb)

        // お気に入りリツイートユーザ
        holder.favoriteSourceLineText.visibility = View.GONE

        // スポイラー
        holder.spoilerFlexbox.visibility = View.GONE

        // 写真エリア
        if (isProfileMode || status == null) {
            holder.hidePhotoArea()
        } else {
            // Photos come from the latest status, keyed by its id and the user's screen name.
            parentRenderer.preparePhotoArea(status.id, status, holder, user.screenName)
        }
    }
}
