/*
 * Builds and shows the action menu dialog for one tweet in a timeline, adding one icon item per
 * action that applies to that tweet, its author, the current pane and the app edition. show() is
 * the entry point: it inflates the title layout, works out flags such as own tweet, already
 * retweeted and owner type, then calls the private add helpers in a fixed order, so that order is
 * the order of the items on screen. It then fills the bottom shortcut buttons, creates and shows
 * the dialog and registers it with the fragment. mDialog and mBottomShortcutButtonPresenter are
 * shared with the twicca coroutine, which later appends items to the dialog already on screen.
 * Most item actions hand off to a use case or presenter built on the same fragment, and many then
 * close the current dialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import coil.load
import coil.size.Scale
import coil.transform.CircleCropTransformation

import com.fennoria.core.AppCache
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.BrowserUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.DeleteTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ReportSpamTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShareTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowConversationUseCase
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.SplitTimeLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import twitter4j.Status
import twitter4j.TweetComplementaryData
import twitter4j.User
import twitter4j.editControl
import twitter4j.initialTweetId

/**
 * Each instance is bound to one fragment, and ownerType decides which items are allowed. The
 * logger and the bottom shortcut presenter are created from f when the instance is constructed.
 */
class ShowTweetClickMenuPresenter(private val f: TimelineFragment, private val ownerType: OwnerType) {
    /**
     * TimelineFragment means the menu was opened from a normal tab. EditedTweetsDialog means it
     * was opened from the edited-tweets dialog, where the edit history item is left out and
     * retweet and like appear only for the first version of the tweet.
     */
    enum class OwnerType {
        TimelineFragment,
        EditedTweetsDialog,
    }

