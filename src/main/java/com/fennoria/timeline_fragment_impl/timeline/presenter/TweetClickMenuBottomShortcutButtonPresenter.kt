/*
 * Builds and maintains a row of seven shortcut buttons under the tweet tap menu, each bound to an
 * action stored in the shared TPConfig arrays, and lets the user rearrange that row from long-tap
 * dialogs. setRenderingData must run first to supply the layout and tweet;
 * setupBottomShortcutButtons then reads each slot's action and hides, blanks or configures the
 * matching button, and replaceTwiccaPluginButton later fills in plugin slots once the plugin list
 * is known. A long tap opens a dialog that repeats the button's action, can offer per-account
 * retweet or like, and leads to a configuration dialog whose add, remove, move and change choices
 * edit the TPConfig arrays, save them and redraw the row. Every edit writes the function and
 * plugin-package arrays at the same index, so the two stay aligned.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TPConfig.TapMenuUtil
import com.fennoria.shared_core.TapMenuButtonConfigRepository
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TwiccaUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.BrowserUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShareTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowConversationUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.TwiccaTweetPluginUseCase
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.User

/**
 * Keeps only two pieces of state between calls, the rendering snapshot and the loaded plugin list;
 * each long tap builds a fresh dialog.
 */
class TweetClickMenuBottomShortcutButtonPresenter(internal val f: TimelineFragment) {
    /**
     * Snapshot of the tweet and layout being rendered; it is lateinit, so any redraw or highlight
     * before setRenderingData throws UninitializedPropertyAccessException.
     */
    private lateinit var mRenderingData: RenderingData
    internal val logger = f.logger

    /**
     * Slot i of the TPConfig arrays is drawn on buttonIds[i]; every loop over slots uses these
     * indices, so the row has exactly seven positions.
     */
    private val buttonIds = intArrayOf(
            R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7
    )
    /**
     * Null until replaceTwiccaPluginButton supplies the installed plugin list; plugin slots render
     * invisible while it is null and as an invalid-plugin icon when it is loaded but lacks their
     * package.
     */
    private var mResolveInfoList: List<ResolveInfo>? = null

    /**
     * Appends a function: the assigned count is used as the index of the first free slot, which
     * assumes assigned slots are packed from index 0, as removeFunction and the swaps keep them.
     * Does nothing once the count reaches the button limit.
     */
    private fun addFunction() {
        val configButtonCount = TapMenuUtil.getAssignedCount()
        if (configButtonCount >= TapMenuButtonConfigRepository.TAP_MENU_BUTTON_COUNT) {
            return
        }
        showChangeFunctionMenu(configButtonCount, false)
    }

