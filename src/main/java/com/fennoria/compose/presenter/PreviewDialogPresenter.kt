/*
 * Builds and shows a confirmation dialog that previews a draft tweet as timeline rows before it is
 * posted. showPreviewDialog starts a coroutine on the activity, and that coroutine calls
 * prepareStatusList. prepareStatusList reads the activity's reply data, attached files and screen
 * name, looks up cached statuses and users, and returns the draft row plus at most one
 * reply-context row. The rows go into a timeline adapter inside the dialog. The positive button
 * runs the caller's proceedLogic, and adjustDialogSize makes the window square once it has been
 * shown.
 */
package com.fennoria.compose.presenter

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.compose.MentionUser
import com.fennoria.compose.R
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.model.FakeMediaEntityImpl
import com.fennoria.compose.repository.ComposeAccountRepository
import com.fennoria.compose.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.compose.usecase.UserMentionCollector
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FakeStatusImpl
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import java.util.LinkedList
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlin.math.min
import kotlinx.coroutines.launch
import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.UserMentionEntity

/**
 * Holds no state of its own beyond the logger; every draft detail is read from the activity at the
 * moment a preview is built.
 */
class PreviewDialogPresenter(
    private val activity: TweetComposeActivity,
) {
    private val logger = MyLogger("[PreviewArea]: ")

    /**
     * Sizes the window as a square whose side is the shorter side of the application area, minus
     * 32dp in landscape. For example, a 1080x2200 portrait area gives 1080x1080, and a 2200x1080
     * landscape area gives 1080 minus the pixel value of 32dp. Nothing happens if the dialog has
     * no window.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        // 回転対応
        val applicationAreaSize: Point = DisplayUtil.getApplicationAreaSize(activity)
        val x = applicationAreaSize.x
        val y = applicationAreaSize.y
        val orientation = activity.resources.configuration.orientation
        val max = min(x, y) - if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            TkUtil.dipToPixel(activity, 32)
        } else {
            0
        }
        dialog.window?.setLayout(
            max,
            max
        )
    }

    /**
     * Returns the draft status row, with a reply-context row placed before or after it. It throws
     * if the activity's mScreenName is null, because of the non-null assertion.
     */
    private suspend fun prepareStatusList(myAccountId: AccountId, commentText: String): LinkedList<ListData> {
        val user = ComposeAccountRepository().getUserAsync(myAccountId, activity.mScreenName!!)
        // The draft status is stamped with the current time and carries the typed text and the
        // account's user.
        val status = FakeStatusImpl(System.currentTimeMillis(), commentText, user)
        activity.apply {
            // 引用RT 設定時は埋める
            mReplyData.attachmentUrl?.let { attachmentUrl ->
                logger.dd("attachmentUrl: $attachmentUrl")
                // The quoted status is taken only from the in-memory status cache; if the ID is
                // missing from the cache, quotedStatus ends up null.
                val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)
                if (statusId != null) {
                    status.quotedStatus = DBCache.sStatusCache[statusId.toLong()]
                    logger.dd("quotedStatus: ${status.quotedStatusId} ${status.quotedStatus?.text}")
                }
            }
            // 添付メディア 設定時は埋める
            mFileAttachDelegate.mAttachedFiles.let { mAttachedFiles ->
                if (mAttachedFiles.isNotEmpty()) {
                    // 先頭レスポンスの mediaEntities を上書きする
                    status.mediaEntities = mAttachedFiles.map<AttachedMedia, MediaEntity> { FakeMediaEntityImpl(it) }.toTypedArray()
                }
            }
        }

        // The list starts with just the draft, so insertPos is either 0 (context above the draft,
        // for bottom-up conversations) or 1 (context below it).
        val tmpList: List<ListData> = listOf(StatusListData(status))
        val list = LinkedList(tmpList)

        // 先頭レスポンスの行き先をセットする
        val insertPos = if (TPConfig.showConversationFromBottom.value) 0 else list.size
        var fakeStatus: Status? = null
        // A reply to a user is checked first, so a status reply is only considered when
        // inReplyToUserId is not positive. A target missing from the cache adds no row and leaves
        // the draft's reply fields unset.
        if (activity.mReplyData.inReplyToUserId > 0) {
            // ユーザへのリプライ
            val inReplyToUser = DBCache.sUserCacheByUserId[activity.mReplyData.inReplyToUserId]
            if (inReplyToUser == null) {
                logger.d("inReplyToUserId[${activity.mReplyData.inReplyToUserId}]," +
                        " but not found.")
            } else {
                logger.d("inReplyToUserId[${activity.mReplyData.inReplyToUserId}]")
                // The user row goes at insertPos, so with bottom-up display the list becomes
                // [user, draft].
                list.add(insertPos, UserListData(inReplyToUser))

                // 先頭レスポンスにユーザを設定
                status.also { s ->
                    s.inReplyToUserId = inReplyToUser.id
                    s.inReplyToScreenName = inReplyToUser.screenName
                }
            }
        } else if (activity.mReplyData.inReplyToStatusId > 0) {
            // ツイートへのリプライ
            fakeStatus = DBCache.sStatusCache[activity.mReplyData.inReplyToStatusId]
            if (fakeStatus == null) {
                logger.d("inReplyToStatusId[${activity.mReplyData.inReplyToStatusId}]," +
                        " but not found.")
            } else {
                logger.d("inReplyToStatusId[${activity.mReplyData.inReplyToStatusId}]")
                // このタイミングで既にリプライに挙げられていたツイートを表示しておく
                list.add(insertPos, StatusListData(fakeStatus))

                // 先頭レスポンスにユーザを設定
                status.also { s ->
                    s.inReplyToStatusId = fakeStatus.id
                    // -1 stands in for the user ID when the cached status has no user.
                    s.inReplyToUserId = fakeStatus.user?.id ?: -1
                    s.inReplyToScreenName = fakeStatus.user?.screenName
                }
            }
        }

        // Builds mention entities whose start and end are character offsets into commentText, so
        // the preview can mark each mention that matches a collected screen name.
        with(UserMentionCollector()) {
            // ツイート中のリプライ対象一覧
            val mentionUserScreenNames = collectMentionUserScreenNamesFromTweetText(commentText)

            val userMentionEntityTextList = ArrayList<UserMentionEntity>()
            val tokens = tokenizeByMention(commentText)
            // pos is the running offset of the current token; offsets are correct only if the
            // tokens, joined in order, give back commentText. For example, with the tokens "hi ",
            // "@abc" and " x", the entity for abc spans 3 to 7.
            var pos = 0
            tokens.forEach { token ->
                if (token.contains("@")) {
                    mentionUserScreenNames.forEach { userScreenName ->
                        val userScreenNameWithAt = "@$userScreenName"
                        if (token == userScreenNameWithAt) {
                            logger.dd("add at $pos to ${pos + userScreenNameWithAt.length} ($token)")
                            // pos is copied into a val because the anonymous object would
                            // otherwise capture the var and see its final value.
                            val start = pos
                            userMentionEntityTextList.add(
                                object : UserMentionEntity {
                                    override fun getText(): String = userScreenName
                                    override fun getName(): String = userScreenName
                                    override fun getScreenName(): String = userScreenName
                                    // No user lookup is made, so every entity built here has ID
                                    // -1.
                                    override fun getId(): Long = -1L
                                    override fun getStart(): Int = start
                                    override fun getEnd(): Int = start + userScreenNameWithAt.length
                                }
                            )
                        }
                    }
                }
                pos += token.length
            }
            status.userMentionEntities = userMentionEntityTextList.toTypedArray()
            status.userMentionEntities.forEach {
                logger.dd("userMentionEntities: ${it.start}, ${it.end}, ${it.text}")
            }

            // 【デバッグモードのとき】リプライ先と除外対象IDの確認用表示（参考：ツイート一覧）
            if (TPConfig.useV2TweetPost.value && TkConfig.debugMode.value) {
                // Runs only when both the v2 posting flag and debug mode are on. It assembles a
                // reply summary and stores it in the draft's source field, so it appears in the
                // preview.
                val replyToStatus = if (activity.mReplyData.inReplyToStatusId > 0) {
                    // ツイート返信時の返信対象取得
                    DBCache.sStatusCache[activity.mReplyData.inReplyToStatusId]
                } else {
                    null
                }

                // 自動返信対象一覧
                val users = if (replyToStatus != null) {
                    collectMentionTargetUsersFromTweet(replyToStatus)
                } else {
                    arrayOf()
                }

                // 返信先
                val replyTo = MentionUser.fromUser(replyToStatus?.user)

                // リプライ先IDをv2エンドポイント形式に変換
                val replyParameters = ReplyParametersConverterForV1Compat(logger).convertParameters(
                    myAccountId, activity.mReplyData.inReplyToStatusId, commentText
                )
                // The IDs come from the same conversion used for v2 reply parameters, which lets
                // the summary show which auto-populated users would be excluded.
                val excludeReplyUserIds = replyParameters.excludeReplyUserIds
                // 除外対象
                val excludeUsers = arrayListOf<MentionUser>()
                // Only IDs that match an auto-populated target are listed; any other excluded ID
                // is silently left out of the summary.
                excludeReplyUserIds.forEach { id ->
                    val user = users.firstOrNull { it.id == id }
                    if (user != null) {
                        excludeUsers.add(user)
                    }
                }
                val temp = """
                [debug info]
                - 返信先id=${replyParameters.inReplyToTweetId}
                
                """.trimIndent()
                // The detailed block is empty when there is no reply tweet ID, leaving just the
                // header line.
                val temp2 = if (replyParameters.inReplyToTweetId != null) {
                    """
                    - 返信先=${replyTo?.let { "@${it.screenName}" } ?: ""}
                    - 自動返信対象(auto populate)=${users.joinToString(",") { "@${it.screenName}" }}
                    - ツイートの返信対象=${mentionUserScreenNames.joinToString(",") { "@${it}" }}
                    - 除外対象=${excludeUsers.joinToString(",") { "@${it.screenName}" }}
                    FennoRia for Android
                    """.trimIndent()
                } else {
                    ""
                }
                logger.dd(temp + temp2)
                status.source = temp + temp2
            }
        }

        return list
    }

    /**
     * Builds the dialog asynchronously; proceedLogic runs only from the positive button, and the
     * neutral button is given no listener here.
     */
    fun showPreviewDialog(commentText: String, proceedLogic: () -> Unit) {

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.write_view_tweet_confirm)

        // The account ID is read before the coroutine starts and is used both for loading the user
        // and for configuring the adapter.
        val myAccountId = activity.myAccountId
        activity.launch {
            // リスト作成
            val list = prepareStatusList(myAccountId, commentText)
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.dialog_tweet_preview, null)

            val recyclerView = layout.findViewById<RecyclerView>(R.id.list)
            RecyclerViewUtil.setupRecyclerView(recyclerView, activity)
            val adapterConfig = TimelineAdapterConfig()
            adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                onClickPicture = { _, rowData, position, imageIndex ->
                    logger.i("onClickRowListener.onClickPicture, [$position][${rowData.type}]")
                    activity.mediaUrlPresenter.openMediaOfListData(activity, rowData, imageIndex)
                }
            )
            adapterConfig.myUserId = myAccountId
            // Mute filtering is turned off for the preview rows.
            adapterConfig.enableMute = false
            val adapter = activity.timelineAdapterProvider.createTimelineAdapter(
                activity,
                null,
                AccountIdWIN(myAccountId, InstanceName.twitter),
                list,
                adapterConfig,
                logger,
                Theme.currentTheme,
            )
            // The emoji image getter needs the adapter, so it can only be assigned after the
            // adapter exists; it is set on the same config object the adapter was given.
            adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)
            recyclerView.adapter = adapter

            // TLに合わせて下部に表示する場合は下スクロールする
            if (TPConfig.showConversationFromBottom.value) {
                // The last item is the draft when context rows were inserted at index 0.
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }

            builder.setView(layout)
            builder.setPositiveButton(R.string.common_yes) {
                // 続行用の処理呼び出し
                proceedLogic.invoke()
            }
            builder.setNeutralButton(R.string.common_no)
            val dialog = builder.create()
            dialog.show()
            // The window is resized after show(), once the dialog is on screen.
            adjustDialogSize(dialog)
        }
    }
}
