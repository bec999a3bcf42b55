/*
 * Renders Twitter direct messages into timeline view holders. render checks the list item's type,
 * unwraps its DirectMessage and passes it to renderMessage. renderMessage resolves sender and
 * recipient, may mute the row, and fills the name, date and spanned body, which can carry inline
 * translation. It also hides the poll, retweet, spoiler and other rows that messages do not use.
 * For thread-list items, render then overwrites the name line with the message count, a direction
 * mark and the other person's name.
 */
package com.fennoria.timeline_renderer_impl

import android.view.View
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.usecase.MuteChecker
import com.fennoria.core.util.RoughLanguageDetector
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.getOtherPersonUserId
import com.fennoria.core.ui.MyClickableTextView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.User

class MessageRenderer(private val parentRenderer: TimelineRenderer) : KoinComponent {
    /**
     * These values are read once from the parent renderer when this instance is built.
     */
    private val mFragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val rendererDelegate = parentRenderer.rendererDelegate
    /**
     * Koin resolves the repository lazily on first use, passing the logger as a parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * A message-timeline fragment's own lookup is tried first, with the repository as fallback.
     * The result is null when neither finds the user.
     */
    private fun loadDmUser(fragment: PagerFragment?, userId: Long): User? {
        return when (fragment) {
            is MessageTimelineFragmentInterface -> {
                fragment.getOrLoadUser(parentRenderer.mActivity, userId)
                    ?: rawDataRepository.loadUser(userId)
            }
            else -> rawDataRepository.loadUser(userId)
        }
    }

    private fun renderMessage(message: DirectMessage, holder: TimelineAdapterViewHolder) {
        val senderUser = loadDmUser(mFragment, message.senderId)
        val recipientUser = loadDmUser(mFragment, message.recipientId)
        // The displayed user is the other party: the recipient when the current account sent the
        // message, otherwise the sender.
        val displayUser = if (message.senderId == config.myUserId.value) recipientUser else senderUser

        // (ミュートチェック)
        if (config.enableMute) {
            // Any result other than None mutes the row. The early return then skips all further
            // binding.
            val muted = MuteChecker.isMuteMessage(
                message,
                displayUser,
                config.myUserId,
                logger
            ) != MuteCheckResult.None
            if (muted) {
                holder.mute()
                return
            }
        }

        rendererDelegate.renderLeftLabelColorIndicator(
            InstanceName.twitter,
            message.senderId,
            holder.leftLabelColorIndicator
        )

        // The thumbnail always shows the sender, even for the current account's own messages.
        parentRenderer.prepareThumbArea(senderUser, holder)
        val userA: User?
        val userB: User?
        val screenNameA: String?

        userA = senderUser
        screenNameA = userA?.screenName
        userB = recipientUser

        // アイコン表示有無
        // このユーザアイコンをタップした時のため、スクリーン名をどこかに保持
        val replyUserIcon = holder.replyUserIcon
        // The tag is cleared in the else branch so a screen name from an earlier bind of this
        // holder does not remain.
        if (userB != null) {
            replyUserIcon.tag = ScreenName(userB.screenName)

            // アイコンを表示する
            rendererDelegate.setReplyUserIconMargin(holder.replyUserIcon)
            // The recipient icon is drawn at half the configured thumbnail size.
            val size = TPConfig.thumbnailSizeDip.value / 2
            rendererDelegate.prepareIconImageView(holder.replyUserIcon, userB, size, parentRenderer.lifecycleOwner, mFragment)
        } else {
            replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
        }

        // Pinned Tweet のテキストはここで設定しない
        holder.pinnedTweetLineText.visibility = View.GONE

        // ユーザー表示行
        if (userA == null) {
            holder.nameLineText.visibility = View.GONE
        } else {
            // The name line describes the sender.
            parentRenderer.___prepareNameLineText(true, userA, holder, false)
        }

        // ダイレクトメッセージの日付表示
        val dateText = holder.dateText
        dateText.visibility = View.VISIBLE
        dateText.textSize = FontSize.listDateSize
        dateText.setTextColor(parentRenderer.theme.dateTextColor.value)
        dateText.text = TPDateTimeUtil.formatDateTextOrElapsedTime(parentRenderer.mActivity, message.createdAt)

        // Status text
        val textTextView: MyClickableTextView = holder.bodyText
        textTextView.textSize = FontSize.listTitleSize
        textTextView.setTextColor(parentRenderer.theme.bodyTextColor.value)
        val status = message.text
        textTextView.text = status

        // The trailing lambda receives the span builder, so the translation link or text is added
        // to the same spans as the message body.
        parentRenderer.statusFormatter.setTextWithSpans(
            textTextView,
            status,
            message,
            parentRenderer.config.mImageGetter,
            message.hashtagEntities.isNotEmpty(),
            null
        ) { ssb->
                if (mFragment != null && TPConfig.showInlineTranslationLink.value) {
                    // Translations are looked up by message id in three per-service maps. A
                    // fragment without a timeline viewModel yields nulls for all three.
                    val viewModel = (mFragment as? TimelineFragmentInterface)?.viewModel
                    val deeplText = viewModel?.translatedTextByDeepLMap?.get(message.id)
                    val mlKitText = viewModel?.translatedTextByMLKitMap?.get(message.id)
                    val googleText = viewModel?.translatedTextByGoogleCloudMap?.get(message.id)
                    val rough = RoughLanguageDetector(message.text)
                    val language = rough.detectLanguage()
                    InlineTranslationDelegate.addTranslationLinkOrTranslatedText(
                        ssb,
                        parentRenderer.theme,
                        language,
                        message.id,
                        mlKitText,
                        googleText,
                        deeplText,
                        textTextView.context
                    )
                }
            }

        // アンケート枠
        holder.voteAreaBorder.visibility = View.GONE
        // Messages have no poll, so the vote text is hidden together with its border.
        holder.voteText.visibility = View.GONE

        // Thumbnail
        holder.showLinkImageTextArea(false)

        // via は不要
        holder.favoriteSourceLineText.visibility = View.GONE

        // CWなし
        holder.spoilerFlexbox.visibility = View.GONE

        // 画像枠
        parentRenderer.preparePhotoArea(message.id, message, holder, screenNameA.orEmpty())

        // RTアイコンフレームを非表示
        holder.retweetIcon.visibility = View.GONE
        // Retweet-specific views may remain visible from an earlier bind, so they are hidden here.
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetFollowCountLineText.visibility = View.GONE
    }