    /**
     * Decides whether a slot's action can be drawn as a working button. Null is never enabled; in
     * the search edition only the fixed list below passes, so QUOTE or TWICCA_PLUGIN fall back to
     * a blank placeholder; otherwise every action except NONE passes, BLANK included.
     */
    private fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        if (action == null) {
            return false
        }
        return if (f.mainActivityViewModel.isSearchEdition) {
            // 検索時エディション

            // いくつかの機能は無効にする
            when (action) {
                TapMenuShortcutButtonAction.CONVERSATION,
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS,
                TapMenuShortcutButtonAction.RETWEET,
                TapMenuShortcutButtonAction.FAVORITE,
                TapMenuShortcutButtonAction.SHARE_TWEET,
                TapMenuShortcutButtonAction.COPY,
                TapMenuShortcutButtonAction.OPEN_BROWSER,
                TapMenuShortcutButtonAction.TRANSLATE,
                TapMenuShortcutButtonAction.REPLY,
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> true
                // The when is the return value and is exhaustive over the enum, so a new action
                // will not compile until it is put on one side.
                TapMenuShortcutButtonAction.TWICCA_PLUGIN, TapMenuShortcutButtonAction.NONE, TapMenuShortcutButtonAction.BLANK,
                TapMenuShortcutButtonAction.BOOKMARK, TapMenuShortcutButtonAction.QUOTE, TapMenuShortcutButtonAction.EMOJI_REACTION,
                TapMenuShortcutButtonAction.INVALID -> {
                    false
                }
            }
        } else {

            // 有効
            action != TapMenuShortcutButtonAction.NONE
        }
    }

    /**
     * leftOrRight true moves left. Moves are swaps with a neighbour that wrap at the ends: with
     * [A,B,C,D] assigned, moving A left swaps slots 0 and 3 giving [D,B,C,A], moving D right swaps
     * that same pair, and moving C left gives [A,C,B,D].
     */
    private fun moveFunction(index: Int, leftOrRight: Boolean) {
        // only 1
        val assignedCount = TapMenuUtil.getAssignedCount()
        // With one or no assigned slot there is nothing to swap with; the config menu hides the
        // move items in that case as well.
        if (assignedCount <= 1) {
            return
        }
        if (leftOrRight) {
            // to left

            if (index != 0) {
                // swap index <-> index-1
                swapFunctionButton(index - 1, index)
            } else {
                // index == 0 -> 末尾の割り当て済み要素と入れ替え
                val assignedCnt = assignedCount
                swapFunctionButton(0, assignedCnt - 1)
            }
        } else {
            // to right

            if (index != assignedCount - 1) {
                // swap index <-> index+1
                swapFunctionButton(index, index + 1)
            } else {
                // index == assignedCount-1 -> 先頭の要素と入れ替え
                swapFunctionButton(0, assignedCount - 1)
            }
        }

        // update configuration data
        TPConfig(f.logger).save()

        // update layout
        setupBottomShortcutButtons()
    }

    /**
     * Removes slot index by shifting later assigned slots left and clearing the old last one, so
     * assigned slots stay contiguous. Example: assigned [A,B,C,D], remove 1 → the copy loop gives
     * [A,C,D,D], then slot 3 becomes NONE → [A,C,D,NONE]. Removing the last assigned slot skips
     * the shift.
     */
    private fun removeFunction(index: Int) {
        val assignedCount = TapMenuUtil.getAssignedCount()
        // Refuses to remove when only one slot is assigned, so the row keeps at least one button.
        if (assignedCount <= 1) { // only 1
            return
        }
        val last = assignedCount - 1
        if (index != last) {
            // move next item to current

            for (i in index until last) {
                // Function and plugin package are copied together so a shifted plugin slot keeps
                // its own package.
                TPConfig.tapMenuButtonFunctions[i] = TPConfig.tapMenuButtonFunctions[i + 1]
                TPConfig.tapMenuButtonTwiccaPluginPackageNames[i] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[i + 1]
            }
        }

        // 末尾の割り当て済み要素をNONEに -> 非表示にする
        TPConfig.tapMenuButtonFunctions[last] = TapMenuShortcutButtonAction.NONE
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[last] = null

        // update configuration data
        TPConfig(f.logger).save()

        // update layout
        setupBottomShortcutButtons()
    }

    /**
     * Writes the chosen action into one slot, stores the plugin's package name when a ResolveInfo
     * is given and clears it otherwise so an old package does not stay attached to a non-plugin
     * action, then persists and redraws the row.
     */
    private fun saveTapMenuFunction(index: Int, action: TapMenuShortcutButtonAction, resolveInfo: ResolveInfo? = null) {
        logger.dd("set $index -> ${action.name}")

        // save selected function
        TPConfig.tapMenuButtonFunctions[index] = action
        if (resolveInfo != null) {
            val pkgName = resolveInfo.activityInfo.applicationInfo.packageName
            TPConfig.tapMenuButtonTwiccaPluginPackageNames[index] = pkgName
        } else {
            TPConfig.tapMenuButtonTwiccaPluginPackageNames[index] = null
        }

        // update configuration data
        TPConfig(f.logger).save()

        // update layout
        setupBottomShortcutButtons()
    }

    /**
     * Highlights the slot being configured with a gray background; -1 is ignored and hidden (GONE)
     * buttons are skipped. The highlight stays until setupBottomShortcutButtons resets every
     * background, which each save and the dialogs' cancel listeners trigger.
     */
    private fun setFunctionButtonActionTarget(index: Int) {
        if (index == -1) {
            return
        }
        for (i in buttonIds.indices) {
            val button = mRenderingData.layout.findViewById<View>(buttonIds[i])
            if (button.visibility == View.GONE) {
                continue
            }
            if (i == index) {
                button.setBackgroundColor(TPColor.COLOR_GRAY.value)
            }
        }
    }

    /**
     * Binds one button to one action: icon, accessibility description and click listener, where
     * each click listener closes the current dialog after acting. A null context returns before
     * anything is set, including the long-tap listener.
     */
    private fun setupBottomShortcutButton(index: Int, context: Context?, action: TapMenuShortcutButtonAction, button: ImageButton) {
        if (context == null) {
            return
        }

        // データ確保
        val data = mRenderingData.data
        val status = mRenderingData.status // 表示中のツイートのデータ
        val user = mRenderingData.user
        val isRetweetable = mRenderingData.isRetweetable
        val isRetweetedByMe = mRenderingData.isRetweetedByMe

        // 引数からボタンの設定を変更
        when (action) {
            TapMenuShortcutButtonAction.CONVERSATION -> {
                // 会話
                button.setImageDrawable(TPIcons.conversation.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_show_conversation)
                button.setOnClickListener {
                    // 会話表示
                    ShowConversationUseCase(f).showConversation(status, false)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                // このユーザ周辺のつぶやき
                button.setImageDrawable(TPIcons.searchAroundTweets.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_search_around_tweets)
                button.setOnClickListener {
                    // このユーザ周辺のつぶやきを検索
                    val aroundSearchTarget = SearchAroundTweetsUseCase(f).gatherAroundSearchTarget(data, user)
                    SearchAroundTweetsUseCase(f).startSearch(aroundSearchTarget)
                    f.safeCloseCurrentDialog()
                }
            }
            // Three states: retweetable, retweeted by me (an unretweet button), or neither. In the
            // last case the gray icon is shown and the click listener is cleared.
            TapMenuShortcutButtonAction.RETWEET -> {
                if (isRetweetable) {
                    // リツイート可能
                    button.contentDescription = f.getString(R.string.menu_rt)
                    button.setImageDrawable(TPIcons.retweet.toDrawable(context))
                    button.setOnClickListener {
                        RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                        f.safeCloseCurrentDialog()
                    }
                } else {
                    // リツイート済み
                    if (isRetweetedByMe) {
                        // 自分のRT
                        button.contentDescription = f.getString(R.string.menu_remove_rt)
                        button.setImageDrawable(TPIcons.deleteRetweet.toDrawable(context))
                        button.setOnClickListener {
                            RetweetPresenter(f).unretweetWithConfirmDialog(data)
                            f.safeCloseCurrentDialog()
                        }
                    } else {
                        // 無効表示
                        button.contentDescription = f.getString(R.string.menu_rt)
                        // The disabled look reuses the unretweet icon tinted gray, while the
                        // description still reads as retweet.
                        val drawable = TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context)
                        button.setImageDrawable(drawable)
                        button.setOnClickListener(null)
                    }
                }
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                // Like state is read from status.isFavorited at setup, so the button switches
                // between add and remove only when the row is redrawn.
                if (!status.isFavorited) {
                    // お気に入り登録可能
                    button.setImageDrawable(FavLikeSelector.addLikeIcon.toDrawable(context))

                    button.contentDescription = f.getString(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite))
                    button.setOnClickListener {
                        // お気に入り登録
                        LikePresenter(f).likeWithConfirmDialogIfNeeded(data)
                        f.safeCloseCurrentDialog()
                    }
                } else {
                    // お気に入り削除可能
                    button.setImageDrawable(FavLikeSelector.removeLikeIcon.toDrawable(context))

                    button.contentDescription = f.getString(FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite))
                    button.setOnClickListener {
                        // お気に入り削除
                        LikePresenter(f).unlikeWithConfirmDialogIfNeeded(data)
                        f.safeCloseCurrentDialog()
                    }
                }
            }
            // Quote follows the quote item of the tap menu: not for a protected user's tweet.
            TapMenuShortcutButtonAction.QUOTE -> {
                button.contentDescription = f.getString(R.string.menu_quote_tweet)
                // A null user is treated like a protected one: gray icon and no listener.
                if (user != null && !user.isProtected) {
                    button.setImageDrawable(TPIcons.quote.toDrawable(context))
                    button.setOnClickListener {
                        QuoteUnofficialRTUseCase(f).quoteTweetOrUnofficialRetweet(status, user)
                        f.safeCloseCurrentDialog()
                    }
                } else {
                    button.setImageDrawable(TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context))
                    button.setOnClickListener(null)
                }
            }
            // As in the tap menu, the bookmark tab removes and every other pane adds.
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // The pane type is read at setup, so the listener keeps the add-or-remove choice
                // made when the row was drawn.
                val isBookmarkPane = f.paneInfo.type == PaneType.TW_BOOKMARK
                button.setImageDrawable((if (isBookmarkPane) TPIcons.deleteBookmark else TPIcons.addBookmark).toDrawable(context))
                button.contentDescription = f.getString(if (isBookmarkPane) R.string.menu_delete_bookmark else R.string.menu_add_bookmark)
                button.setOnClickListener {
                    if (isBookmarkPane) {
                        BookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(data)
                    } else {
                        BookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(data)
                    }
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                button.setImageDrawable(TPIcons.shareWithOtherApps.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_share_tweet)
                button.setOnClickListener {
                    // ツイートを共有
                    ShareTweetUseCase(f).share(status)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.COPY -> {
                button.setImageDrawable(TPIcons.copy.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_copy)
                button.setOnClickListener {
                    // コピー
                    SelectCopyContentUseCase(f).selectCopyContent(status, user)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                button.setImageDrawable(TPIcons.shareWithBrowser.toDrawable(context))
                button.contentDescription = f.getString(R.string.browser_open_browser_button)
                button.setOnClickListener {
                    // ブラウザで開く
                    BrowserUseCase(f).openStatusByBrowser(status)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.TRANSLATE -> {
                // Translate uses a drawable resource rather than a TPIcons entry; the
                // change-function menu shows the same resource.
                button.setImageResource(R.drawable.ic_g_translate_4285f4_36dp)
                button.contentDescription = f.getString(R.string.menu_translate)
                button.setOnClickListener {
                    // 翻訳
                    InlineTranslationPresenter(f).translateStatusOrAppTranslationWithConfirm(status)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.REPLY -> {
                button.setImageDrawable(TPIcons.reply.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_reply)
                button.setOnClickListener {
                    // Reply
                    ReplyPresenter(f).replyAll(status, user)
                    f.safeCloseCurrentDialog()
                }
            }
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> {
                button.setImageDrawable(TPIcons.twitter.toDrawable(context))
                button.contentDescription = f.getString(R.string.menu_open_with_official_app)
                button.setOnClickListener {
                    // 公式アプリで開く
                    OpenOfficialAppPresenter(f.requireActivity(), f.logger).openTwitterAppWithConfirm(status)
                    f.safeCloseCurrentDialog()
                }
            }
            // Matches the slot's saved package against the loaded plugin list; done records
            // whether a usable plugin was bound, so the fallback below covers both an unloaded
            // list and a missing package.
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                var done = false

                // PackageNameによるメニューの検索
                val pkgName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index]

                if (mResolveInfoList != null) {
                    // 利用可能なPlugin一覧からpkgNameのものが残っているか確認
                    val resolveInfo = mResolveInfoList!!.find {
                        it.activityInfo.applicationInfo.packageName == pkgName
                    }
                    if (resolveInfo != null) {
                        // プラグインあり
                        val activity = f.activity ?: return

                        // プラグインアイコン設定
                        val packageManager = activity.packageManager
                        val d = TwiccaUtil.getTwiccaPluginIconDrawable(activity, packageManager, resolveInfo)
                        // Set VISIBLE explicitly because an earlier pass may have made this button
                        // INVISIBLE while the list was still null.
                        button.visibility = View.VISIBLE
                        button.setImageDrawable(d)
                        button.contentDescription = resolveInfo.loadLabel(packageManager).toString()

                        // プラグイン起動設定
                        button.setOnClickListener {
                            // Twiccaプラグイン起動
                            TwiccaTweetPluginUseCase(f).showTwiccaPlugin(resolveInfo, user, status)
                            f.safeCloseCurrentDialog()
                        }
                        done = true
                    }
                }
                if (!done) {
                    if (mResolveInfoList == null) {
                        logger.dd("$index: ロード中またはprotectedなので非表示にする[$pkgName]")
                        // INVISIBLE rather than GONE keeps the slot's width, so neighbouring
                        // buttons do not shift when the plugin list arrives.
                        button.visibility = View.INVISIBLE
                    } else {
                        logger.dd("$index: ロード後なのになかったのでプラグイン削除済みとみなす[$pkgName]")
                        button.visibility = View.VISIBLE
                        button.setImageDrawable(TPIcons.invalidPlugin.toDrawable(context))
                    }
                    button.contentDescription = f.getString(R.string.twicca_plugin_not_found)
                    // A tap on a missing plugin now does nothing; the long tap below still leads
                    // to the configuration dialog.
                    button.setOnClickListener(null)
                }
            }
            TapMenuShortcutButtonAction.NONE -> {
                button.setImageResource(R.drawable.blank_image)
                button.contentDescription = ""
                button.setOnClickListener {
                    f.safeCloseCurrentDialog()
                }
            }
            // The placeholder only closes the dialog, so a disabled slot keeps its position in the
            // row. Tweets have no emoji reactions, so that slot is a placeholder too.
            TapMenuShortcutButtonAction.BLANK, TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                button.setImageResource(R.drawable.blank_image)
                button.contentDescription = ""
                button.setOnClickListener {
                    f.safeCloseCurrentDialog()
                }
            }
            // Nothing is set for INVALID, so the button keeps whatever icon and click listener it
            // already had; only the long-tap listener below is attached.
            TapMenuShortcutButtonAction.INVALID -> {
            }
        }

        // ロングタップでの機能設定
        button.setOnLongClickListener {
            // Every drawn action, placeholders included, gets this long tap, which is the only
            // route into the configuration dialogs.
            showButtonLongTapMenu(button, index, action)
            true
        }
    }

    /**
     * Builds the long-tap dialog in a fixed order: either one entry that repeats the button's
     * click or one entry per account for retweet or like, then the configuration entry. Account
     * choice is offered only when the action is possible and the app is not the search edition; in
     * the search edition a retweetable or unliked tweet gets no click entry at all, only
     * configuration.
     */
    private fun showButtonLongTapMenu(button: ImageButton, index: Int, action: TapMenuShortcutButtonAction) {
        logger.dd("[" + index + "] " + action.name)

        val activity = f.activity ?: return

        // Local copy so the account entries act on this tweet even if setRenderingData replaces
        // the field while the dialog is open.
        val renderingData = mRenderingData

        // ターゲットボタンの背景色を変更する
        setFunctionButtonActionTarget(index)
        // メニューの生成・表示
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // Clickできる場合はメニュー追加＆アカウント別メニューも表示する
        var isEnableAccountChoice = false

        val isSearchEdition = f.mainActivityViewModel.isSearchEdition
        when (action) {
            TapMenuShortcutButtonAction.RETWEET -> {
                val isRetweetable = renderingData.isRetweetable
                if (isRetweetable) {
                    // リツイート可能
                    if (!isSearchEdition) {
                        isEnableAccountChoice = true
                    }
                } else {
                    // リツイート済み
                    logger.dd("RT無効")
                    val myAccountId = f.tabAccountId
                    // Unlike the button, which used the precomputed isRetweetedByMe flag, this
                    // checks data against the tab's account id.
                    if (Twitter4JUtil.isRetweetedByMe(renderingData.data, myAccountId)) {
                        // 自分のRT
                        // 削除メニューも表示する
                        val title = button.contentDescription.toString()
                        // Reusing the button's description, drawable and performClick makes this
                        // entry behave exactly like tapping the button.
                        val icon = button.drawable
                        builder.addMenu(title, icon) {
                            button.performClick()
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
            // An unliked tweet offers per-account like instead of a single entry; a liked one
            // offers only the unlike click.
            TapMenuShortcutButtonAction.FAVORITE -> if (!renderingData.status.isFavorited) {
                // お気に入り登録可能
                if (!isSearchEdition) {
                    isEnableAccountChoice = true
                }
            } else {
                // すでにお気に入り登録済みの場合はロングタップメニューは無効（クリックメニューのみ）
                val title = button.contentDescription.toString()
                val icon = button.drawable
                builder.addMenu(title, icon) {
                    button.performClick()
                    f.safeCloseCurrentDialog()
                }
            }
            // Placeholders have no action to repeat, so only the configuration entry appears.
            TapMenuShortcutButtonAction.NONE, TapMenuShortcutButtonAction.BLANK -> { }
            else -> {
                // 上記以外は常にクリックメニューのみ
                val title = button.contentDescription.toString()
                val icon = button.drawable
                builder.addMenu(title, icon) {
                    button.performClick()
                    f.safeCloseCurrentDialog()
                }
            }
        }
        // Declared before the coroutine so its closure can read the instance that builder.create()
        // assigns below; the ?. call skips icon replacement while it is still null.
        var dialog: IconAlertDialog? = null
        if (isEnableAccountChoice) {
            // アカウント別メニューの表示処理
            val accountList = f.accountRepository.getAccounts()
            // Account entries are the first items added in this case, so menu positions 0..n-1
            // match accountList indices, which the icon replacement below relies on; each starts
            // with the button's drawable until the real icon arrives.
            for (account in accountList) {
                val title = "@" + account.screenName
                val icon = button.drawable
                builder.addMenu(title, icon) {
                    when (action) {
                        TapMenuShortcutButtonAction.RETWEET -> {
                            // Redraws the row after starting the retweet, which also clears the
                            // configuration highlight.
                            RetweetPresenter(f).startRetweet(renderingData.status, account)
                            // update menu row
                            setupBottomShortcutButtons()
                        }
                        TapMenuShortcutButtonAction.FAVORITE -> {
                            LikePresenter(f).startLike(renderingData.status, account)
                            // update menu row
                            setupBottomShortcutButtons()
                        }
                        else -> { }
                    }
                }
            }

            // アカウントのアイコンをそのままメニューに適用する
            f.launch(f.coroutineContext) {
                logger.dd("アカウントのDrawable一覧 取得開始(遅延)")
                // An empty account list throws IllegalStateException inside this coroutine before
                // any loading starts.
                if (accountList.isEmpty()) {
                    error("アカウント一覧がありません")
                }
                val progress = ProgressDialogSupport()

                // アカウントアイコン取得
                val result = withContext(Dispatchers.IO) {
                    val loader = AccountIconLoader(activity, logger)
                    val r = loader.loadTwitterAccountIconDrawablesWithRoundedAsync(accountList,
                            IconSize.DEFAULT_DIP) {
                        // mDialog is checked twice because several callbacks can queue launches
                        // before the first one shows the dialog; the inner check keeps it to one
                        // dialog.
                        if (progress.mDialog == null) {
                            // プログレス表示
                            launch(Dispatchers.Main) {
                                if (progress.mDialog == null) {
                                    progress.show(activity, "Loading...")
                                }
                            }
                        }
                    }
                    r
                }
                progress.close()
                logger.dd("アカウントのDrawable一覧 取得完了(" + result.size() + "/" + accountList.size + ")")

                // Icons are looked up by each account's id value and placed by position: with
                // accounts [X, Y], menu items 0 and 1 get X's and Y's icons, and the configuration
                // item at 2 is left alone.
                for (i in accountList.indices) {
                    // メニューのiconを置き換える
                    dialog?.changeMenuItemIcon(i, result.get(accountList[i].accountId.value))
                }
            }
            // Only the account-choice dialog gets a title, taken from the button's description.
            builder.setTitle(button.contentDescription.toString())
        }
        // 配置変更メニュー
        builder.addMenu(R.string.config_tap_menu_title, TPIcons.config) { showTapMenuConfigMenu(index) }

        // キャンセル時／画面以外の場所タップ時のイベント時の処理を追加
        builder.setOnCancelListener { setupBottomShortcutButtons() }
        // create() runs after every addMenu and listener call; its result is what the coroutine
        // above sees through dialog.
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Offers the functions that can go into slot index: the fixed list filtered by
     * isEnableFunction, then translate, then one entry per loaded plugin. Picking one saves it
     * through saveTapMenuFunction, which redraws the row. isChangeOrAdd only selects the title;
     * add uses the same path with index set to the first free slot.
     */
    private fun showChangeFunctionMenu(index: Int, isChangeOrAdd: Boolean) {

        // Local type pairing a label, an icon and an action for the fixed list.
        data class Item(val textId: Int, val iconWithColor: IconWithColor, val action: TapMenuShortcutButtonAction)

        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(if (isChangeOrAdd) R.string.config_tap_menu_change_function else R.string.config_tap_menu_add)

        // メニューの表示
        val items = arrayOf(
                Item(R.string.menu_reply, TPIcons.reply, TapMenuShortcutButtonAction.REPLY),
                Item(R.string.menu_rt, TPIcons.retweet, TapMenuShortcutButtonAction.RETWEET),
                Item(R.string.menu_quote_tweet, TPIcons.quote, TapMenuShortcutButtonAction.QUOTE),
                Item(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite), FavLikeSelector.addLikeIcon, TapMenuShortcutButtonAction.FAVORITE),
                Item(R.string.menu_add_bookmark, TPIcons.addBookmark, TapMenuShortcutButtonAction.BOOKMARK),
                Item(R.string.menu_show_conversation, TPIcons.conversation, TapMenuShortcutButtonAction.CONVERSATION),
                Item(R.string.menu_search_around_tweets, TPIcons.searchAroundTweets, TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS),
                Item(R.string.browser_open_browser_button, TPIcons.shareWithBrowser, TapMenuShortcutButtonAction.OPEN_BROWSER),
                Item(R.string.menu_open_with_official_app, TPIcons.twitter, TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP),
                Item(R.string.menu_share_tweet, TPIcons.shareWithOtherApps, TapMenuShortcutButtonAction.SHARE_TWEET),
                Item(R.string.menu_copy, TPIcons.copy, TapMenuShortcutButtonAction.COPY),
        )
        // In the search edition this filter drops QUOTE and BOOKMARK; outside it every listed item
        // passes.
        for (item in items) {
            if (!isEnableFunction(item.action)) {
                continue
            }
            builder.addMenu(item.textId, item.iconWithColor) {
                saveTapMenuFunction(index, item.action)
            }
        }

        // 翻訳ボタン
        builder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            saveTapMenuFunction(index, TapMenuShortcutButtonAction.TRANSLATE)
        }

        // プラグイン
        val pm = activity.packageManager
        // Plugins appear only once replaceTwiccaPluginButton has supplied a non-empty list; the
        // ResolveInfo is passed on so its package name is saved with the slot.
        if (mResolveInfoList != null && mResolveInfoList!!.isNotEmpty()) {
            for (resolveInfo in mResolveInfoList!!) {
                val d = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo)
                builder.addMenu(resolveInfo.loadLabel(pm).toString(), d) {
                    saveTapMenuFunction(index, TapMenuShortcutButtonAction.TWICCA_PLUGIN, resolveInfo)
                }
            }
        }

        // キャンセル時／画面以外の場所タップ時のイベント時の処理を追加
        builder.setOnCancelListener { setupBottomShortcutButtons() }
        builder.create().show()
    }

    /**
     * Configuration dialog for one slot. Add appears only while a slot is free, remove and move
     * need at least two assigned slots, matching the guards in removeFunction and moveFunction,
     * and change function is always offered.
     */
    private fun showTapMenuConfigMenu(index: Int) {

        val activity = f.activity ?: return

        // ターゲットボタンの背景色を変更する
        setFunctionButtonActionTarget(index)

        // メニューの生成・表示
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.config_tap_menu_title)

        var configButtonCount = TapMenuUtil.getAssignedCount()

        // 追加
        if (configButtonCount < TapMenuButtonConfigRepository.TAP_MENU_BUTTON_COUNT) {
            // Add ignores index and appends after the last assigned slot.
            builder.addMenu(R.string.config_tap_menu_add, TPIcons.addButton) { addFunction() }
        }
        if (configButtonCount >= 2) {
            // 削除
            builder.addMenu(R.string.config_tap_menu_remove, TPIcons.delete) { removeFunction(index) }
            // 移動：左へ
            builder.addMenu(R.string.config_tap_menu_move_to_left, TPIcons.moveButtonToLeft) { moveFunction(index, true) }
            // 移動：右へ
            builder.addMenu(R.string.config_tap_menu_move_to_right, TPIcons.moveButtonToRight) { moveFunction(index, false) }
        }

        // 機能変更
        builder.addMenu(R.string.config_tap_menu_change_function, TPIcons.changeListName) {
            showChangeFunctionMenu(index, true)
        }

        // キャンセル時／画面以外の場所タップ時のイベント時の処理を追加
        builder.setOnCancelListener { setupBottomShortcutButtons() }
        builder.create().show()
    }

    /**
     * Exchanges two slots' function and plugin package together; callers save and redraw
     * afterwards.
     */
    private fun swapFunctionButton(index1: Int, index2: Int) {
        val tmp = TPConfig.tapMenuButtonFunctions[index1]
        val tmpTwiccaPackageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1]
        TPConfig.tapMenuButtonFunctions[index1] = TPConfig.tapMenuButtonFunctions[index2]
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2]
        TPConfig.tapMenuButtonFunctions[index2] = tmp
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2] = tmpTwiccaPackageName
    }

    /**
     * Stores the plugin list and redraws only slots whose action is TWICCA_PLUGIN and enabled,
     * leaving other buttons and all backgrounds unchanged. setRenderingData must have run first.
     */
    fun replaceTwiccaPluginButton(resolveInfoList: List<ResolveInfo>) {
        mResolveInfoList = resolveInfoList

        // プラグインボタン再設定
        val context = f.activity
        for (i in buttonIds.indices) {
            val action = TPConfig.tapMenuButtonFunctions[i]
            // In the search edition plugin slots are disabled and skipped here, so they keep the
            // blank placeholder drawn earlier.
            if (action != TapMenuShortcutButtonAction.TWICCA_PLUGIN || !isEnableFunction(action)) {
                continue
            }
            val button = mRenderingData.layout.findViewById<View>(buttonIds[i]) as ImageButton
            setupBottomShortcutButton(i, context, action, button)
        }
    }

    /**
     * Must be called before any redraw; existing listeners keep the old tweet until the row is
     * redrawn.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * Redraws all seven slots from TPConfig and resets every background, which also removes the
     * configuration highlight.
     */
    fun setupBottomShortcutButtons() {
        val context = f.activity
        for (i in buttonIds.indices) {
            val actionNullable = TPConfig.tapMenuButtonFunctions[i]

            logger.dd("[$i] ${actionNullable?.name}")

            val renderingData = mRenderingData
            val button = renderingData.layout.findViewById<View>(buttonIds[i])
            // NONE hides the button with GONE; a null entry is not NONE, so it is shown and,
            // failing isEnableFunction, drawn as BLANK.
            if (actionNullable == TapMenuShortcutButtonAction.NONE) {
                // 非表示:無効
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE

                // The !! is reached only after isEnableFunction passed, and that check is false
                // for null.
                val action = if (isEnableFunction(actionNullable)) {
                    // 通常表示
                    actionNullable!!
                } else {
                    // checker を通ってくる「動作しない」ボタン
                    TapMenuShortcutButtonAction.BLANK
                }
                setupBottomShortcutButton(i, context, action, button as ImageButton)
            }
            // Applied to hidden buttons too, so no highlight survives a redraw.
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
    }

    /**
     * Snapshot handed in by the caller: layout holds the seven buttons, data and status are the
     * tweets different actions work on, user may be null (quote is then disabled), and the retweet
     * flags are precomputed rather than derived here.
     */
    data class RenderingData(val layout: View, val data: Status, val status: Status, val user: User?, val isRetweetable: Boolean, val isRetweetedByMe: Boolean)
}
