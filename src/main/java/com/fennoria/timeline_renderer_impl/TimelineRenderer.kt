/*
 * Binds one ListData item to a TimelineAdapterViewHolder: it picks the holder's mode by item type,
 * hands toots, messages and users to lazily built renderers that call back into this one, and
 * draws tweets, labels, buttons, spacers and pager rows itself. A tweet is loaded from the item,
 * the memory cache or the DB and filtered by mute and config. Then its thumbnail, name, date,
 * body, poll, link card, quote, like/source line, photos and retweet line are filled. mTweetForMe
 * is reset per bind and set by renderBody. The divider and background are set last, unless the
 * adapter counts the row as muted.
 */
package com.fennoria.timeline_renderer_impl

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import coil.load
import coil.transform.CircleCropTransformation
import com.fennoria.core.AppCache
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.usecase.MuteChecker
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.core.util.RoughLanguageDetector
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstNotificationListData
import com.fennoria.db_api.listdata.MstUserListData
import com.fennoria.db_api.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Theme
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.domain.displayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_impl.util.StatusFormatter
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlin.math.log10
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Emoji
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.TweetComplementaryData
import twitter4j.User
import twitter4j.editControl

/**
 * Renders one timeline row: dispatches on ListData.Type to the tweet, toot, message and user
 * renderers, or to the pager, label, button and spacer modes of the holder, then sets the divider
 * and the background.
 */