    /**
     * Any other list type throws IllegalStateException. An item without a message returns early
     * and leaves the holder unchanged.
     */
    fun render(data: ListData, holder: TimelineAdapterViewHolder) {
        when (data.type) {
            ListData.Type.DM_EVENT -> {
                // The cast relies on data.type matching the class; a mismatch throws
                // ClassCastException.
                data as DMEventListData
                val message = data.dmEvent ?: return
                renderMessage(message, holder)
            }

            ListData.Type.DM_EVENT_THREAD_DATA -> {
                data as DMEventThreadData
                val message = data.dm ?: return
                renderMessage(message, holder)
            }

            ListData.Type.DM_EVENT_THREAD_LIST -> {
                data as DMEventThreadListData
                val dm = data.dm ?: return
                renderMessage(dm, holder)
                // スレッドリストなので名前欄に件数表示+相手の名前
                holder.nameLineText.let {
                    val currentAccountId = parentRenderer.currentAccountId
                    val otherPersonUserId = dm.getOtherPersonUserId(currentAccountId)
                    // An unknown user leaves the name part empty.
                    val user = rawDataRepository.loadUser(otherPersonUserId)
                    // "<-" marks a message the current account received, "->" one it sent. For
                    // example, three messages with the latest incoming shows "(3) <- " followed by
                    // the name.
                    val directionMark = if (dm.recipientId == currentAccountId.value) "<-" else "->"
                    it.text = "(${data.count}) $directionMark ${user?.name.orEmpty()}"
                    it.textSize = FontSize.listTitleSize
                }
            }

            else -> throw IllegalStateException("wrong type [${data.type}]")
        }
    }

}
