/*
 * Shows who reacted to a status with one emoji, in a dialog. showEmojiReactionUsers runs in the
 * fragment's lifecycle scope. If the container passed in holds no list yet, it loads the reacting
 * users of every emoji on the status behind a progress dialog and stores them back in that
 * container. It then keeps the entries for the chosen emoji's name and hands their accounts to
 * showEmojiReactionedUsersDialog. That method turns each account into a list row, shows the emoji
 * as an image or as text in the header, and opens a user's timeline when a row is tapped.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameUserWIN
import com.fennoria.domain.getDisplayNameOrUserName
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment_impl.R
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.GetEmojiReactionedByUsersUseCase
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.EmojiReactionedAccount
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import java.util.ArrayList
import java.util.LinkedList

/**
 * Everything runs against fragment f, which supplies the context, logger, activity provider, emoji
 * helper and tab account.
 */
class ShowEmojiReactionUsersPresenter(private val f: MstTimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * Rows are built from users in the same order, so a tapped list position indexes straight back
     * into users.
     */
    private fun showEmojiReactionedUsersDialog(emojiReaction: EmojiReaction, context: Context, users: List<Account>) {
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        val dialogLayout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.dialog_emoji_reaction_users, null)
        // アイテムを準備
        val items = LinkedList<UserInfo>()
        // One timestamp is read once, so every row gets the same createdAt and updatedAt.
        val now = System.currentTimeMillis()
        for (user in users) {
            val newItem = UserInfo()
            newItem.userId = user.id
            newItem.screenName = ScreenName(user.acct)
            newItem.name = user.getDisplayNameOrUserName()
            newItem.emojis = user.emojis
            newItem.profileUrl = user.avatar
            newItem.lastMentionedAt = 0L
            newItem.createdAt = now
            newItem.updatedAt = now
            items.add(newItem)
        }


        // リストを生成（アイテムが0の場合もここに来るので注意）
        // 先に生成しておいて後からセット（ImageGetterから）
        lateinit var adapter: ScreenNameSelectDialogAdapter
        // The redraw callback refreshes the whole list when an emoji image arrives. It uses
        // adapter, which must be lateinit because the getter has to exist before the adapter is
        // built; adapter is assigned on the next line, before the dialog is shown.
        val imageGetter = EmojiImageGetterWithRedrawLogic(f.requireActivity()) { adapter.notifyDataSetChanged() }
        adapter = ScreenNameSelectDialogAdapter(
            context, android.R.layout.simple_list_item_1, items, imageGetter)
        val listView = dialogLayout.findViewById<MyDialogListView>(R.id.list)
        listView.adapter = adapter
        run {
            val displaySize = DisplayUtil.getApplicationAreaSize(context)
            // Height is capped at 80% of the app area, less 160dp for the header and button. For
            // example, a 2000px area at density 2 gives 1600 - 320 = 1280px; with 112px rows,
            // maxCount is 11.
            val maxHeight = (displaySize.y * 0.8f - TkUtil.dipToPixel(context, 160)).toInt()
            val itemHeight = TkUtil.dipToPixel(context, 56)
            val maxCount = maxHeight / itemHeight
            logger.dd("maxCount: $maxCount, availableHeight: $maxHeight, displayHeight: ${displaySize.y}")
            // With 11 or more users in the example above, the list is fixed at 11 × 112 = 1232px
            // and scrolls. With fewer, it keeps its layout height.
            if (adapter.count >= maxCount) {
                // 高さを指定する
                val params = listView.layoutParams
                params.height = itemHeight * maxCount
                listView.layoutParams = params
            }
        }
        // emojiが存在すればアイコン表示して名前も、なければテキスト表示のみ
        val shortTitleTextView: TextView = dialogLayout.findViewById(R.id.short_title_text)
        val imageIconView: ImageView = dialogLayout.findViewById(R.id.emoji_icon)
        val textView: TextView = dialogLayout.findViewById(R.id.text)
        val url = emojiReaction.url
        // A non-null url means a custom image emoji. Otherwise the name itself is the emoji and is
        // drawn as text.
        if (url != null) {
            imageIconView.visibility = View.VISIBLE
            // INVISIBLE, unlike GONE, keeps the text view's space in the layout.
            textView.visibility = View.INVISIBLE
            shortTitleTextView.visibility = View.VISIBLE
            // A name of "blob" with domain "host" gives ":blob: (host)". With no domain it gives
            // ":blob:".
            shortTitleTextView.text = ":${emojiReaction.name}:" + (emojiReaction.domain?.let { " (${it})" } ?: "")
            if (TPConfig.enableAnimationEmoji.value) {
                // 常にアニメーションする画像ロード
                val ai = context.applicationContext as AppBaseInterface
                ai.imageLoaderForAnimation.enqueue(
                    ImageRequest.Builder(imageIconView.context)
                        .data(url)
                        .target(imageIconView)
                        .build()
                )
            } else {
                // 静的画像のロード
                val staticUrl = emojiReaction.staticUrl
                // When animation is off, the static image URL is loaded with the default Coil
                // loader instead of the animation loader.
                Coil.imageLoader(imageIconView.context).enqueue(
                    ImageRequest.Builder(imageIconView.context)
                    .data(staticUrl)
                    .target(imageIconView)
                    .build()
                )
            }
            // アイコンクリックで拡大表示
            imageIconView.setOnClickListener {
                // The check is case-sensitive, so a URL ending in ".GIF" opens in the image viewer
                // rather than the browser.
                val intent = if (url.endsWith(".gif")) {
                    // gifの場合はブラウザで開く
                    f.activityProvider.createInternalClassicBrowserIntent(context, url, null)
                } else {
                    // その他はViewerで開く
                    f.activityProvider.createImageViewerActivityIntent(context, ImageViewerMediaParam(url))
                }
                f.startActivity(intent)
            }
        } else {
            imageIconView.visibility = View.GONE
            textView.visibility = View.VISIBLE
            shortTitleTextView.visibility = View.INVISIBLE
            val text = SpannableStringBuilder()
            // This second getter redraws only the header text view, not the list, and draws emoji
            // at 2.5 times the usual zoom.
            val base: EmojiImageGetterBase = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
                logger.ii("invalidate")
                textView.invalidate()
            }.also {
                it.setEmojiCustomZoomRate(2.5f)
            }

            // Spannableにセット
            text.append(emojiReaction.name)
            // Emoji characters in the name become image spans when that option is enabled;
            // otherwise the plain text stays.
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(text, f.emojiHelper, base)
            textView.text = text
        }
        builder.setView(dialogLayout)

        // ダイアログを作成
        val dialog = builder.create()

        // ListView へのイベント処理設定
        listView.onItemClickListener = OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            val user = users[position]

            // ユーザータイムライン開く
            ShowMstUserTimelinePresenter(f)
                .showUserTimeline(ScreenNameUserWIN(user, f.tabAccountIdWIN.instanceName), true)
        }

        // OKボタン。ダイアログを閉じるのみ
        dialogLayout.findViewById<Button>(R.id.ok_button).setOnClickListener {
            // Tapping a row opens a timeline but leaves the dialog up; this button is what closes
            // it.
            dialog.dismiss()
        }

        // ダイアログを表示
        dialog.show()
    }

    /**
     * The container caches the full reaction list for the status, so calls for other emojis with
     * the same container skip the network.
     */
    fun showEmojiReactionUsers(
        status: Status,
        e: EmojiReaction,
        emojiReactionedUsersContainer: ShowEmojiReactionSubMenuPresenter.EmojiReactionedUsersContainer
    ) {
        // The coroutine belongs to the fragment's lifecycle and is cancelled when that lifecycle
        // ends.
        f.lifecycleScope.launch {
            // If the fragment has no context, the coroutine ends without showing anything.
            val context = f.safeGetContext() ?: return@launch

            // 処理開始
            try {
                // 対象ユーザーの一覧を取得
                val users = emojiReactionedUsersContainer.emojiReactionedUsers ?: run {
                    // On a cache miss, the result covers every emoji's reacting users for the
                    // status, not just e.
                    val newUsers = CoroutineUtil.progressDialog(
                        context,
                        "Loading users...",
                    ) {
                        FragmentCoroutineUtil.networkLoading(f) {
                            // ステータスに対する全絵文字リアクションのユーザーを取得する
                            GetEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(f.tabAccountIdWIN, status.id)
                        }
                    }

                    // 次の処理へ
                    logger.dd("done, start after logic")
                    // yield suspends briefly and checks for cancellation before the result is
                    // stored and the dialog is built.
                    yield()

                    // The list is stored before filtering, so the cache holds users for every
                    // emoji.
                    emojiReactionedUsersContainer.emojiReactionedUsers = newUsers
                    newUsers
                }

                // 該当する絵文字のユーザーだけ残す
                val filteredUsers = ArrayList<EmojiReactionedAccount>()
                for (item in users) {
                    // Entries are matched on name alone; the emoji's domain is not compared.
                    if (item.name == e.name) {
                        filteredUsers.add(item)
                    }
                }

                val accounts = ArrayList<Account>()
                for (item in filteredUsers) {
                    // Entries without an account are dropped, so the dialog's rows line up with
                    // accounts, not with filteredUsers.
                    item.account?.let { accounts.add(it) }
                }

                // 画面生成
                showEmojiReactionedUsersDialog(e, context, accounts)
            } catch (e: MastodonException) {
                // Mastodon API error
                logger.w(e)
                // Mastodon API errors are logged as warnings, then get the same common error
                // message as other failures.
                yield()

                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            } catch (e: Throwable) {
                // Any other failure is logged as an error and shown through the same error path.
                logger.ee("catch")
                logger.ee(e)

                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
