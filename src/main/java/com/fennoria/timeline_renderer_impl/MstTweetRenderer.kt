/*
 * Renders one Mastodon status into a TimelineAdapterViewHolder row of the timeline list, filling
 * the name line, date, HTML body with custom emoji, poll text, reply and favourite counters, the
 * media thumbnails and the boost or follow-count line. The public entry point is render, which
 * finds the Status (from the row, the in-memory cache, or the database together with neighbouring
 * rows), mutes the row when nothing can be shown, and otherwise sends boosts to renderForRT and
 * plain statuses to renderForStatus. Both paths run renderForStatusLine for the shared body, then
 * fill the boost/follow line differently. Every holder field that any path changes (visibility,
 * margins, tags) is set again on each path, because holders are reused from row to row.
 */
package com.fennoria.timeline_renderer_impl

import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.domain.displayNameOrUserName
import com.fennoria.domain.isBoost
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.mst_core.MstAttachmentUtil
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.FeatureSwitch
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.SpannableRange
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.guessType
import com.fennoria.shared_core.util.TPDateTimeUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status
import g3.RefreshIcon
import jp.quasatro.util.TkUtil
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Per-row helper owned by a TimelineRenderer; it takes the activity, fragment, config, theme and
 * delegate from the parent and writes the per-row flag mTweetForMe back into it.
 */
class MstTweetRenderer(private val parentRenderer: TimelineRenderer) : KoinComponent {
    private val emojiHelper: EmojiHelper by inject()
    /**
     * The inject block and the lazy below run only on first use, so logger, mFragment and
     * accountProvider, which are declared further down, are already assigned by then.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    /**
     * Host used to resolve media preview URLs, the custom emoji URL prefix and HTML links: the tab
     * account's instance when a fragment exists, otherwise the main account's.
     */
    private val instanceName: InstanceName by lazy {
        if (mFragment != null) {
            mFragment.pagerFragmentViewModel.tabAccountInstanceName
        } else {
            // フラグメントが無い場合は主アカウントのインスタンス名を使用する
            accountProvider.mainAccountInstanceName
        }
    }
    private val accountProvider: AccountProvider by inject()

    /**
     * These values are read once at construction, so later reassignment of the parent's fields is
     * not seen here.
     */
    private val mActivity = parentRenderer.mActivity
    private val mFragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    private val rendererDelegate = parentRenderer.rendererDelegate

    /**
     * Fills the photo slots of the holder for one status, or hides the whole area when there is no
     * media or the configured size is zero or negative.
     */
    internal fun preparePhotoAreaForMastodon(
        statusId: Long,
        status: Status,
        holder: TimelineAdapterViewHolder,
        screenName: String
    ) {
        // ダミータグを一旦すべて設定する
        holder.setDummyUrlTagsToPhotoImagesIfNull()

        // An empty result returns early, so layout and size percent are computed only when there
        // is something to draw.
        val attachments = convertToRenderMediaEntities(status)
        if (attachments.isEmpty()) {
            holder.hidePhotoArea()
            return
        }

        // 画像サイズの percent を取得する
        val sizePercent = if (2 <= attachments.size) {
            TPConfig.multiPhotoSizePercent.value
        } else {
            TPConfig.singlePhotoSizePercent.value / 2
        }
        // A percent of 0 or less is treated as turning thumbnails off for that case.
        if (sizePercent <= 0) {
            holder.hidePhotoArea()
            return
        }

        // レイアウト組み立て
        val pictureAreaWidth = parentRenderer.pictureAreaWidth
        // The adjustor turns the attachment list, the layout type and the available width into one
        // size spec per image slot.
        val layout = PictureAreaLayoutAdjustor.adjust(attachments, TPConfig.thumbnailLayoutType.value, pictureAreaWidth)

        // Blur applies only when the status is marked sensitive and the blur setting is on.
        val nsfw = status.sensitive && TPConfig.displaySensitiveImagesAsBlur.value
        // 画像View設定
        for ((idx, photoImageViews) in holder.photoImages.withIndex()) {
            // A slot with no spec is hidden together with its video mark, so slots left over from
            // a previous row with more media do not stay visible.
            val spec = layout.imageViewSpecs[idx]
            val photoImage = photoImageViews.photoImage
            if (spec == null) {
                photoImage.setVisibility(View.GONE)
                photoImageViews.videoMark.visibility = View.GONE
            } else {
                // Images are rounded in every thumbnail layout except FennoRiaOriginal.
                photoImage.setRoundImage(TPConfig.thumbnailLayoutType.value != ThumbnailLayoutType.FennoRiaOriginal.rawValue)
                // Each visible slot gets its own renderer, which receives the full attachment list
                // and the slot index and is drawn at the spec's width and height.
                PictureAreaRenderer(
                    parentRenderer,
                    statusId,
                    photoImageViews.photoImage,
                    photoImageViews.videoMark,
                    holder,
                    attachments,
                    idx,
                    screenName,
                    sizePercent,
                    nsfw
                ).render(spec.width, spec.height)
            }
        }
    }