    /**
     * data is the row shown in the list, which may be a retweet wrapper whose user is the
     * retweeter. status is the tweet the actions apply to, and user is its author, which may be
     * null. Each call builds a new dialog and overwrites mDialog.
     */
    @SuppressLint("InflateParams")
    fun show(data: Status, status: Status, user: User?) {
        // Records elapsed time at each labelled step while the dialog is built.
        val splitTimeLogger = SplitTimeLogger()
        // Shows nothing when the fragment is not attached to an activity.
        val activity = f.fennoRiaActivity ?: return
        // An empty name is used when there is no author. It feeds the "@name" title and the reply
        // labels.
        val targetUserName = if (user == null) "" else user.screenName
        val isSearchEdition = f.mainActivityViewModel.isSearchEdition()

        // ダイアログの準備
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // inflate
        splitTimeLogger.add("before inflate")
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The root is null because the dialog supplies the parent view. This is what the
        // InflateParams suppression covers.
        val dialogLayout = inflater.inflate(R.layout.dialog_timeline_click_menu, null)
        splitTimeLogger.add("inflated")
        prepareTitleArea(user, targetUserName, dialogLayout)
        // The pane type controls the bookmark, list-member, block-list and search-around items.
        val paneType = f.paneInfo

        // 自分のツイート判定
        val tabAccountId = f.tabAccountId
        // The tweet counts as the user's own when the author id equals the tab account id. Any
        // exception during the comparison is logged and the tweet is treated as someone else's,
        // which hides the delete and tweet activity items.
        val isMyTweet = try {
            user != null && user.id == tabAccountId.value
        } catch (e: Exception) {
            // 例外時は自分のツイートではないとみなす
            logger.e(e)
            false
        }

        // 共通処理中のツイートか編集ツイート確認ダイアログかを区別
        val isParentTabView = (ownerType == OwnerType.TimelineFragment)

        // 編集ツイート確認ダイアログでは最初のツイートのみ公式RT・お気に入りを表示する
        val isShowOfficialRtMenu = (isParentTabView || status.editControl?.editTweetIds?.get(0) == status.id)
        // When there are two or more accounts, the retweet and like items get a right-hand account
        // list icon.
        val accountCount = f.accountRepository.getAccountCount()

        // 最新リツイート済みステータスか判定
        val isAlreadyRetweeted = Twitter4JUtil.isRetweetedByMe(data, tabAccountId)
        // Combines the conditions for a normal retweet. For example, an unprotected author who has
        // not yet been retweeted from the tab account gives true, while a protected author gives
        // false. The value also goes to the bottom shortcut buttons.
        val isOfficialRtAvailable = (
            user != null &&
                !isAlreadyRetweeted &&
                !user.isProtected &&
                isShowOfficialRtMenu
            )
        // Reply items are added first so they appear at the top of the menu.
        addReplyMenu(builder, data, status, user, activity, targetUserName, isAlreadyRetweeted)
        addRetweetMenu(
            builder,
            data,
            status,
            user,
            isMyTweet,
            isAlreadyRetweeted,
            accountCount,
            isOfficialRtAvailable
        )

        // お気に入り
        if (isShowOfficialRtMenu) {
            // Like follows the same rule as retweet, so in the edited-tweets dialog only the first
            // version can be liked.
            addFavoriteMenu(builder, data, status, accountCount)
        }

        // ブックマーク
        if (!isSearchEdition) {
            // The search edition has no bookmark item.
            addBookmarkMenu(builder, data, accountCount, paneType)
        }

        // ツイートアクティビティ
        if (isMyTweet) { addTweetActivityMenu(builder, status) }

        // 会話を開く
        builder.addMenu(
            if (status.inReplyToStatusId > 0) R.string.menu_show_conversation else R.string.menu_search_conversation,
            TPIcons.conversation,
        ) {
            // The label is "show conversation" when the tweet replies to something and "search
            // conversation" otherwise. Both labels run the same use case.
            ShowConversationUseCase(f).showConversation(status, false)
        }

        // 前後のツイートを検索
        addSearchAroundTweetMenu(builder, data, user, paneType)
        // Counts cached for this status id are preferred. When nothing is cached, the retweet and
        // like counts fall back to the tweet's own fields.
        val tweetComplementaryData =
            AppCache.sTweetComplementaryDataCache[status.id] as TweetComplementaryData?

        // リツイートしたユーザー
        val retweetCount = tweetComplementaryData?.retweetCount ?: data.retweetCount
        // For example, with no cache and data.retweetCount of 0, the retweeters item is left out.
        // The fallback reads data, while the like count below reads status.
        if (retweetCount >= 1) {
            builder.addMenu(R.string.menu_show_rt_users, TPIcons.viewRetweet) {
                RetweetPresenter(f).showRtUsers(status)
            }
        }

        // 引用ツイート
        val quoteCount = tweetComplementaryData?.quoteCount ?: 0
        val twaccountRepository = f.accountProvider
        val isOfficialAccount = twaccountRepository.mainAccountId.isQuasatroOrFennoRiaAccount
        val fennoRiaEdition = activity.getFennoRiaEdition()
        // The quote count has no fallback, so without cached data it is 0 and the item is hidden.
        // Otherwise the item needs at least one quote and either an edition other than
        // FreeNoSubscription or the main-account flag.
        if (quoteCount >= 1 && (fennoRiaEdition != FennoRiaEdition.FreeNoSubscription || isOfficialAccount)) {
            builder.addMenu(R.string.menu_show_quoted_tweets, TPIcons.viewQuoteTweet) {
                RetweetPresenter(f).showQuotedTweets(status)
            }
        }

        // ファボユーザー
        val favoriteCount = tweetComplementaryData?.likeCount ?: status.favoriteCount
        // Adds the liked-users item only when at least one like is counted.
        if (favoriteCount >= 1) {
            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite),
                FavLikeSelector.viewLikeIcon,
            ) {
                ShowLikedUsersPresenter(f).showLikedUsers(status)
            }
        }

        // ツイート編集履歴
        // 編集ツイート確認ダイアログ以外でのみ追加する
        if (ownerType != OwnerType.EditedTweetsDialog) {
            val editControl = status.editControl
            val tweetIds = editControl?.editTweetIds
            // Requires at least two version ids and a known initial tweet id. With three ids, the
            // label becomes the edited-tweet text followed by "(3)".
            if (tweetIds != null && tweetIds.size >= 2 && status.initialTweetId != -1L) {
                val title = "${activity.getString(R.string.edited_tweet)}(${tweetIds.size})"
                builder.addMenu(title, TPIcons.editedTweet) {
                    ShowEditedTweetsDialogPresenter(f).showEditedTweetsDialog(status)
                }
            }
        }

        // フォローなど
        splitTimeLogger.add("before addUserItems")
        // One delegate instance adds the user items here and the URL, media and hashtag items
        // further down.
        val clickMenuDelegate = ClickMenuDelegate(f)
        clickMenuDelegate.addUserItems(builder, user, status, data)
        splitTimeLogger.add("after addUserItems")

        // リストから削除
        if (paneType.type == PaneType.TW_LIST_MEMBER || paneType.type == PaneType.TW_LIST && !data.isRetweet) {
            val paneListScreenName = paneType.param.screenName
            // The removal item is offered only when the list owner is unknown or equals the tab
            // account's screen name.
            if (paneListScreenName == null ||
                paneListScreenName == f.pagerFragmentViewModel.getTabAccountScreenNameWIN()?.screenName
            ) {
                builder.addMenu(R.string.menu_delete_user_from_list, TPIcons.delete) {
                    ListMemberPresenter(f).confirmRemoveListMember(user)
                }
            }
        }

        // ブロックリストから解除
        if (paneType.type == PaneType.TW_BLOCKS) {
            // Appears only in the block-list pane. The callback passed after unblocking only
            // writes a debug log.
            builder.addMenu(R.string.menu_delete_from_block_list, TPIcons.block) {
                BlockUserPresenter(f).confirmUnblockUser(user) {
                    logger.dd("start")
                }
            }
        }

        // URL・メディア・ハッシュタグ
        clickMenuDelegate.addURLMediaItems(builder, status)
        clickMenuDelegate.addHashtagItems(builder, status)

        // デザイン復元
        val urlEntities = status.urlEntities
        // One import-design item is added for each URL whose expanded form starts with the design
        // prefix, so two such links give two identical items.
        for (urlEntity in urlEntities) {
            val resolvedUrl = urlEntity.expandedURL
            if (resolvedUrl.startsWith("http://fennoria.com/d/")) {
                builder.addMenu(R.string.menu_import_design, TPIcons.importDesign) {
                    ShowImportDesignConfirmAction(activity, status)()
                }
            }
        }

        // 自分のツイートならツイート削除
        if (isMyTweet) {
            // Delete is offered only for the user's own tweet, as decided above.
            builder.addMenu(R.string.menu_remove_tweet, TPIcons.delete) {
                DeleteTweetUseCase(f).deleteTweet(status)
            }
        }

        // ブラウザで開く
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            BrowserUseCase(f).openStatusByBrowser(status)
        }

        // ツイッター公式アプリで開く
        builder.addMenu(R.string.menu_open_with_official_app, TPIcons.twitter) {
            // requireActivity() throws if the fragment has been detached by the time the item is
            // tapped.
            OpenOfficialAppPresenter(f.requireActivity(), f.logger).openTwitterAppWithConfirm(status)
        }

        // ユーザーごとの色分け
        if (user != null) {
            // The colour label item needs a user, so tweets without an author skip it.
            builder.addColorLabelItem(
                activity, activity.getMainUseCaseProvider(), user
            )
        }

        // ツイートの共有
        builder.addMenu(R.string.menu_share_tweet, TPIcons.shareWithOtherApps) {
            ShareTweetUseCase(f).share(status)
        }

        // テキストコピー
        builder.addMenu(R.string.menu_copy, TPIcons.copy) {
            SelectCopyContentUseCase(f).selectCopyContent(status, user)
        }

        // 翻訳
        builder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            InlineTranslationPresenter(f).translateStatusOrAppTranslationWithConfirm(status)
        }

        // 検索版以外のみ
        if (!isSearchEdition) {
            // twicca 対応アプリ
            prepareTwiccaPluginMenu(builder, status, user, activity)

            // この投稿を通報
            if (user != null) {
                // Reporting is keyed to the author. After it is confirmed, the row is removed by
                // data.id, which is the retweet wrapper when there is one, and the list is
                // refreshed.
                builder.addMenu(R.string.menu_report_as_spam, TPIcons.spam) {
                    ReportSpamTweetUseCase(f).confirmReportSpam(user) {
                        f.viewModel.deleteStatus(data.id, ListData.Type.STATUS)
                        f.viewModel.notifyListDataChanged()
                    }
                }
            }
        }

        // このツイートをブロック
        builder.addMenu(R.string.menu_block_this_tweet, TPIcons.block) {
            // Blocking always asks for confirmation first, then removes the row via blockTweet.
            confirmBlock {
                blockTweet(status, data)
            }
        }

        // The inflated title layout becomes the dialog's custom view, shown together with the item
        // list.
        builder.setView(dialogLayout)
        splitTimeLogger.add("after setAdapter")

        // ボトムのショートカットボタン設定
        mBottomShortcutButtonPresenter.setRenderingData(
            TweetClickMenuBottomShortcutButtonPresenter.RenderingData(
                dialogLayout,
                data,
                status,
                user,
                isOfficialRtAvailable,
                isAlreadyRetweeted
            )
        )
        // This reads the rendering data set just above, so those two calls must stay in this
        // order.
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        splitTimeLogger.add("after setup shortcut buttons")

        // 表示
        mDialog = builder.create()
        // mDialog must be assigned before the twicca coroutine resumes, because that coroutine
        // calls notifyDataSetChanged on it.
        mDialog.show()
        splitTimeLogger.add("after show")
        // Registering the dialog lets the item actions close it through safeCloseCurrentDialog.
        f.setCurrentDialog(mDialog)
    }

    /**
     * The item is added when the row has a user and the pane is not the user-tweets pane. Within
     * the user-tweets pane, it is added only for retweets.
     */
    private fun addSearchAroundTweetMenu(
        builder: IconAlertDialogBuilder,
        dataTweet: Status,
        user: User?,
        paneType: PaneInfo
    ) {
        if (dataTweet.user != null &&
            (
                paneType.type != PaneType.TW_USER_TWEET ||
                    dataTweet.isRetweet
                )
        ) {
            val searchAroundTweetsUseCase = SearchAroundTweetsUseCase(f)
            val searchTarget = searchAroundTweetsUseCase.gatherAroundSearchTarget(dataTweet, user)
            // A single gathered user gives a plain item. Otherwise a two-column item is built
            // whose left and right sides run the same search and then close the menu.
            if (searchTarget.users.size == 1) {
                builder.addMenu(
                    R.string.menu_search_around_tweets,
                    TPIcons.searchAroundTweets,
                ) {
                    SearchAroundTweetsUseCase(f).searchAroundTweets(searchTarget)
                }
            } else {
                val leftItem = builder.addMenu(
                    R.string.menu_search_around_tweets,
                    TPIcons.searchAroundTweets,
                ) {
                    searchAroundTweetsUseCase.searchAroundTweets(searchTarget)
                    f.safeCloseCurrentDialog()
                }
                leftItem.setRightIcon(TPIcons.listIcon) {
                    searchAroundTweetsUseCase.searchAroundTweets(searchTarget)
                    f.safeCloseCurrentDialog()
                }
            }
        }
    }

    /**
     * Adds the retweet, quote and unretweet items. Nothing but unretweet is added when the author
     * is null.
     */
    private fun addRetweetMenu(
        builder: IconAlertDialogBuilder,
        dataTweet: Status,
        status: Status,
        user: User?,
        isMyTweet: Boolean,
        isRetweetedByMe: Boolean,
        accountCount: Int,
        isOfficialRtAvailable: Boolean
    ) {
        val isSearchEdition = f.mainActivityViewModel.isSearchEdition()
        if (user != null) {
            // RTメニュー
            if (isOfficialRtAvailable) {
                // In the search edition the retweet item never gets an account list icon, whatever
                // the number of accounts.
                if (isSearchEdition) {
                    // 検索版はRT確認ダイアログにログインアカウントリストアイコンはなし
                    builder.addMenu(R.string.menu_rt, TPIcons.retweet) {
                        RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                    }
                } else {
                    if (accountCount >= 2) {
                        // 複数アカウント
                        val leftItem = builder.addMenu(R.string.menu_rt, TPIcons.retweet) {
                            RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                            f.safeCloseCurrentDialog()
                        }
                        leftItem.setRightIcon(TPIcons.listIcon) {
                            RetweetPresenter(f).showAccountListAndRetweet(status)
                            f.safeCloseCurrentDialog()
                        }
                    } else {
                        // 単数アカウント
                        builder.addMenu(R.string.menu_rt, TPIcons.retweet) {
                            RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                        }
                    }
                }
            }

            // 鍵アカウントでない、または自分のツイートなら引用可能
            // 検索版には非公式RTメニューなし
            if (!isSearchEdition && (!user.isProtected || isMyTweet)) {
                // 引用RT or 非公式RTメニュー
                val leftItem = builder.addMenu(
                    R.string.menu_quote_tweet,
                    TPIcons.retweet
                ) {
                    // The left side quotes or unofficially retweets directly. The right icon opens
                    // a small secondary dialog to choose between the two.
                    QuoteUnofficialRTUseCase(f).quoteTweetOrUnofficialRetweet(status, user)
                    f.safeCloseCurrentDialog()
                }
                leftItem.setRightIcon(TPIcons.listIcon) {
                    showUnofficialRetweetMenu(status, user)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // RT取り消し
        if (isRetweetedByMe) {
            // Unretweeting targets the row tweet, not the unwrapped status.
            builder.addMenu(R.string.menu_remove_rt, TPIcons.deleteRetweet) {
                RetweetPresenter(f).unretweetWithConfirmDialog(dataTweet)
            }
        }
    }

    /**
     * Adds the like item. The label comes from FavLikeSelector, and every tap closes the menu.
     */
    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        dataTweet: Status,
        status: Status,
        accountCount: Int
    ) {
        if (f.mainActivityViewModel.isSearchEdition()) {
            // 検索版 : 常に「ファボる」処理のみ実行、かつログインアカウントリストアイコンはなし
            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.addLikeIcon
            ) {
                // The search edition always offers "like", even when the tweet is already liked,
                // and has no account list icon.
                LikePresenter(f).likeWithConfirmDialogIfNeeded(dataTweet)
                f.safeCloseCurrentDialog()
            }
        } else {
            // 通常版
            // ファボ済みの場合は「ファボ解除」
            // ファボ前の場合は「ファボる」
            val isFavorited = status.isFavorited
            // isFavorited is read once while the menu is built, and the tap handler uses that
            // captured value to choose between like and unlike.
            val menuText = if (!isFavorited) {
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)
            } else {
                FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite)
            }
            val icon = if (!isFavorited) {
                FavLikeSelector.addLikeIcon
            } else {
                FavLikeSelector.removeLikeIcon
            }
            val item = builder.addMenu(menuText, icon) {
                if (!isFavorited) {
                    // ファボる
                    LikePresenter(f).likeWithConfirmDialogIfNeeded(dataTweet)
                } else {
                    // ファボ解除
                    LikePresenter(f).unlikeWithConfirmDialogIfNeeded(dataTweet)
                }
                f.safeCloseCurrentDialog()
            }
            // ファボできるアカウントが2つ以上ある場合はメニューをツーカラムにして別アカウント用メニューを表示する
            if (accountCount >= 2) {
                // The right icon passes status, while the left side passes dataTweet.
                item.setRightIcon(TPIcons.listIcon) {
                    LikePresenter(f).showAccountListAndLike(status)
                    f.safeCloseCurrentDialog()
                }
            }
        }
    }

    private fun addBookmarkMenu(
        builder: IconAlertDialogBuilder,
        dataTweet: Status,
        accountCount: Int,
        paneInfo: PaneInfo
    ) {
        // Outside the bookmark pane the item adds a bookmark. Inside it, the item removes the
        // bookmark instead.
        if (paneInfo.type != PaneType.TW_BOOKMARK) {
            builder.addMenu(R.string.menu_add_bookmark, TPIcons.addBookmark) {
                BookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(dataTweet)
                f.safeCloseCurrentDialog()
            }
        } else {
            // ブックマークタブでは解除
            builder.addMenu(R.string.menu_delete_bookmark, TPIcons.deleteBookmark) {
                BookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(dataTweet)
                f.safeCloseCurrentDialog()
            }
        }
    }

    private fun addTweetActivityMenu(builder: IconAlertDialogBuilder, status: Status) {
        // Only added for the user's own tweets, as decided in show().
        builder.addMenu(R.string.show_tweet_activity, TPIcons.tweetActivity) {
            ShowTweetActivityPresenter(f).show(status)
        }
    }

    /**
     * Read by code outside this class in the same module, together with fragment.
     */
    internal val logger = f.logger
    internal val fragment get() = f

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: User?, targetUserName: String, dialogLayout: View) {
        if (user != null) {
            // タイトルエリア
            val titleView = dialogLayout.findViewById<TextView>(R.id.title)
            titleView.text = "@$targetUserName"
            val titleViewOnClickListener =
                View.OnClickListener {
                    ShowUserTimelinePresenter(f).showUserTimeline(ScreenNameUser(user))
                    f.safeCloseCurrentDialog()
                }
            titleView.setOnClickListener(titleViewOnClickListener)

            // タイトルアイコン
            val iconView = dialogLayout.findViewById<ImageView>(R.id.userIcon)
            iconView.setOnClickListener(titleViewOnClickListener)
            // Keeps the icon from taking focus even though it is clickable.
            iconView.isFocusable = false
            val imageUrlString = ProfileImage.getUrlByQualitySetting(user)
            iconView.load(imageUrlString) {
                // The icon is loaded at a 48-unit size converted to pixels for the current
                // context. It is circle-cropped only when the rounded thumbnail setting is on.
                val iconSizePx = IconSize(48).toPixel(f.requireContext())
                size(iconSizePx, iconSizePx)
                scale(Scale.FIT)
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun prepareTwiccaPluginMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        user: User?,
        activity: Activity
    ) {
        // Plugin items are added only for tweets with an unprotected author.
        if (user != null && !user.isProtected) {
            // Runs asynchronously, so plugin items are added after the dialog is already shown.
            f.launch(f.coroutineContext) {
                logger.dd("twicca 対応アプリアイコン取得")

                // Finds activities for the twicca show-tweet action and loads their icons on the
                // IO dispatcher. Index i of icons matches index i of infoList.
                val (icons, infoList) = withContext(Dispatchers.IO) {
                    // アイコンは infoList と同じ順に並ぶ
                    val packageManager = activity.packageManager
                    val resolveInfoList =
                        packageManager.queryIntentActivities(Intent("jp.r246.twicca.ACTION_SHOW_TWEET"), 0)
                    Pair(
                        Array<Drawable>(resolveInfoList.size) { resolveInfoList[it].loadIcon(packageManager) },
                        resolveInfoList
                    )
                }
                logger.dd("twicca 対応アプリアイコン取得完了(${icons.size}, ${infoList.size})")
                // Stops if the fragment is gone by the time the lookup finishes, so nothing is
                // added to a dialog that no longer belongs to a live screen.
                if (!f.pagerFragmentViewModel.isFragmentAlive()) {
                    return@launch
                }
                val packageManager = activity.packageManager
                for (index in infoList.indices) {
                    val info = infoList[index]
                    // Appends to the same builder the shown dialog was created from, then the
                    // dialog is told to refresh.
                    builder.addMenu(info.loadLabel(packageManager).toString(), icons[index]) {
                        val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
                        // The intent names the exact package and activity found, and carries the
                        // tweet text, the id as a string and the author's screen name.
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        intent.putExtra(Intent.EXTRA_TEXT, status.text)
                        intent.putExtra("id", status.id.toString())
                        intent.putExtra("user_screen_name", user.screenName)
                        f.startActivity(intent)
                    }
                }
                // Redraws the dialog's item list so the newly added plugin items appear.
                mDialog.notifyDataSetChanged()
                // ボトムのショートカットボタンを再設定
                mBottomShortcutButtonPresenter.replaceTwiccaPluginButton(infoList)
            }
        }
    }

    /**
     * Shows a second dialog offering quote-with-comment and unofficial retweet.
     */
    private fun showUnofficialRetweetMenu(status: Status, user: User?) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.menu_quote_tweet)
        builder.setIcon(TPIcons.retweet.toDrawable(activity))
        // Both actions use the original tweet when status is a retweet.
        val loadData = status.retweetedStatusOrStatus
        // With no author, the title and icon are set but the dialog is never shown.
        if (user == null) return
        // 引用RT
        builder.addMenu(R.string.menu_tweet_with_comment, TPIcons.replyQuoteTweet) {
            QuoteUnofficialRTUseCase(f).quoteTweet(loadData, user)
        }
        // 非公式RT
        builder.addMenu(R.string.menu_unofficial_retweet, TPIcons.unofficialRetweet) {
            QuoteUnofficialRTUseCase(f).unofficialRetweet(loadData, user)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /*
   リプライ・ツイート関係
    */
    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        dataTweet: Status,
        status: Status,
        user: User?,
        activity: Activity?,
        targetUserName: String,
        isRetweetedByMe: Boolean
    ) {
        // Adds no reply item at all when there is no activity.
        if (activity == null) {
            return
        }

        // リプライ or 公式RTリプライ
        if (dataTweet.isRetweet &&
            !isRetweetedByMe && !f.mainActivityViewModel.isSearchEdition()
        ) {
            // RTステータスかつ最新リツイート済みではないのでRTリプライを表示(検索版は除く)
            // RTリプライ用情報
            val rtUser = dataTweet.user
            // Applies only to a row that is a retweet not made by the tab account, outside the
            // search edition. For example, with author "a" and retweeter "b", two items appear:
            // "Reply(@a)" replies to status, and "Reply(@b)" replies to the retweeter through
            // dataTweet. The return then skips the plain reply item.
            if (rtUser != null && targetUserName != rtUser.screenName) {
                // RT元ユーザーとRT先が同一の場合は一つにまとめるので、異なる場合のみ2項目表示
                builder.addMenu(
                    f.getString(R.string.menu_reply) + "(@" + targetUserName + ")",
                    TPIcons.reply
                ) {
                    ReplyPresenter(f).replyAll(status, user)
                }
                builder.addMenu(
                    f.getString(R.string.menu_reply) + "(@" + rtUser.screenName + ")",
                    TPIcons.reply
                ) {
                    ReplyPresenter(f).replyToRetweetUser(dataTweet)
                }
                return
            }
        }

        // 通常リプライ(引用RTを含む)
        builder.addMenu(R.string.menu_reply, TPIcons.reply) {
            // This covers normal tweets, retweets by the tab account and retweets where the author
            // and retweeter share a screen name.
            ReplyPresenter(f).replyAll(status, user)
        }
    }

    /**
     * The block runs on Dispatchers.Default. The row is removed only after it returns, on the
     * lifecycle scope, which is cancelled along with the fragment.
     */
    internal fun blockTweet(status: Status, dataTweet: Status) {
        logger.ii("ツイートのブロック開始")
        f.lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                f.viewModel.blockTweet(status)
            }

            // ブロックしたら削除
            f.viewModel.deleteStatus(dataTweet.id, ListData.Type.STATUS)
            f.viewModel.notifyListDataChanged()
        }
    }

    /**
     * OK runs onProceed. Cancel only dismisses the dialog.
     */
    private fun confirmBlock(onProceed: () -> Unit) {
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.block_tweet_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                onProceed()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Assigned in show() and read later by the twicca coroutine. Reading it before the first
     * show() would throw.
     */
    private lateinit var mDialog: IconAlertDialog

    /**
     * Created once per presenter. Each show() call replaces its rendering data, and the twicca
     * coroutine updates its plugin button.
     */
    private val mBottomShortcutButtonPresenter = TweetClickMenuBottomShortcutButtonPresenter(f)
}