class TimelineRenderer(
    val mActivity: ComponentActivity,
    val mFragment: PagerFragment?,
    accountIdWIN: AccountIdWIN,
    val items: LinkedList<ListData>,
    val config: TimelineAdapterConfig,
    val logger: MyLogger,
    private val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher?,
    val theme: Theme,
) : KoinComponent {

    /**
     * Same object as mFragment, seen as a plain Fragment.
     */
    val fragment: Fragment?
        get() = mFragment

    private val emojiHelper: EmojiHelper by inject()
    /**
     * Koin builds the repository with this renderer's logger as its parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    val rendererDelegate = RendererDelegate(mActivity, logger, theme)
    /**
     * Created on first use from the injected emojiHelper and the theme.
     */
    internal val statusFormatter by lazy { StatusFormatter(emojiHelper, theme) }

    // the fragment's view may be gone (a page off screen) when a late icon load ends: the activity then
    val lifecycleOwner: LifecycleOwner
        get() = mFragment?.viewLifecycleOwnerLiveData?.value ?: mActivity

    /**
     * Taken once at construction; reply user lookups use it as the requesting account.
     */
    val currentAccountId: AccountId = accountIdWIN.accountId

    /**
     * Width left for pictures: the screen less the thumbnail column and the paddings.
     */
    val pictureAreaWidth: Int
        get() = mActivity.resources.displayMetrics.widthPixels -
                TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip.value) -
                mActivity.resources.getDimensionPixelSize(R.dimen.padding_medium) * 2

    /**
     * Set while a row is rendered: the tweet is addressed to me (mention background).
     */
    var mTweetForMe = false

    /**
     * Each is created once per renderer, on the first row of its kind, and gets this renderer so
     * it can reach the shared helpers below.
     */
    private val mstTweetRenderer by lazy { MstTweetRenderer(this) }
    private val messageRenderer by lazy { MessageRenderer(this) }
    private val userRenderer by lazy { UserRenderer(this) }

    /**
     * Each branch sets the mode first (a showAs call or mute) and then fills the views that mode
     * shows. A recycled holder keeps whatever the previous item left in any view not set here.
     */
    fun render(holder: TimelineAdapterViewHolder, position: Int, item: ListData) {
        // Reset before the branches, since only renderBody sets it and the background step at the
        // end reads it.
        mTweetForMe = false
        // a recycled position may have been muted for an earlier item
        val adapter = holder.bindingAdapter as? TimelineAdapterImpl
        // The safe cast gives null when the holder is bound to another adapter or to none, and
        // then no muting is tracked for this row.
        adapter?.mutingItemPositions?.remove(position)
        holder.showErrorMessageArea(false)
        holder.tweetSelectedMark.visibility = if (config.showSelection && item.selected) View.VISIBLE else View.GONE

        when (item.type) {
            ListData.Type.STATUS -> {
                holder.showAsStatusMode()
                renderStatus(holder, position, item as StatusListData)
            }
            ListData.Type.MST_STATUS -> {
                holder.showAsStatusMode()
                holder.spoilerFlexbox.visibility = View.GONE
                mstTweetRenderer.render(position, holder, item)
            }
            // All three message types share MessageRenderer, which gets the item uncast.
            ListData.Type.DM_EVENT, ListData.Type.DM_EVENT_THREAD_DATA, ListData.Type.DM_EVENT_THREAD_LIST -> {
                holder.showAsStatusMode()
                holder.showQuoteArea(false)
                messageRenderer.render(item, holder)
            }
            ListData.Type.USER -> {
                holder.showAsStatusMode()
                holder.showQuoteArea(false)
                userRenderer.render((item as UserListData).user, holder)
            }
            ListData.Type.RETWEETER -> {
                holder.showAsStatusMode()
                holder.showQuoteArea(false)
                userRenderer.render((item as RetweetUserListData).user, holder)
            }
            // Mastodon accounts are drawn here by renderMstUser, which sets the status mode
            // itself.
            ListData.Type.MST_USER -> renderMstUser(holder, (item as MstUserListData).account)
            ListData.Type.MST_NOTIFICATION -> {
                val notification = (item as MstNotificationListData).notification
                val name = notification.account?.displayNameOrUserName.orEmpty()
                val status = notification.status
                // A notification without a toot becomes a one-line label of its type and the
                // account's name, such as "<type>: Alice"; a missing name leaves "<type>: ".
                if (status == null) {
                    renderSimpleLabel(holder, item, "${notification.type}: $name")
                } else {
                    // the toot it is about, as a toot row, under the label of who did what
                    holder.showAsStatusMode()
                    holder.spoilerFlexbox.visibility = View.GONE
                    // The label goes into the pinned line only when the toot renderer returns
                    // true; on false nothing more is set for this row here.
                    if (mstTweetRenderer.render(position, holder, item, status)) {
                        holder.pinnedTweetLineText.visibility = View.VISIBLE
                        holder.pinnedTweetLineText.textSize = FontSize.listDateSize
                        holder.pinnedTweetLineText.setTextColor(theme.dateTextColor.value)
                        holder.pinnedTweetLineText.text = "${notification.type}: $name"
                    }
                }
            }
            ListData.Type.SIMPLE_LABEL -> renderSimpleLabel(holder, item, (item as SimpleLabelListData).label)
            ListData.Type.FUNCTION_BUTTON -> {
                // The button text is picked per button type; the when has no else, so a new
                // FunctionButtonType must add its string here before the code compiles.
                holder.showAsFunctionButtonMode()
                holder.bodyText.textSize = FontSize.listTitleSize
                holder.bodyText.setTextColor(theme.urlColor.value)
                holder.bodyText.text = mActivity.getString(
                    when ((item as FunctionButtonListData).functionButtonType) {
                        FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER -> R.string.unmute_this_user
                        FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP -> R.string.menu_search_with_official_app
                    }
                )
            }
            ListData.Type.DUMMY_SPACER -> {
                holder.showAsDummySpacerMode()
                rendererDelegate.renderDummySpacer(holder.dummySpacer, item as DummySpacerListData)
            }
            // Lists and trends are not drawn by this renderer; the row is muted.
            ListData.Type.LIST, ListData.Type.TREND -> holder.mute()
            else -> {
                // every pager kind: "more" icon, or the progress while its load runs
                holder.showAsPagerMode()
                // Any type not named above is treated as a pager row.
                holder.pagerMoreIcon.visibility = if (item.pagerLoading) View.GONE else View.VISIBLE
                holder.pagerRefreshProgress.visibility = if (item.pagerLoading) View.VISIBLE else View.GONE
            }
        }

        // When the adapter counts this position as muted after rendering, the divider and
        // background are left as they are.
        if (adapter?.isMuting(position) == true) return
        rendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, position, item, items)
        // Runs last so it sees mTweetForMe as renderBody set it for this item.
        rendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, item, mTweetForMe, theme.bgGradDiffLevel)
    }

    private fun renderSimpleLabel(holder: TimelineAdapterViewHolder, item: ListData, label: String) {
        holder.showAsSimpleLabelMode()
        // Label rows key the left color indicator on the item id rather than on a user.
        rendererDelegate.renderLeftLabelColorIndicator(InstanceName.twitter, item.id, holder.leftLabelColorIndicator)
        holder.nameLineText.textSize = FontSize.listTitleSize
        holder.nameLineText.setTextColor(theme.titleTextColor.value)
        holder.nameLineText.text = label
    }

    private fun renderMstUser(holder: TimelineAdapterViewHolder, account: Account) {
        holder.showAsStatusMode()
        holder.hidePhotoArea()
        holder.showQuoteArea(false)
        holder.showLinkImageTextArea(false)
        listOf(holder.replyUserIcon, holder.pinnedTweetLineText, holder.dateText, holder.voteAreaBorder, holder.voteText,
            holder.spoilerFlexbox, holder.favoriteSourceLineText, holder.retweetIcon, holder.retweetUserIcon)
            .forEach { it.visibility = View.GONE }
        rendererDelegate.renderLeftLabelColorIndicator(account.id, holder.leftLabelColorIndicator)
        prepareIconImageViewForMastodon(holder.thumbImage, account, TPConfig.thumbnailSizeDip.value)

        val name = SpannableStringBuilder()
        name.appendWith(account.displayNameOrUserName + " ").absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)
        name.appendWith("@" + account.acct).absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
        // Emoji spans are set after both parts are appended because they are placed by index into
        // the finished builder.
        prepareEmojiForMastodon(name, config.mImageGetter, account.emojis)
        holder.nameLineText.text = name

        holder.bodyText.textSize = FontSize.listTitleSize
        holder.bodyText.setTextColor(theme.bodyTextColor.value)
        holder.bodyText.text = account.url

        val sb = SpannableStringBuilder()
        sb.appendWith(mActivity.getString(R.string.profile_follows) + ":" + account.followingCount + " " +
                mActivity.getString(R.string.profile_followers) + ":" + account.followersCount)
            .absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
        // The retweet icon was hidden above, so this line is shown only because the counts text is
        // not empty.
        setupRetweetFollowCountLineText(holder, sb)
    }

    // ---- tweets ----

    /**
     * The status comes from the row, else the memory cache, else the DB (with its neighbours).
     */
    private fun loadStatus(position: Int, data: StatusListData): Status? {
        data.status?.let { return it }
        DBCache.sStatusCache.get(data.id)?.let { return it }
        val ids = ArrayList<Long>()
        // Collects the STATUS ids from position-3 up to position+2 (until leaves out the end),
        // clamped to the list, that the cache lacks. At position 1 of 10 items that is indices 0
        // to 3. The repository gets the wanted id, these ids and the cache.
        for (i in (position - 3).coerceAtLeast(0) until (position + 3).coerceAtMost(items.size)) {
            val id = items[i].id
            if (items[i].type == ListData.Type.STATUS && DBCache.sStatusCache.get(id) == null) ids.add(id)
        }
        return rawDataRepository.loadStatuses(data.id, ids, DBCache.sStatusCache)
    }

    /**
     * Muting is cached per status id only when it is positive. A hit in sMuteStatusIdCache returns
     * true without rechecking, while a None result is not stored and is checked again on the next
     * bind. Retweets and plain tweets use different MuteChecker rules.
     */
    private fun isMuted(status: Status): Boolean {
        if (!config.enableMute) return false
        if (AppCache.sMuteStatusIdCache.get(status.id) != null) return true
        val result = if (status.isRetweet) {
            MuteChecker.isMuteRT(status, config.myUserId, logger)
        } else {
            MuteChecker.isMuteTweet(status, config.myUserId, logger)
        }
        if (result == MuteCheckResult.None) return false
        AppCache.sMuteStatusIdCache.put(status.id, true)
        return true
    }

    /**
     * Any filter (not found, muted, a retweet while retweets are off, a hidden pinned tweet, no
     * media in media-only mode) mutes the row and returns before any view is filled.
     */
    private fun renderStatus(holder: TimelineAdapterViewHolder, position: Int, data: StatusListData) {
        val status = loadStatus(position, data)
        if (status == null || isMuted(status) || (status.isRetweet && config.disableRetweets)) {
            holder.mute()
            return
        }
        if (data.pinnedTweet && !TPConfig.showPinnedTweets.value) {
            holder.mute()
            return
        }
        // For a retweet, everything but the retweet line is drawn from the original tweet; status
        // stays the wrapper so the retweeter can be shown.
        val s = if (status.isRetweet) status.retweetedStatus else status
        // media-only mode: a row without media is hidden
        if (config.mediaOnlyMode && s.mediaEntities.isEmpty()) {
            holder.mute()
            return
        }
        val user = s.user
        // Any read status other than Read counts as unread, which picks titleTextColor and
        // bodyTextColor over readTextColor.
        val unread = data.readStatus != ListData.ReadStatus.Read

        rendererDelegate.renderLeftLabelColorIndicator(InstanceName.twitter, user.id, holder.leftLabelColorIndicator)
        prepareThumbArea(user, holder)
        prepareReplyUserIcon(holder, s)

        // pinned line
        if (data.pinnedTweet) {
            val sb = SpannableStringBuilder()
            sb.appendWith(mActivity.getString(R.string.pinned_tweet)).absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.readTextColor)
            holder.pinnedTweetLineText.visibility = View.VISIBLE
            holder.pinnedTweetLineText.text = sb
        } else {
            holder.pinnedTweetLineText.visibility = View.GONE
        }

        // showFollowCount also turns on the followers bar under the name.
        ___prepareNameLineText(unread, user, holder, config.showFollowCount)

        holder.dateText.visibility = View.VISIBLE
        holder.dateText.textSize = FontSize.listDateSize
        holder.dateText.setTextColor(theme.dateTextColor.value)
        holder.dateText.text = TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, s.createdAt)

        // renderBody sets mTweetForMe, which the background step in render reads afterwards.
        renderBody(holder, s, unread)
        renderPoll(holder, s)
        renderLinkArea(holder, s)
        renderQuote(holder, s)
        holder.spoilerFlexbox.visibility = View.GONE
        renderFavoriteSourceLine(holder, s)

        // Photos of the original tweet, keyed by its id; the retweet wrapper's id is not used
        // here.
        preparePhotoArea(s.id, s, holder, user.screenName)

        renderRetweetLine(holder, status, s)
    }

    /**
     * Body color priority: my own tweet, then a mention of me (which also marks the row for the
     * mention background), then unread, else read. A tweet of mine that mentions me gets the
     * own-tweet color and does not set mTweetForMe.
     */
    private fun renderBody(holder: TimelineAdapterViewHolder, s: Status, unread: Boolean) {
        val myId = config.myUserId.value
        val color = when {
            s.user.id == myId -> theme.mytweetTextColor
            s.userMentionEntities.any { it.id == myId } -> {
                mTweetForMe = true
                theme.mentionTextColor
            }
            unread -> theme.bodyTextColor
            else -> theme.readTextColor
        }
        holder.bodyText.visibility = View.VISIBLE
        holder.bodyText.textSize = FontSize.listTitleSize
        holder.bodyText.setTextColor(color.value)
        // The trailing lambda receives the SpannableStringBuilder. Here it appends the translation
        // link or a cached translation, but only when a fragment exists and the option is on.
        statusFormatter.setTextWithSpans(
            holder.bodyText, s.text, s, config.mImageGetter, s.hashtagEntities.isNotEmpty(), null
        ) { ssb ->
            if (mFragment != null && TPConfig.showInlineTranslationLink.value) {
                // A fragment that is not a TimelineFragmentInterface gives a null view model, so
                // null is passed for all three cached translations.
                val viewModel = (mFragment as? TimelineFragmentInterface)?.viewModel
                InlineTranslationDelegate.addTranslationLinkOrTranslatedText(
                    ssb, theme, RoughLanguageDetector(s.text).detectLanguage(), s.id,
                    viewModel?.translatedTextByMLKitMap?.get(s.id),
                    viewModel?.translatedTextByGoogleCloudMap?.get(s.id),
                    viewModel?.translatedTextByDeepLMap?.get(s.id),
                    mActivity
                )
            }
        }
    }

    /**
     * Poll data comes only from the complementary data cache. On a miss the fetcher is asked for
     * this tweet (when the option is on), and the poll area stays hidden for this bind.
     */
    private fun renderPoll(holder: TimelineAdapterViewHolder, s: Status) {
        // The safe cast treats a cache entry of another type as a miss.
        val data = AppCache.sTweetComplementaryDataCache[s.id] as? TweetComplementaryData
        if (data == null && TPConfig.useTweetComplementaryFetcher.value) {
            tweetComplementaryDataFetcher?.reserve(mActivity, listOf(s.id))
        }
        val poll = data?.poll
        if (poll == null) {
            holder.voteAreaBorder.visibility = View.GONE
            holder.voteText.visibility = View.GONE
            return
        }
        val ssb = SpannableStringBuilder()
        TwitterPollsRenderer.appendPollsAsText(mActivity, ssb, poll, theme, emojiHelper, pictureAreaWidth, FontSize.listTitleSize, false)
        holder.voteAreaBorder.visibility = View.VISIBLE
        holder.voteText.visibility = View.VISIBLE
        holder.voteText.textSize = FontSize.listTitleSize
        holder.voteText.text = ssb
    }

    /**
     * A link without a card asks the fetcher once for its tweet; the link stays in the retry map
     * until someone removes it to have the card loaded anew.
     */
    private fun reserveLinkComplementaryData(s: Status) {
        val url = LinkAreaDelegate.getFirstLinkUrl(s) ?: return
        // put returns the previous value, so only the first call per URL gets null and reserves a
        // fetch; later calls see 1 and skip it.
        if (TPConfig.useTweetComplementaryFetcher.value && AppCache.sLinkComplementRetryInfoMap.put(url, 1) == null) {
            tweetComplementaryDataFetcher?.reserve(mActivity, listOf(s.id))
        }
    }

    private fun renderLinkArea(holder: TimelineAdapterViewHolder, s: Status) {
        // The link card is tried only for tweets without media whose link area is enabled. It is
        // shown only when complementary data exists and the thumbnail size setting is above 0;
        // otherwise the area is hidden.
        val link = if (s.mediaEntities.isEmpty() && LinkAreaDelegate.isEnableLinkArea(s, logger)) {
            LinkAreaDelegate.getFirstLinkComplementaryData(s).also { if (it == null) reserveLinkComplementaryData(s) }
        } else {
            null
        }
        if (link == null || TPConfig.linkThumbnailSizePercent.value <= 0) {
            holder.showLinkImageTextArea(false)
            return
        }
        holder.showLinkImageTextArea(true)
        holder.linkUrlText.textSize = FontSize.listDateSize
        holder.linkUrlText.setTextColor(theme.urlColor.value)
        // Falls back to the first link URL when the card has no title, and to empty text when
        // there is no URL either.
        holder.linkUrlText.text = link.title ?: LinkAreaDelegate.getFirstLinkUrl(s).orEmpty()
        val imageUrl = link.imageUrl
        if (imageUrl.isNullOrEmpty()) {
            holder.linkUrlImage.visibility = View.GONE
        } else if (!holder.skipPhotoRendering || holder.linkUrlImage.tag != imageUrl) {
            holder.linkUrlImage.tag = imageUrl
            holder.linkUrlImage.load(imageUrl)
        }
    }

    /**
     * The quoted name uses the user's label color, or else the title color. Only the first media
     * of the quote is shown, and it is hidden when the multi-photo size is 0 or less.
     */
    private fun renderQuote(holder: TimelineAdapterViewHolder, s: Status) {
        val quoted = s.quotedStatus
        if (quoted == null) {
            holder.showQuoteArea(false)
            return
        }
        holder.showQuoteArea(true)
        val name = SpannableStringBuilder()
        name.appendWith(quoted.user.name + " ").absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(LabelColor.getUserColor(quoted.user.id).or(theme.titleTextColor))
        name.appendWith("@" + quoted.user.screenName).absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
        holder.quoteNameLineText.text = name
        holder.quoteBodyText.textSize = FontSize.listTitleSize
        holder.quoteBodyText.setTextColor(theme.bodyTextColor.value)
        statusFormatter.setTextWithSpans(holder.quoteBodyText, quoted.text, quoted, config.mImageGetter, false, null)

        val media = quoted.mediaEntities.firstOrNull()
        if (media == null || TPConfig.multiPhotoSizePercent.value <= 0) {
            holder.quotePhotoImage1.visibility = View.GONE
            holder.quotePhotoImage1VideoMark.visibility = View.GONE
        } else {
            // Any media type other than "photo" shows the video mark.
            holder.quotePhotoImage1VideoMark.visibility = if (media.type == "photo") View.GONE else View.VISIBLE
            holder.quotePhotoImage1.load(media.mediaURLHttps)
        }
    }

    private fun renderFavoriteSourceLine(holder: TimelineAdapterViewHolder, s: Status) {
        val sb = SpannableStringBuilder()
        // The icon, the count and the view's text size use this smaller size; the reply, source
        // and edited part keeps listDateSize.
        val size = FontSize.listDateSize - 1

        // The complementary data's like count wins over the status's own favoriteCount. For
        // example, favorited with 0 likes gives the icon and a space; not favorited with 5 likes
        // gives the non-like icon and "5 "; neither gives no like part.
        val likeCount = (AppCache.sTweetComplementaryDataCache[s.id] as? TweetComplementaryData)?.likeCount ?: s.favoriteCount
        if (s.isFavorited || 0 < likeCount) {
            val icon: IconWithColor = if (s.isFavorited) {
                FavLikeSelector.getTimelineLikedIcon(theme)
            } else {
                FavLikeSelector.getTimelineNonLikeIcon(theme)
            }
            rendererDelegate.addIcon(sb, icon, "like", size)
            sb.appendWith(if (0 < likeCount) "$likeCount " else " ").absoluteSize(mActivity, size)
                .foregroundColor(theme.dateTextColor)
        }

        val line = StringBuilder()
        s.inReplyToScreenName?.let { line.append(mActivity.getString(R.string.reply_to, "@$it")) }
        if (TPConfig.showSourceApp.value && !s.source.isNullOrEmpty()) {
            if (line.isNotEmpty()) line.append(" ")
            line.append("via ").append(TPHtmlUtil.fromHtml(s.source).toString())
        }
        // Counts as edited when editControl lists more than one tweet id; a missing editControl
        // counts as 0.
        if (config.showEditedHistoryInfo && (s.editControl?.editTweetIds?.size ?: 0) > 1) {
            if (line.isNotEmpty()) line.append(" ")
            line.append("(").append(mActivity.getString(R.string.edited)).append(")")
        }
        if (line.isNotEmpty()) {
            sb.appendWith(line.toString()).absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
        }

        // Hidden when none of the like, reply, source or edited parts added text.
        holder.favoriteSourceLineText.visibility = if (sb.isEmpty()) View.GONE else View.VISIBLE
        holder.favoriteSourceLineText.textSize = size
        holder.favoriteSourceLineText.text = sb
    }

    /**
     * Retweet: the retweeter's icon and name with the RT count; plain tweet: the RT count.
     * Follow counts follow when the config shows them.
     */
    private fun renderRetweetLine(holder: TimelineAdapterViewHolder, status: Status, s: Status) {
        val sb = SpannableStringBuilder()
        val rtCount = s.retweetCount
        if (status.isRetweet) {
            val retweeter = status.user
            holder.retweetIcon.visibility = View.VISIBLE
            holder.retweetUserIcon.visibility = View.VISIBLE
            // The icon size is twice the date font size, in the units prepareIconImageView takes.
            rendererDelegate.prepareIconImageView(holder.retweetUserIcon, retweeter, (FontSize.listDateSize * 2).toInt(), lifecycleOwner, mFragment)
            val color = LabelColor.getUserColor(retweeter.id)
            // A user with no label color falls back to the date color.
            val rtColor = if (color != LabelColor.LABEL_COLOR_NONE) color else theme.dateTextColor
            sb.appendWith(mActivity.getString(R.string.retweeted_by_user, retweeter.name))
                .absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(rtColor)
            // Retweet rows show the count only when it is 2 or more; plain tweets show it from 1.
            if (rtCount >= 2) {
                sb.appendWith(" ($rtCount RT)").absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(rtColor)
            }
        } else {
            holder.retweetIcon.visibility = View.GONE
            holder.retweetUserIcon.visibility = View.GONE
            if (1 <= rtCount) {
                rendererDelegate.addRetweetIcon(sb)
                sb.appendWith(" $rtCount").absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
            }
        }
        // The follow counts are those of the original author, not the retweeter, and are appended
        // only when the config shows them.
        __prepareFollowCountArea(s.user, sb, false)
        setupRetweetFollowCountLineText(holder, sb)
    }

    /**
     * Small icon of the user replied to, looked up by screen name off the main thread.
     */
    private fun prepareReplyUserIcon(holder: TimelineAdapterViewHolder, s: Status) {
        val replyTo = s.inReplyToScreenName
        // No icon for a tweet that is not a reply or that replies to its own author.
        if (replyTo.isNullOrEmpty() || replyTo == s.user.screenName) {
            holder.replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
            return
        }
        val screenName = ScreenName(replyTo)
        holder.replyUserIcon.tag = screenName
        // Stays hidden until a loaded user is applied below.
        holder.replyUserIcon.visibility = View.GONE
        // Remembers the bind position so that a result arriving after the holder moved to another
        // row is dropped.
        val position = holder.currentPosition
        // Launched in the holder's scope, so recreateJob on a rebind cancels a pending lookup.
        holder.coroutineScope.launch {
            val user = withContext(Dispatchers.IO) {
                // A null user ends the coroutine with the icon still hidden.
                ReplyUserInfoLoadUseCase.loadUserFromAPIAsync(screenName, mActivity, currentAccountId, logger)
            } ?: return@launch
            if (holder.currentPosition != position) return@launch
            rendererDelegate.setReplyUserIconMargin(holder.replyUserIcon)
            rendererDelegate.prepareIconImageView(holder.replyUserIcon, user, TPConfig.thumbnailSizeDip.value / 2, lifecycleOwner, mFragment)
        }
    }

    // ---- shared with the other renderers ----

    fun prepareThumbArea(user: User?, holder: TimelineAdapterViewHolder) {
        // A null user hides the thumbnail instead of leaving a recycled icon in place.
        if (user == null) {
            holder.thumbImage.visibility = View.GONE
            return
        }
        holder.thumbImage.visibility = View.VISIBLE
        rendererDelegate.prepareIconImageView(holder.thumbImage, user, TPConfig.thumbnailSizeDip.value, lifecycleOwner, mFragment)
    }

    /**
     * Name, lock mark and @screen name; with showFollowersBar a bar under it grows with the
     * follower count (log scale, full width at ten million).
     */
    fun ___prepareNameLineText(unread: Boolean, user: User, holder: TimelineAdapterViewHolder, showFollowersBar: Boolean) {
        val sb = SpannableStringBuilder()
        val nameColor = if (unread) theme.titleTextColor else theme.readTextColor
        sb.appendWith(user.name + " ").absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(LabelColor.getUserColor(user.id).or(nameColor))
        if (user.isProtected) {
            rendererDelegate.addProtectedIcon(sb)
        }
        sb.appendWith("@" + user.screenName).absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor).superscript(0.14)
        holder.nameLineText.apply {
            visibility = View.VISIBLE
            if (TPConfig.wrapNameLine.value) {
                maxLines = 100
                ellipsize = null
            } else {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            // The view-level size is the date size; the name part carries its own larger absolute
            // size span.
            textSize = FontSize.listDateSize
            text = sb
        }
        if (showFollowersBar) {
            // The rate is log10(followers+1)/7, clamped to 0..1. So 0 followers gives 0, 1,000
            // gives about 0.43, and 10,000,000 or more gives 1. The bar width is that share of
            // pictureAreaWidth, at least 1 pixel.
            val rate = (log10(user.followersCount + 1.0) / 7.0).coerceIn(0.0, 1.0)
            holder.followersBar.visibility = View.VISIBLE
            holder.followersBar.setBackgroundColor(theme.urlColor.value)
            holder.followersBar.layoutParams = holder.followersBar.layoutParams.apply {
                width = (pictureAreaWidth * rate).toInt().coerceAtLeast(1)
            }
        } else {
            holder.followersBar.visibility = View.GONE
        }
    }

    fun preparePhotoArea(id: Long, entitySupport: EntitySupport, holder: TimelineAdapterViewHolder, screenName: String) {
        holder.setDummyUrlTagsToPhotoImagesIfNull()
        val entities = entitySupport.mediaEntities.map { RenderMediaEntity(it.mediaURLHttps, it) }
        // Two or more media use the multi-photo percent; a single one uses half the single-photo
        // percent, so 100 gives 50.
        val sizePercent = if (2 <= entities.size) {
            TPConfig.multiPhotoSizePercent.value
        } else {
            TPConfig.singlePhotoSizePercent.value / 2
        }
        // No media, or a percent of 0 or less, hides every slot.
        if (entities.isEmpty() || sizePercent <= 0) {
            holder.hidePhotoArea()
            return
        }
        val layoutType = TPConfig.thumbnailLayoutType.value
        val layout = PictureAreaLayoutAdjustor.adjust(entities, layoutType, pictureAreaWidth)
        // Blurring needs both the status's sensitive flag and the setting; an EntitySupport that
        // is not a Status is never blurred.
        val nsfw = (entitySupport as? Status)?.isPossiblySensitive == true && TPConfig.displaySensitiveImagesAsBlur.value
        // Slots past the layout's count get a null spec and are hidden with their video marks; for
        // example, 3 media leave slots 3 and 4 hidden.
        for ((idx, views) in holder.photoImages.withIndex()) {
            val spec = layout.imageViewSpecs[idx]
            if (spec == null) {
                views.photoImage.visibility = View.GONE
                views.videoMark.visibility = View.GONE
            } else {
                // Corners are rounded for the official-app layouts and square for the
                // FennoRiaOriginal strip.
                views.photoImage.setRoundImage(layoutType != ThumbnailLayoutType.FennoRiaOriginal.rawValue)
                PictureAreaRenderer(this, id, views.photoImage, views.videoMark, holder, entities, idx, screenName, sizePercent, nsfw)
                    .render(spec.width, spec.height)
            }
        }
    }

    /**
     * Appends "follows:N followers:M" when forced or when the config shows follow counts.
     */
    fun __prepareFollowCountArea(user: User, ssb: SpannableStringBuilder, force: Boolean) {
        // force bypasses the config check; a space separates the counts from any earlier text in
        // the builder.
        if (!force && !config.showFollowCount) return
        if (ssb.isNotEmpty()) ssb.append(" ")
        ssb.appendWith(
            mActivity.getString(R.string.profile_follows) + ":" + user.friendsCount + " " +
                    mActivity.getString(R.string.profile_followers) + ":" + user.followersCount
        ).absoluteSize(mActivity, FontSize.listDateSize).foregroundColor(theme.dateTextColor)
    }

    fun setupRetweetFollowCountLineText(holder: TimelineAdapterViewHolder, ssb: SpannableStringBuilder) {
        // The row stays visible when only the retweet icon is shown, so renderRetweetLine must set
        // the icon's visibility before calling this.
        holder.linearLayoutForRTLine.visibility = if (ssb.isEmpty() && holder.retweetIcon.visibility != View.VISIBLE) View.GONE else View.VISIBLE
        holder.retweetFollowCountLineText.visibility = if (ssb.isEmpty()) View.GONE else View.VISIBLE
        holder.retweetFollowCountLineText.textSize = FontSize.listDateSize
        holder.retweetFollowCountLineText.text = ssb
    }

    /**
     * Sizes the view to sizeDip converted to pixels, then loads the avatar, circle-cropped when
     * rounded thumbnails are on; a null account hides the view.
     */
    fun prepareIconImageViewForMastodon(imageView: ImageView, account: Account?, sizeDip: Int) {
        if (account == null) {
            imageView.visibility = View.GONE
            return
        }
        imageView.visibility = View.VISIBLE
        val size = TkUtil.dipToPixel(mActivity, sizeDip)
        imageView.layoutParams = imageView.layoutParams.apply {
            width = size
            height = size
        }
        imageView.load(account.avatar) {
            if (TPConfig.useRoundedThumbnail.value) {
                transformations(CircleCropTransformation())
            }
        }
    }

    /**
     * Replaces each :shortcode: of the given custom emoji with its image.
     */
    fun prepareEmojiForMastodon(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?, emojis: List<Emoji>) {
        // Without an image getter, the :shortcode: text stays as it is.
        if (imageGetter == null) return
        for (emoji in emojis) {
            val code = ":${emoji.shortcode}:"
            var start = ssb.indexOf(code)
            while (start >= 0) {
                // A getter that returns null stops the search for this emoji; the next emoji is
                // still tried.
                val drawable = imageGetter.getDrawable(emoji.url) ?: break
                ssb.setSpan(ImageSpan(drawable), start, start + code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after the replaced code, so each occurrence gets its own
                // span; for example, ":a: :a:" gets spans at 0..3 and 4..7.
                start = ssb.indexOf(code, start + code.length)
            }
        }
    }
}