    /**
     * Maps Mastodon attachments to the shared media model used by the picture renderers, keeping
     * list order so indices match the photo slots.
     */
    private fun convertToRenderMediaEntities(status: Status): List<RenderMediaEntity> {
        val attachments = status.mediaAttachments
        if (attachments.isEmpty()) {
            return emptyList()
        }
        // Each entry carries the preview URL (or the remote URL) for display and the original url
        // as its last argument; any guessed type other than video, image or gifv becomes Web.
        return attachments.map { attachment ->
            RenderMediaEntity(
                MstAttachmentUtil.getPreviewUrlOrRemoteUrl(attachment, instanceName),
                when (attachment.guessType) {
                    MediaAttachment.Type.Video -> RenderMediaEntity.Type.Video
                    MediaAttachment.Type.Image -> RenderMediaEntity.Type.Photo
                    MediaAttachment.Type.Gifv -> RenderMediaEntity.Type.AnimatedGif
                    else -> RenderMediaEntity.Type.Web
                },
                null,
                attachment.url
            )
        }
    }

    // ステータス本文エリア設定
    private fun renderForStatusLine(
        unread: Boolean,
        isPinned: Boolean,
        status: Status,
        holder: TimelineAdapterViewHolder
    ): Boolean {
        // A status without an account returns false without muting the holder; the pinned case
        // below mutes before returning false.
        val account = status.account ?: return false
        val mediaOnlyMode = config.mediaOnlyMode

        // Returning false here makes render report the row as not drawn.
        if (!TPConfig.showPinnedTweets.value) {
            // ピン留め表示が無効の場合
            if (isPinned) {
                // ピン留めの場合は非表示
                holder.mute()
                return false
            }
        }

        // ユーザID用左帯
        rendererDelegate.renderLeftLabelColorIndicator(account.id, holder.leftLabelColorIndicator)

        // サムネイル
        parentRenderer.prepareIconImageViewForMastodon(holder.thumbImage, account, TPConfig.thumbnailSizeDip.value)

        // 返信先ユーザアイコン
        holder.replyUserIcon.tag = null
        // The reply user icon is always cleared and hidden on this path.
        holder.replyUserIcon.visibility = View.GONE

        // 「注目のツイート」表示
        renderPinnedTweet(holder, isPinned)

        // 名前行
        ___prepareNameLineText(unread, account, holder)

        // 日付行
        holder.dateText.apply {
            visibility = View.VISIBLE
            val size = FontSize
            textSize = size.listDateSize
            setTextColor(theme.dateTextColor.value)
            text = TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(mActivity, status.createdAt)
        }

        // 中身
        holder.bodyText.apply {
            visibility = View.VISIBLE
            val size = FontSize
            textSize = size.listTitleSize // TODO 調整
            // Reset first so a value left by the previous row cannot carry over; it becomes true
            // only in the mention branch below.
            parentRenderer.mTweetForMe = false // 自分宛ツイートか
            // Priority order: own post, then a post that mentions the own user id, then unread
            // versus read colour; e.g. another user's unread post without a mention gets
            // bodyTextColor.
            val tweetColor = when {
                account.id == config.myUserId.value -> theme.mytweetTextColor // 自分のツイート
                else ->
                    if (status.mentions.find {
                            it.id == config.myUserId.value
                        } != null) {
                        parentRenderer.mTweetForMe = true
                        theme.mentionTextColor // 自分宛ツイート
                    } else {
                        if (unread) theme.bodyTextColor else theme.readTextColor
                    }
            }
            setTextColor(tweetColor.value)

            // The callback gets the built SpannableStringBuilder, so custom emoji from
            // status.emojis are put into the parsed HTML text before it is shown.
            parentRenderer.statusFormatter.setHtmlTextWithSpans(this, status.content, instanceName, config.mImageGetter, null) { ssb ->
                parentRenderer.prepareEmojiForMastodon(ssb, config.mImageGetter, status.emojis)
            }
        }

        // 投票エリア
        val poll = status.poll
        // Both the border and the text are toggled together, so a poll view left by a previous row
        // is hidden when this status has none.
        if (poll == null) {
            holder.voteAreaBorder.visibility = View.GONE
            holder.voteText.visibility = View.GONE
        } else {
            val ssb = SpannableStringBuilder()
            // The poll is rendered as spannable text sized to the picture area width rather than
            // as separate views.
            MastodonPollsRenderer(parentRenderer).appendPollsAsText(mActivity, ssb, poll, theme, emojiHelper, parentRenderer.pictureAreaWidth, FontSize.listTitleSize)
            holder.voteAreaBorder.visibility = View.VISIBLE
            holder.voteText.visibility = View.VISIBLE
            holder.voteText.textSize = FontSize.listTitleSize
            holder.voteText.text = ssb
        }

        // Favorite/Source行
        renderFavoriteSourceLineText(status, holder)

        // 画像エリア
        preparePhotoAreaForMastodon(status.id, status, holder, account.acct)

        // リンク画像部分
        holder.showLinkImageTextArea(false)

        // quoteエリア
        holder.showQuoteArea(false)
        // Link image and quote areas are always hidden for Mastodon rows; returning true tells
        // callers the body was drawn.
        return true
    }

    private fun ___prepareNameLineText(
        unread: Boolean,
        account: Account,
        holder: TimelineAdapterViewHolder
    ) {
        val sb = SpannableStringBuilder()
        val idColor = LabelColor.getUserColor(account.id)
        // Read rows use the read colour so that the name dims together with the body.
        val nameColor = if (unread) theme.titleTextColor else theme.readTextColor
        val color = idColor.or(nameColor)
        sb.appendWith(account.displayNameOrUserName + " ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(color)
        // The protected icon is added only for locked accounts and sits between the name and the
        // handle.
        if (account.locked) {
            rendererDelegate.addProtectedIcon(sb)
        }
        sb.appendWith("@" + account.acct)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor).superscript(0.14)
        holder.nameLineText.apply {
            visibility = View.VISIBLE
            // Wrapping allows up to 100 lines with no ellipsis; otherwise one line cut at the end.
            val ellipsize = if (TPConfig.wrapNameLine.value) {
                this.maxLines = 100
                null
            } else {
                this.maxLines = 1
                TextUtils.TruncateAt.END
            }
            this.ellipsize = ellipsize
            // Emoji image URLs are formed by prefixing the instance's /emoji/ path on https.
            if (TPConfig.showTwitterEmoji) {
                // Twitter EmojiをEmojiImageSpanに置き換える
                val emojiUrlHeader = "https://${instanceName}/emoji/"
                emojiHelper.replaceEmojiToEmojiImageSpan(sb, config.mImageGetter, emojiUrlHeader)
            }
            // The view text size is the small date size, while the spans set absolute sizes for
            // each part of the line.
            textSize = FontSize.listDateSize
            text = sb
        }
        holder.followersBar.visibility = View.GONE
    }

    /**
     * Shows a pin icon plus the pinned label above the row, or hides the line when not pinned.
     */
    private fun renderPinnedTweet(holder: TimelineAdapterViewHolder, isPinned: Boolean) {
        if (isPinned) {
            val sb = SpannableStringBuilder()
            // The icon is one unit larger than the label text, and that same size is passed to the
            // margin calculation so the line is shifted by the thumbnail width minus the icon
            // width.
            val size = FontSize.listDateSize + 1
            rendererDelegate.addIcon(sb, TPIcons.pinnedTweet, "pin", size)
            sb.appendWith(mActivity.getString(R.string.pinned_tweet))
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.readTextColor)

            holder.pinnedTweetLineText.apply {
                layoutParams = layoutParams.apply {
                    (this as ViewGroup.MarginLayoutParams).leftMargin = calcThumbnailShiftLeftMargin(
                        TkUtil.dipToPixel(mActivity, size).toInt())
                }
                visibility = View.VISIBLE
                textSize = FontSize.listDateSize
                text = sb
            }
        } else {
            holder.pinnedTweetLineText.visibility = View.GONE
        }
    }

    /**
     * Draws a boost row: the body comes from the reblogged status, while the boost line names the
     * account that boosted it.
     */
    private fun renderForRT(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Status
    ): Boolean {
        val orgUser = status.account
        // This relies on render calling it only for statuses where isBoost() is true; a null
        // reblog throws here.
        val reblog = status.reblog!!
        val isUnread = data.readStatus != ListData.ReadStatus.Read
        // Read state comes from the row's ListData and pinned display is always off for boosts.
        if (!renderForStatusLine(isUnread, false, reblog, holder)) {
            return false
        }

        // アイコンサイズ調整
        val size = TkUtil.dipToPixel(mActivity, (FontSize.listDateSize * 1.3).toInt())

        // サムネイルInsetsサイズ調整
        if (FeatureSwitch.isFennoRia2()) {
            // Only in FennoRia2 mode the RT line is shifted by the same thumbnail margin rule as
            // the pinned line; renderRetweetFollowCountLine sets this margin back to 0 for plain
            // rows.
            holder.linearLayoutForRTLine.apply {
                layoutParams = layoutParams.apply {
                    (this as ViewGroup.MarginLayoutParams).leftMargin = calcThumbnailShiftLeftMargin(size)
                }
            }
        }

        // サムネイル左のRTアイコン
        holder.retweetIcon.apply {
            visibility = View.VISIBLE
            layoutParams = layoutParams.apply {
                width = size
                height = size
            }
        }

        // 誰のRTか表示
        holder.retweetUserIcon.apply {
            visibility = View.VISIBLE
            // The booster's avatar is drawn at twice the date size.
            parentRenderer.prepareIconImageViewForMastodon(this, orgUser, FontSize.listDateSize.toInt() * 2)
            layoutParams = layoutParams.apply {
                (this as ViewGroup.MarginLayoutParams).rightMargin =
                    mActivity.resources.getDimensionPixelSize(R.dimen.padding_tiny)
            }
        }

        // FollowCount行
        val sb = SpannableStringBuilder()

        // 配色指定
        var rtColor = theme.dateTextColor // デフォルト値
        // The booster's label colour replaces the default date colour only when a label is
        // assigned.
        if (orgUser != null) {
            val color = LabelColor.getUserColor(orgUser.id)
            if (color != LabelColor.LABEL_COLOR_NONE) {
                rtColor = color
            }
        }

        // RT xx RTs
        val firstLength = sb.length
        if (orgUser != null) {
            val boostedByText = mActivity.getString(R.string.boosted_by_user, orgUser.displayNameOrUserName)
            sb.appendWith(boostedByText).absoluteSize(mActivity, FontSize.listDateSize)
        }

        // (x RTs)
        val rtCount = status.reblogsCount
        // The count is shown only from 2 up, e.g. 5 gives "(5 RT)" with a thin 0.6-size space;
        // this count is read from the wrapping status, not from the reblog.
        if (rtCount >= 2) {
            sb.appendWith(" ($rtCount").absoluteSize(mActivity, FontSize.listDateSize)
            sb.appendWith(" ").absoluteSize(mActivity, FontSize.listDateSize * 0.6f)
            sb.appendWith("RT").absoluteSize(mActivity, FontSize.listDateSize)
            sb.appendWith(")").absoluteSize(mActivity, FontSize.listDateSize)
        }

        // 色設定
        if (sb.length > firstLength) {
            val spannableRange = SpannableRange(
                sb,
                firstLength,
                sb.length
            )
            spannableRange.foregroundColor(rtColor)
        }

        parentRenderer.setupRetweetFollowCountLineText(holder, sb)
        return true
    }

    /**
     * Left margin that moves a small icon under the thumbnail column: thumbnail width in px minus
     * the icon size plus half of padding_medium; e.g. 96 px minus 30 px plus 16/2 gives 74 px.
     */
    private fun calcThumbnailShiftLeftMargin(iconSize: Int): Int {
        // 最大幅はサムネイルサイズに＋左Padding分
        // 左paddingは /2 して加算する
        return TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip.value) - iconSize +
                mActivity.resources.getDimensionPixelSize(R.dimen.padding_medium) / 2
    }

    /**
     * Plain status path: shared body, then the RT count and follow count line.
     */
    private fun renderForStatus(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Status
    ): Boolean {
        val unread = data.readStatus != ListData.ReadStatus.Read
        if (!renderForStatusLine(unread, false, status, holder)) {
            return false
        }

        // FollowCount行
        renderRetweetFollowCountLine(holder, status)
        return true
    }

    /**
     * Fills the line under a non-boost row with an RT icon and count and, when enabled, the
     * author's follow counts.
     */
    private fun renderRetweetFollowCountLine(
        holder: TimelineAdapterViewHolder,
        status: Status
    ) {
        // サムネイルInsetsサイズ調整
        if (FeatureSwitch.isFennoRia2()) {
            // Resets the margin that renderForRT may have set on this reused holder.
            holder.linearLayoutForRTLine.apply {
                layoutParams = layoutParams.apply {
                    (this as ViewGroup.MarginLayoutParams).leftMargin = 0
                }
            }
        }

        val sb = SpannableStringBuilder()

        val rtCount = status.reblogsCount

        // サムネイル左のRTアイコン
        holder.retweetIcon.visibility = View.GONE
        if (1 <= rtCount) {
            rendererDelegate.addRetweetIcon(sb)
        }

        // 誰のRTか表示
        holder.retweetUserIcon.apply {
            visibility = View.GONE
            tag = null
        }

        // RT count
        val firstLength = sb.length
        if (1 <= rtCount) {

            // Thin spaces at 0.6 of the date size surround the count, e.g. icon, space, "3",
            // space.
            sb.appendWith(" ")
                .absoluteSize(mActivity, FontSize.listDateSize * 0.6f)

            // count
            sb.appendWith(rtCount.toString()).absoluteSize(mActivity, FontSize.listDateSize)

            sb.appendWith(" ")
                .absoluteSize(mActivity, FontSize.listDateSize * 0.6f)
        }

        // 色設定
        if (sb.length > firstLength) {
            val spannableRange = SpannableRange(
                sb,
                firstLength,
                sb.length
            )
            spannableRange.foregroundColor(theme.dateTextColor)
        }

        // フォロー数表示
        if (config.showFollowCount) {
            prepareFollowCountArea(status.account, sb)
        }

        parentRenderer.setupRetweetFollowCountLineText(holder, sb)
    }

    /**
     * Builds the counters and reply-target line: reply count, favourite icon and count, then an
     * "in reply to" note.
     */
    private fun renderFavoriteSourceLineText(status: Status, holder: TimelineAdapterViewHolder) {
        val sb = SpannableStringBuilder()

        // 返信数
        val reply = status.repliesCount
        // Replies appear only when the count is positive.
        if (0 < reply) {
            sb.appendWith(" ").iconicFontDrawableIcon(
                mActivity,
                RefreshIcon.COMMENT,
                theme.dateTextColor,
                FontSize.listDateSize - 1,
                emojiHelper
            )
            sb.appendWith("$reply ").absoluteSize(
                mActivity, FontSize.listDateSize - 1
            ).foregroundColor(
                theme.dateTextColor
            )
                .superscript(0.08)
        }

        // fav数
        val favCount = status.favouritesCount
        // The favourite icon appears when the own user has favourited or the count is positive;
        // favourited picks the liked icon.
        if (status.favourited || 0 < favCount) {
            val iconWithColor: IconWithColor = if (status.favourited) {
                FavLikeSelector.getTimelineLikedIcon(theme)
            } else {
                FavLikeSelector.getTimelineNonLikeIcon(theme)
            }

            sb.appendWith(" ").iconicFontDrawableIcon(
                mActivity,
                iconWithColor.icon,
                iconWithColor.color,
                FontSize.listDateSize - 1,
                emojiHelper
            )
            // With a zero count but favourited, a plain space stands in so the icon is still
            // followed by a gap.
            if (0 < favCount) {
                sb.appendWith("$favCount").absoluteSize(
                    mActivity, FontSize.listDateSize - 1
                ).foregroundColor(theme.dateTextColor)
                    .superscript(0.08)
            } else {
                sb.append(" ")
            }
        }

        val sourceLine = StringBuilder()

        // Source(アプリ名)は表示しない
        val application = status.application
        val showSourceApp = TPConfig.showSourceApp.value

        // 返信先表示(リプライの場合は、「in reply to XXXX」と付ける)
        val inReplyToUserName = status.inReplyToAccountId?.let { "user#$it" }
        if (inReplyToUserName != null) {
            if (0 < sourceLine.length) {
                sourceLine.append(" ")
            }
            sourceLine.append(mActivity.getString(R.string.reply_to, inReplyToUserName))
        }

        // 既存の項目があれば前置スペースを入れて連結する
        if (0 < sourceLine.length) {
            if (0 < sb.length) {
                sb.append(" ")
            }
            sb.appendWith(sourceLine.toString()).absoluteSize(
                mActivity, FontSize.listDateSize
            ).foregroundColor(
                theme.dateTextColor
            )
        }

        holder.favoriteSourceLineText.apply {
            // The view size is one less than the date size, matching the counter spans.
            textSize = FontSize.listDateSize - 1
            text = sb
        }
    }

    /**
     * Appends "follows:N followers:M" using the localized labels; a null account adds nothing.
     */
    private fun prepareFollowCountArea(user: Account?, sb: SpannableStringBuilder) {
        if (user == null) return
        val followCountText = StringBuilder()
        followCountText.append(mActivity.getString(R.string.profile_follows))
            .append(":")
            .append(user.followingCount).append(" ")
            .append(mActivity.getString(R.string.profile_followers))
            .append(":").append(user.followersCount)
        if (0 < sb.length) {
            sb.append(" ")
        }
        sb.appendWith(followCountText.toString()).absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
    }

    /**
     * Appends a label, a comment icon in the given colour, the count, a thin space and the quote
     * label, all at date size except the icon.
     */
    private fun appendQuoteCount(sb: SpannableStringBuilder, label: String, count: Int, color: TPColor) {
        sb.appendWith(label).absoluteSize(mActivity, FontSize.listDateSize)
        sb.appendWith(" ").iconicFontDrawableIcon(
            mActivity,
            RefreshIcon.COMMENT,
            color,
            FontSize.listDateSize - 1,
            emojiHelper
        )
        sb.appendWith(count.toString()).absoluteSize(mActivity, FontSize.listDateSize)
        sb.appendWith(" ").absoluteSize(mActivity, FontSize.listDateSize * 0.6f)
        sb.appendWith(mActivity.getString(R.string.menu_quote_tweet)).absoluteSize(mActivity, FontSize.listDateSize)
    }

    /**
     * Loads the status for a row from the database and preloads nearby rows; returns null when
     * there is no fragment, the pane type is not stored in the database, or the position is out of
     * range.
     */
    private fun loadRawRecordWithAroundRecords(position: Int): Status? {
        val pagerFragment = mFragment
        if (pagerFragment == null || !pagerFragment.paneInfo.isDBStorableType()) {
            return null
        }

        val items = parentRenderer.items
        val itemsSize = items.size
        if (position in 0 until itemsSize) {
            val statusId = items[position].id

            // 前後のステータスのIDリストも作成する
            val preloadCount = 3
            val idsArray = ArrayList<Long>(9)
            // The window is position-3 up to but not including position+3, clamped to the list
            // end; e.g. position 1 of 10 visits -2 to 3, skips the negative indices and checks 0
            // through 3.
            for (i in (position - preloadCount) until min(position + preloadCount, itemsSize)) {
                if (i < 0) {
                    continue
                }
                val id = items[i].id
                // Rows already in the status cache are left out of the id list so only uncached
                // neighbours are fetched.
                if (DBCache.sStatusCache.get(id) != null) {
                    // キャッシュ済みはスキップ
                    continue
                }
                idsArray.add(id)
            }
            logger.dd("position[$position], itemsSize[$itemsSize], preloadCount[$preloadCount], -> idsArray[${idsArray.size}]")

            // DBから取得（前後のステータスも一緒に取得してキャッシュに登録する）
            return rawDataRepository.loadMstStatuses(statusId, idsArray, DBCache.sMstStatusCache)
        }
        return null
    }

    /**
     * Returns true when the row was drawn, false when it was muted or could not be shown.
     */
    fun render(position: Int, holder: TimelineAdapterViewHolder, data: ListData, rowStatus: Status? = null): Boolean {
        // キャッシュに無ければDBから前後のステータスと共に読み込む
        // (a notification row hands in the toot it is about)
        val status = rowStatus
            ?: DBCache.sMstStatusCache.get(data.id)
            ?: loadRawRecordWithAroundRecords(position)
        // A status that cannot be found anywhere mutes the row instead of showing stale content.
        if (status == null) {
            holder.mute()
            return false
        }

        return if (status.isBoost()) {
            // With boosts turned off, boost rows are muted rather than drawn as plain statuses.
            if (config.disableRetweets) {
                holder.mute()
                false
            } else {
                renderForRT(holder, data, status)
            }
        } else {
            renderForStatus(holder, data, status)
        }
    }
}
